/*
 * Sends step reports in the background through one shared worker thread. enqueue, under
 * instanceLock, creates and starts the worker when needed, then adds the report and its URL to
 * that worker's queue. run takes entries one at a time and posts each report's text to the URL
 * that came with it.
 */
package app.billing;

import android.util.Log;

import app.billing.data.ApiCallInfo;
import app.util.DeviceInfo;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Shared background sender for step reports. A single instance posts queued items in arrival order,
 * each to the URL it was queued with.
 */
public class StepSenderThread extends Thread {
    public static byte[] instanceLock;
    public static StepSenderThread instance;
    public BlockingQueue<Map.Entry<ApiCallInfo, String>> queue;
    public String url;

    static {
        StepSenderThread.instanceLock = new byte[1];
    }

    public StepSenderThread(final String url) {
        super();
        this.url = url;
    }

    /**
     * Runs under instanceLock so two callers cannot each start a worker. The url argument is
     * stored on a new worker and also travels with the entry; run posts to the entry's URL.
     */
    public static void enqueue(final ApiCallInfo ApiCallInfo, final String url) {
        synchronized (StepSenderThread.instanceLock) {
            // A new instance is made only when none exists or the previous one has stopped.
            if (StepSenderThread.instance == null || StepSenderThread.instance.isInterrupted() || !StepSenderThread.instance.isAlive()) {
                StepSenderThread.instance = new StepSenderThread(url);
                // The queue is assigned before start(), so run does not see it null on a normal
                // start; it holds at most 50 entries.
                StepSenderThread.instance.queue = new ArrayBlockingQueue<Map.Entry<ApiCallInfo, String>>(50);
                try {
                    StepSenderThread.instance.start();
                }
                catch (Exception e) {
                    Log.e("ThreadSendStep", "start:", e);
                }
            }
            try {
                // offer does not block: when 50 entries are already waiting it returns false and
                // this report is dropped.
                StepSenderThread.instance.queue.offer(new AbstractMap.SimpleEntry<>(ApiCallInfo, url));
            }
            catch (Exception e) {
                Log.e("ThreadSendStep", "add queue:", e);
            }
        }
    }

    @Override
    public void run() {
        while (true) {
            Objects.requireNonNull(StepSenderThread.instance);
            if (this.queue == null) {
                break;
            }
            try {
                // take blocks until an entry arrives. An interrupt ends the loop, while other
                // failures, such as a failed post, are logged and the loop moves on to the next
                // entry.
                final Map.Entry<ApiCallInfo, String> item = this.queue.take();
                DeviceInfo.post(item.getValue(), item.getKey().toString(), 30000);
            }
            catch (Exception e) {
                Log.e("ThreadSendStep", "", e);
                if (e instanceof InterruptedException) {
                    break;
                }
                continue;
            }
        }
        Log.i("ThreadSendStep", "exit");
    }
}
