/*
 * Attach one instance per view; every click calls finish() on the held dialog, and no other state
 * is kept.
 */
package app.projector.settings;

import android.view.View;

import com.lornevan.showscreen.activity.DialogAccount;

// Closes the DialogAccount.
public class FinishDialogClickListener implements View.OnClickListener {

    public final DialogAccount dialog;

    public FinishDialogClickListener(DialogAccount dia) {
        dialog = dia;
    }

    @Override
    public void onClick(View v) {
        dialog.finish();
    }
}
