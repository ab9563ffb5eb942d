/*
 * Handles a click on the 720 row: VIP users get the icons updated, RESOLUTION set to 720 and the
 * settings pushed, while other users get a toast.
 */
package app.projector.settings;

import android.view.View;

import com.lornevan.projector_source.R;

class Resolution720Listener implements View.OnClickListener {
    private final CastSettingsFragment settings;
    Resolution720Listener(CastSettingsFragment fragment) {
        this.settings = fragment;
    }

    @Override
    public void onClick(View v) {
        if(settings.vipLevel != 2) {
            settings.activity.showToast(settings.getString(R.string.text_vip_function));
        } else {
            settings.setResolutionIcons(720);
            // Committed before applyCastSettings, because that method reads RESOLUTION back from
            // prefs.
            settings.prefsEditor.putInt("RESOLUTION", 720);
            settings.prefsEditor.commit();
            settings.applyCastSettings();
        }
    }
}
