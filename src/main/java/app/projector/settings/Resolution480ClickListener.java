/*
 * Marks 480 as the chosen resolution icon and commits RESOLUTION = 480 before reapplying the cast
 * settings.
 */
package app.projector.settings;

import android.view.View;

public class Resolution480ClickListener implements View.OnClickListener {

    public final CastSettingsFragment activity;

    public Resolution480ClickListener(CastSettingsFragment fra) {
        activity = fra;
    }

    @Override
    public void onClick(View v) {
        activity.setResolutionIcons(480);
        activity.prefsEditor.putInt("RESOLUTION", 480);
        activity.prefsEditor.commit();
        activity.applyCastSettings();
    }
}
