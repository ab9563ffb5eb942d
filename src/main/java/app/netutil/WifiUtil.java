/*
 * Maps the RSSI of the current Wi-Fi connection to one of four signal drawables.
 */
package app.netutil;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lornevan.projector_source.R;

import java.text.SimpleDateFormat;

public class WifiUtil {
    public static final int defaultSignal;

    static {
        defaultSignal = 0;
        new SimpleDateFormat("yyyyMMdd_HHmmss");
    }

    public static int getSignalIcon(Activity parent) {
        WifiManager wifiManager =
                (WifiManager) parent.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int rssi = wifiInfo.getRssi();

        // Ranges in dBm: 0 to -50 gets signal_4, -51 to -70 signal_3, and -71 to -80 signal_2.
        // Anything lower, or a positive value, gets signal_1. For example, -65 returns signal_3.
        if (rssi <= 0 && rssi >= -50) {
            return R.drawable.signal_4;
        } else if (rssi < -50 && rssi >= -70) {
            return R.drawable.signal_3;
        } else if (rssi < -70 && rssi >= -80) {
            return R.drawable.signal_2;
        } else {
            return R.drawable.signal_1;
        }
    }
}
