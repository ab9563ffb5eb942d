/*
 * One-shot pre-draw listener that places the CastSettingsFragment quality bar once the container
 * has been measured. The bar's max becomes the container width, and its progress becomes the
 * position of the stored "VIDEO_QUALITY" level, 1 to 7. The width is split into seven equal steps
 * plus six one-dp dividers, and level n sits at n steps plus n dividers.
 */
package app.projector.settings;

import android.view.ViewTreeObserver;

import core.common.android.view.metrics.DeviceInfo;

public class ProgressBarPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    public final CastSettingsFragment activity;

    public ProgressBarPreDrawListener(CastSettingsFragment fra) {
        activity = fra;
    }

    @Override
    public boolean onPreDraw() {
        int allWidth = activity.containerSet.getMeasuredWidth();
        // Removed on the first call, so the layout is computed once; left in place, it would reset
        // progress before every draw.
        activity.containerSet.getViewTreeObserver().removeOnPreDrawListener(this);
        activity.progressBar.setMax(allWidth);

        float divider = DeviceInfo.dpToPx(activity.getContext(), 1.0f);
        // For example, a width of 706 px with 1 px dividers gives (706 - 6) / 7 = 100 per step, so
        // level 3 lands at 300 + 3 = 303.
        double progressUnit = CastSettingsFragment.divide2(allWidth - 6.0f * divider, (double)7.0f);

        int vq = activity.prefs.getInt("VIDEO_QUALITY", 3);
        // Users below level 2 fall back to level 3 when isInvalidQuality rejects the stored value;
        // default is also 3.
        if (activity.vipLevel != 2 && CastSettingsFragment.isInvalidQuality(vq)) {
            vq = 3;
        }
        int progress;
        switch (vq) {
            case 1:
                progress = (int)(CastSettingsFragment.multiply2(progressUnit, 1.0) + CastSettingsFragment.multiply2((double) divider, 1.0));
                activity.progressBar.setProgress(progress);
                break;
            case 2:
                progress = (int)(CastSettingsFragment.multiply2(progressUnit, 2.0) + CastSettingsFragment.multiply2((double) divider, 2.0));
                activity.progressBar.setProgress(progress);
                break;
            case 3:
                progress = (int)(CastSettingsFragment.multiply2(progressUnit, 3.0) + CastSettingsFragment.multiply2((double) divider, 3.0));
                activity.progressBar.setProgress(progress);
                break;
            case 4:
                progress = (int)(CastSettingsFragment.multiply2(progressUnit, 4.0) + CastSettingsFragment.multiply2((double) divider, 4.0));
                activity.progressBar.setProgress(progress);
                break;
            case 5:
                progress = (int)(CastSettingsFragment.multiply2(progressUnit, 5.0) + CastSettingsFragment.multiply2((double) divider, 5.0));
                activity.progressBar.setProgress(progress);
                break;
            case 6:
                progress = (int)(CastSettingsFragment.multiply2(progressUnit, 6.0) + CastSettingsFragment.multiply2((double) divider, 6.0));
                activity.progressBar.setProgress(progress);
                break;
            case 7:
                // The top level fills the whole bar instead of using the step formula.
                activity.progressBar.setProgress(allWidth);
                break;
            // Any other stored value leaves progress untouched; returning true lets the draw go
            // ahead.
            default:
        }
        return true;
    }
}
