/*
 * Queues mouse and multi-touch events in a shared Vector and passes them one at a time to native
 * code through JNIUtil, on one background thread started by the first getInstance call. Producers
 * add a map of event fields and notify the vector. The run loop removes the oldest entry and calls
 * sendMouseEvent when the map has a mouseEventValue key, or sendMultiTouchEvent otherwise. When
 * the queue is empty or paused it waits up to 400 ms. stopSend pauses delivery and empties the
 * queue, and startSend resumes it.
 */
package com.lornevan.source.thread;

import com.lornevan.st.jni.JNIUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class MouseEventThread extends Thread {
    private final static String TAG = "MouseEventThread";
    private static MouseEventThread INSTANCE = null;
    private boolean threadRun = true;
    /**
     * Queue cap: once 50 events are waiting, new events are dropped rather than queued.
     */
    private int dataCount = 50;
    private volatile Vector<Map<String, Object>> vector = new Vector<Map<String, Object>>();
    private JNIUtil jniUtil = null;

    public static MouseEventThread getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MouseEventThread();
            INSTANCE.start();
        }
        return INSTANCE;
    }

    @Override
    public void run() {
        while (true) {
            try {
                if (vector.size() > 0 && threadRun) {
                    Map<String, Object> map;
                    // An entry taken while jniUtil is still null is removed and discarded.
                    map = vector.remove(0);
                    if (jniUtil != null) {
                        if (map.containsKey("mouseEventValue")) {
                            // Values are stored boxed and rebuilt through toString and valueOf, so
                            // each map must hold every key read here.
                            jniUtil.sendMouseEvent(Long.valueOf(map.get("handler").toString()),
                                    Integer.valueOf(map.get("mouseEventValue").toString()),
                                    Integer.valueOf(map.get("eventType").toString()),
                                    Integer.valueOf(map.get("x").toString()),
                                    Integer.valueOf(map.get("y").toString()),
                                    0);
                        } else {
                            jniUtil.sendMultiTouchEvent(Long.valueOf(map.get("handler").toString()), (int[]) map.get("bytes"),
                                    Integer.valueOf(map.get("length").toString()));
                        }
                    }

                } else {
                    try {
                        synchronized (vector) {
                            if (vector.isEmpty() || !threadRun) {
                                // The timed wait rechecks an empty or paused queue at least every
                                // 400 ms, even without a notify.
                                vector.wait(400);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // A failure during delivery, such as a missing key, is printed and followed by
                    // a two-second pause before the loop resumes.
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    public void sendMultiTouchEvent(long handler, int[] bytes, int length) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("multi_touch", true);
        map.put("handler", handler);
        map.put("bytes", bytes);
        map.put("length", length);
        if (vector.size() < dataCount) {
            vector.add(map);
            synchronized (vector) { vector.notify(); }
        }
    }

    public void sendMouseEvent(long handler, int mouseEventValue, int eventType, int x, int y,
                               int z) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("multi_touch", false);
        map.put("handler", handler);
        map.put("mouseEventValue", mouseEventValue);
        map.put("eventType", eventType);
        map.put("x", x);
        map.put("y", y);
        map.put("z", z);
        if (vector.size() < dataCount) {
            vector.add(map);
            synchronized (vector) { vector.notify(); }
        }
    }

    public void stopSend() {
        threadRun = false;
        vector.clear();
    }

    public void startSend() {
        threadRun = true;
    }

    public void setJniUtil(JNIUtil jniUtil) {
        this.jniUtil = jniUtil;
    }
}
