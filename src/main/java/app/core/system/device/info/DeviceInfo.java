package app.core.system.device.info;

import android.app.Activity;
import android.os.Build;

/**
 * What this phone tells a receiver about itself in the first packet of a 1:1 cast.
 */
public class DeviceInfo {

    /** The device id of the first (MediaConfig) packet: the phone's model name. */
    public static String describe(Activity activity) {
        return Build.MODEL;
    }
}
