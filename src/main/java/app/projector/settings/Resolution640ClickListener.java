/*
 * Same flow as the 480 handler but for 640: updates the icons, commits RESOLUTION synchronously,
 * then reapplies the cast settings.
 */
package app.projector.settings;

import android.view.View;

public class Resolution640ClickListener implements View.OnClickListener {

    public final CastSettingsFragment activity;

    public Resolution640ClickListener(CastSettingsFragment fra) {
        activity = fra;
    }

    @Override
    public void onClick(View v) {
        activity.setResolutionIcons(640);
        activity.prefsEditor.putInt("RESOLUTION", 640);
        activity.prefsEditor.commit();
        activity.applyCastSettings();
    }
}
