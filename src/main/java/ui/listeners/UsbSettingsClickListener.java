/*
 * Click handler for the USB settings button that picks its action from the button's current text.
 * When the text equals usb_set, it shows the return_app toast and opens the system Settings
 * screen. Any other text opens ActivityAccountManager for a result with request code 100.
 */
package ui.listeners;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.lornevan.projector_source.R;
import com.lornevan.showscreen.activity.ActivityAccountManager;
import com.lornevan.source.activity.SourceMainNewActivity;

public class UsbSettingsClickListener implements View.OnClickListener {
    
    public final SourceMainNewActivity activity;

    public UsbSettingsClickListener(SourceMainNewActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String text = activity.setUsbText.getText().toString();
        // Both sides come from the same string resource in the current locale, so the match holds
        // across languages.
        if(text.equals(activity.getString(R.string.usb_set))) {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.return_app), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            activity.startActivity(intent);
        }else{
            Intent intent = new Intent();
            intent.setClass(activity, ActivityAccountManager.class);
            activity.startActivityForResult(intent, 100);
        }
    }
}
