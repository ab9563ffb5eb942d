package app.billing;

import android.content.Intent;

import com.lornevan.showscreen.activity.DialogForToast;

/**
 * Posted to the main looper. It opens DialogForToast with the message under KEY_CONTENT, started from
 * the application rather than from an activity.
 */
public class ShowToastTask implements Runnable {
    public final String message;
    public final AbnormalOrderThread owner;

    public ShowToastTask(final AbnormalOrderThread owner, final String message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        final Intent intent = new Intent(this.owner.app.getApplicationContext(), DialogForToast.class);
        intent.addFlags(268435456);
        intent.putExtra("KEY_CONTENT", this.message);
        this.owner.app.startActivity(intent);
    }
}
