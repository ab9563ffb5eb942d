/*
 * Reads ping output line by line on its own thread and posts each reply's time value to the
 * Handler as message what 10. The stream is decoded as GBK, and the thread ends at end of stream
 * or when a read fails.
 */
package app.netutil;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PingOutputReader extends Thread {
    public InputStream input;

    public Handler handler;

    public PingOutputReader(InputStream input, String tag, Handler handler, int flags) {
        this.input = input;
        this.handler = handler;
    }

    @Override
    public void run() {
        BufferedReader reader;

        try {
            reader = new BufferedReader(new InputStreamReader(this.input, "GBK"));
            Paint mPaint = new Paint();
            mPaint.setColor(Color.BLACK);
            for (; ; ) {

                String line = reader.readLine();

                if (line == null) {
                    return;
                }
                // Only lines holding "时间" or "time=" qualify. The piece after "time=" is sent, for
                // example "12.3 ms" from "... time=12.3 ms". A line with only "时间" throws on index
                // 1 and is dropped.
                if ((line.split("时间").length > 1) || (line.split("time=").length > 1)) {
                    try {
                        String tmp = line.split("time=")[1];
                        this.handler.obtainMessage(10,tmp ).sendToTarget();
                    } catch (Exception ignored) {
                        // lines without a "time=" value are skipped
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }
}
