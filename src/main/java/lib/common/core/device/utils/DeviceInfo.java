package lib.common.core.device.utils;

import android.content.Context;

public class DeviceInfo {

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
