/*
 * Frame-rate seek bar for CastSettingsFragment: progress plus 20 is saved as "FPS" and the cast
 * settings are reapplied, but only when vipLevel is 2.
 */
package app.projector.settings;

import android.widget.SeekBar;

import com.lornevan.projector_source.R;

public class FpsSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final CastSettingsFragment activity;

    public FpsSeekBarListener(CastSettingsFragment fra) {
        activity = fra;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Other levels get a toast, and the bar is put back at fps - 20 so it shows the stored
        // rate again.
        if (activity.vipLevel != 2) {
            activity.activity.showToast(activity.getString(R.string.text_vip_function));
            activity.fpsSeekBar.setProgress(activity.fps - 20);
            return;
        }
        // Progress 0 means 20 fps, and progress 10 stores 30.
        int fps = progress + 20;
        activity.fpsText.setText(""+fps);
        activity.prefsEditor.putInt("FPS", fps);
        activity.prefsEditor.commit();
        activity.applyCastSettings();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
