/*
 * On every click it starts ActivitySetting from an intent on the application context, with no
 * flags. It calls finish() on the dialog only after the start has been requested.
 */
package app.projector.settings;

import android.content.Intent;
import android.view.View;

import com.lornevan.showscreen.activity.ActivitySetting;
import com.lornevan.showscreen.activity.DialogAccount;

// Opens ActivitySetting from DialogAccount.
public class OpenSettingClickListener implements View.OnClickListener {

    public final DialogAccount dialog;

    public OpenSettingClickListener(DialogAccount dia) {
        dialog = dia;
    }

    @Override
    public void onClick(View v) {
        Intent intentSetting = new Intent(dialog.getApplicationContext(), ActivitySetting.class);
        dialog.startActivity(intentSetting);
        dialog.finish();
    }
}
