/*
 * Runs with an ActivityAbout and a message; the toast is built from the application context, so
 * run() must execute on a Looper thread such as the main thread.
 */
package app.projector.settings;

import android.os.Build;
import android.view.Gravity;
import android.widget.Toast;

import com.lornevan.showscreen.activity.ActivityAbout;

/**
 * Shows a long toast; below API 30 it is centered.
 */
public class ToastRunnable implements Runnable {

    public final ActivityAbout activity;
    public final String message;

    public ToastRunnable(ActivityAbout act, String msg) {
        activity = act;
        message = msg;
    }

    @Override
    public void run() {
        Toast toast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG);
        // From API 30 setGravity has no effect on text toasts, so it is only called below that
        // level.
        if (Build.VERSION.SDK_INT < 30) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }
}
