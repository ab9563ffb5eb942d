package app.capture;

import android.content.Intent;

import com.lornevan.source.tcds.CaptureActivity;

/**
 * Tells the main screen, while the scanned receiver's addresses are still being probed, that a
 * connection to it is under way: the launcher takes the name and shows the connecting state.
 */
public class ConnectNoticeThread extends Thread {
    public final CaptureActivity activity;
    public final String name;

    public ConnectNoticeThread(CaptureActivity activity, String name) {
        this.activity = activity;
        this.name = name;
    }

    @Override
    public void run() {
        Intent intent = new Intent("broadcast.msg.tcds.notice.update.ui.connect");
        intent.putExtra("name", name);
        intent.setPackage(activity.getPackageName());
        activity.sendBroadcast(intent);
    }
}
