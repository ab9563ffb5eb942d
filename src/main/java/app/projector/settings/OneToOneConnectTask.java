/*
 * Sends mode through the ProjectionManager singleton. For mode 1 it then waits two seconds and
 * points AudioRecorder at the projection thread's host on port 20058, with value as its recorder
 * mode, before connecting and recording. Any other mode stops and closes the recorder instead.
 * Every exception is caught and logged, so a failure part-way leaves the earlier steps done.
 */
package app.projector.settings;

import android.util.Log;

import app.projection.capture.AudioRecorder;
import app.projection.client.ProjectionManager;
import com.lornevan.showscreen.activity.ActivitySetting;

public class OneToOneConnectTask implements Runnable {

    public final ActivitySetting activity;
    public final int mode;
    public final int value;

    public OneToOneConnectTask(ActivitySetting act, int data, int val) {
        activity = act;
        mode = data;
        value = val;
    }

    @Override
    public void run() {
        try {
            ProjectionManager.getInstance(activity.app).sendCommand(mode);
            if (mode == 1) {
                // A blocking two-second sleep, so this task must run off the main thread.
                Thread.sleep(2000);
                AudioRecorder.getInstance(activity.getApplicationContext()).setTarget(ProjectionManager.getInstance(activity.app).thread.host, 20058);
                AudioRecorder.getInstance(activity.getApplicationContext()).setRecorderMode(value); // value is model of RECORDER
                AudioRecorder.getInstance(activity.getApplicationContext()).connectAndRecord();
            } else {
                AudioRecorder.getInstance(activity.getApplicationContext()).stopAndClose();
            }
        } catch (Exception e) {
            Log.e("ActivitySetting", "sendWatermarkConfigOfOneToOne:", e);
        }
    }
}
