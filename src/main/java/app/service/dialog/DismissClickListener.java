/*
 * On click, if BackService's shared message dialog exists, saves msg_info as false in
 * BackService's preferences, then dismisses the dialog.
 */
package app.service.dialog;

import android.content.SharedPreferences;
import android.view.View;

import com.lornevan.source.service.BackService;

public final class DismissClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        if (BackService.messageDialog != null) {
            SharedPreferences.Editor edit = BackService.preferences.edit();
            edit.putBoolean("msg_info", false);
            // commit writes synchronously, so the flag is saved before the dialog closes.
            edit.commit();
            BackService.messageDialog.dismiss();
        }
    }
}
