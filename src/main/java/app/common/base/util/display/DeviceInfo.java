package app.common.base.util.display;

import android.content.Context;

public class DeviceInfo {

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
