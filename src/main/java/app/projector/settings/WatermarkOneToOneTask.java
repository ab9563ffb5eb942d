/*
 * Passes the watermark switch, name and colour captured at construction to
 * ProjectionManager.sendWatermark for ActivitySetting's app. Failures are only logged, so the
 * caller cannot tell whether the send worked.
 */
package app.projector.settings;

import android.util.Log;

import app.projection.client.ProjectionManager;
import com.lornevan.showscreen.activity.ActivitySetting;

public class WatermarkOneToOneTask implements Runnable {

    public final ActivitySetting activity;
    public final int watermarkSwitch;
    public final String watermarkName;
    public final int watermarkColor;

    public WatermarkOneToOneTask(ActivitySetting act, int ws, String wn, int wc) {
        activity = act;
        watermarkSwitch = ws;
        watermarkName = wn;
        watermarkColor = wc;
    }

    @Override
    public void run() {
        try {
            ProjectionManager.getInstance(activity.app).sendWatermark(watermarkSwitch,watermarkName,watermarkColor);
        } catch (Exception e) {
            Log.e("ActivitySetting", "sendWatermarkConfigOfOneToOne:", e);
        }
    }
}
