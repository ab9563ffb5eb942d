package core.common.android.view.metrics;

import android.content.Context;
import android.util.TypedValue;

/**
 * Screen metrics of the device.
 */
public class DeviceInfo {

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
