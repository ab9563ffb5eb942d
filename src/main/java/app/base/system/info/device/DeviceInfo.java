package app.base.system.info.device;

import android.content.Context;
import android.provider.Settings;

/**
 * This phone's id in the one-to-many search (cmd 84) and in its QR code ("imei"). Receivers
 * compare it with their own device name, so it must not be that name.
 */
public class DeviceInfo {

    /** The Android id, or "" where the system gives none. */
    public static String getImei(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }
}
