/*
 * Turns where a press lands on the CastSettingsFragment quality bar into a level from 1 to 7. It
 * moves the progress bar to that level's spot and saves it as "VIDEO_QUALITY", then reapplies the
 * cast settings. The bar is read as seven equal zones. Levels 4 to 7 need vipLevel 2; other users
 * get a toast and nothing is saved. Only ACTION_DOWN acts, yet every event is consumed.
 */
package app.projector.settings;

import android.view.MotionEvent;
import android.view.View;

import com.lornevan.projector_source.R;

// Sets the video quality from the touched position.
public final class VideoQualityTouchListener implements View.OnTouchListener {

    public final CastSettingsFragment host;

    public VideoQualityTouchListener(CastSettingsFragment fra) {
        host = fra;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Level n is placed at n steps plus n gaps, as in ProgressBarPreDrawListener, except that
        // the gap here is the divider view's real width rather than 1 dp.
        int width = host.divider.getWidth();
        double progressUnit = CastSettingsFragment.divide2((double) (host.containerSet.getWidth() - 6 * width), 7.0);

        int vq;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                vq = -1;
                double downX = event.getX();
                // Zones are sevenths of the progress bar's width. For a 700 px bar, x7 = 100, so a
                // press at 250 falls in (200, 300] and becomes level 3.
                double x7 = CastSettingsFragment.divide2((double) host.progressBar.getWidth(), 7.0);
                double maxX = host.containerSet.getWidth();

                // Thresholds are tested from the top zone down, and the first one passed wins. A
                // press at or left of x7, including negative x, gives level 1.
                if (downX > CastSettingsFragment.multiply2(x7, 6.0)) {
                    vq = 7;
                    if (host.vipLevel != 2) {
                        host.activity.showToast(host.getString(R.string.text_vip_function));
                        vq = -1;
                    } else {
                        // The top level fills the bar up to the container width, the max that
                        // ProgressBarPreDrawListener sets.
                        host.progressBar.setProgress((int)maxX);
                    }
                } else if (downX > CastSettingsFragment.multiply2(x7, 5.0)) {
                    vq = 6;
                    if (host.vipLevel != 2) {
                        host.activity.showToast(host.getString(R.string.text_vip_function));
                        vq = -1;
                    } else {
                        int x = (int)(CastSettingsFragment.multiply2(progressUnit, 6.0) + CastSettingsFragment.multiply2((double) width, 6.0));
                        host.progressBar.setProgress(x);
                    }
                } else if (downX > CastSettingsFragment.multiply2(x7, 4.0)) {
                    vq = 5;
                    if (host.vipLevel != 2) {
                        host.activity.showToast(host.getString(R.string.text_vip_function));
                        vq = -1;
                    } else {
                        int x = (int)(CastSettingsFragment.multiply2(progressUnit, 5.0) + CastSettingsFragment.multiply2((double) width, 5.0));
                        host.progressBar.setProgress(x);
                    }
                } else if (downX > CastSettingsFragment.multiply2(x7, 3.0)) {
                    vq = 4;
                    if (host.vipLevel != 2) {
                        host.activity.showToast(host.getString(R.string.text_vip_function));
                        vq = -1;
                    } else {
                        int x = (int)(CastSettingsFragment.multiply2(progressUnit, 4.0) + CastSettingsFragment.multiply2((double) width, 4.0));
                        host.progressBar.setProgress(x);
                    }
                } else if (downX > CastSettingsFragment.multiply2(x7, 2.0)) {
                    vq = 3;
                    int x = (int)(CastSettingsFragment.multiply2(progressUnit, 3.0) + CastSettingsFragment.multiply2((double) width, 3.0));
                    host.progressBar.setProgress(x);
                } else if (downX > x7) {
                    vq = 2;
                    int x = (int)(CastSettingsFragment.multiply2(progressUnit, 2.0) + CastSettingsFragment.multiply2((double) width, 2.0));
                    host.progressBar.setProgress(x);
                } else {
                    vq = 1;
                    int x = (int)(CastSettingsFragment.multiply2(progressUnit, 1.0) + CastSettingsFragment.multiply2((double) width, 1.0));
                    host.progressBar.setProgress(x);
                }

                // -1 marks a refused level. The value is committed before applyCastSettings runs.
                if (vq != -1) {
                    host.prefsEditor.putInt("VIDEO_QUALITY", vq);
                    host.prefsEditor.commit();
                    host.applyCastSettings();
                }
            // ACTION_DOWN falls through into this break; move and up events leave the bar as it
            // is.
            default:
                break;
        }
        // Consuming every event keeps the view's own touch and click handling from running.
        return true;
    }
}
