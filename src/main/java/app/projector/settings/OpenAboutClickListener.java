/*
 * Each click builds an explicit intent on the application context and starts ActivityAbout with
 * FLAG_ACTIVITY_REORDER_TO_FRONT, so an existing instance is brought forward rather than stacked.
 * It then finishes the dialog.
 */
package app.projector.settings;

import android.content.Intent;
import android.view.View;

import com.lornevan.showscreen.activity.ActivityAbout;
import com.lornevan.showscreen.activity.DialogAccount;

// Opens ActivityAbout from DialogAccount.
public class OpenAboutClickListener implements View.OnClickListener {

    public final DialogAccount dialog;

    public OpenAboutClickListener(DialogAccount dia) {
        dialog = dia;
    }

    @Override
    public void onClick(View v) {
        Intent intentAbout = new Intent(dialog.getApplicationContext(), ActivityAbout.class);
        intentAbout.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        dialog.startActivity(intentAbout);
        dialog.finish();
    }
}
