/*
 * Shows a message as a long toast centred on the screen, with Toast.LENGTH_LONG as 1 and
 * Gravity.CENTER as 17. It uses the activity's application context.
 */
package app.billing.handler;

import android.widget.Toast;

import com.lornevan.source.googlebill.ui.ActivityBill;

public class ToastShower implements Runnable
{
    public final ActivityBill activity;
    public final String message;

    public ToastShower(final ActivityBill activity, final String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        final Toast makeText = Toast.makeText(this.activity.getApplicationContext(), this.message, 1);
        makeText.setGravity(17, 0, 0);
        makeText.show();
    }
}
