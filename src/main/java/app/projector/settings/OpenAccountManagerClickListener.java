/*
 * Each click starts ActivityAccountManager through an explicit intent built on the application
 * context, with no extra flags. It then calls finish() on the dialog, so it is not left behind the
 * opened screen.
 */
package app.projector.settings;

import android.content.Intent;
import android.view.View;

import com.lornevan.showscreen.activity.ActivityAccountManager;
import com.lornevan.showscreen.activity.DialogAccount;

// Opens ActivityAccountManager from DialogAccount.
public class OpenAccountManagerClickListener implements View.OnClickListener {

    public final DialogAccount dialog;

    public OpenAccountManagerClickListener(DialogAccount dia) {
        dialog = dia;
    }

    @Override
    public void onClick(View v) {
        Intent intentMgr = new Intent(dialog.getApplicationContext(), ActivityAccountManager.class);
        dialog.startActivity(intentMgr);
        dialog.finish();
    }
}
