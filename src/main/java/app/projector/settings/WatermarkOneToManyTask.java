/*
 * Sends the watermark switch, name and colour in one call through the TcpConnectionManager
 * singleton for the app held by ActivitySetting. The values are fixed at construction, so a later
 * change needs a new task. Any exception is caught and logged, with no retry or result.
 */
package app.projector.settings;

import android.util.Log;

import app.connection.tcp.TcpConnectionManager;
import com.lornevan.showscreen.activity.ActivitySetting;

public class WatermarkOneToManyTask implements Runnable {

    public final ActivitySetting activity;
    public final int watermarkSwitch;
    public final String watermarkName;
    public final int watermarkColor;

    public WatermarkOneToManyTask(ActivitySetting act, int ws, String wn, int wc) {
        activity = act;
        watermarkSwitch = ws;
        watermarkName = wn;
        watermarkColor = wc;
    }

    @Override
    public void run() {
        try {
            TcpConnectionManager.getInstance(activity.app).sendIntStringInt(watermarkSwitch, watermarkName, watermarkColor);
        } catch (Exception e) {
            Log.e("ActivitySetting", "sendWatermarkConfigOfOneToMore:", e);
        }
    }
}
