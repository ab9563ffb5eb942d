package app.base.system.info.device;

import android.content.Context;
import android.provider.Settings;

/**
 * This phone's id in the one-to-many search (cmd 84), in its receiver's replies (cmd 85) and in
 * its QR code ("imei"). Its receiver answers no search that carries it (its getDeviceName gives
 * the same id), and its search lists no reply that carries it.
 */
public class DeviceInfo {

    /** The Android id, or "" where the system gives none. */
    public static String getImei(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }
}
