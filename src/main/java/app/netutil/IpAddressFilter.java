package app.netutil;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The Wi-Fi connection the launcher looks at when the hotspot state changes; each getInstance
 * reads the current connection info again.
 */
public class IpAddressFilter {
    public static IpAddressFilter instance;

    public WifiInfo wifiInfo;

    public static synchronized IpAddressFilter getInstance(Context context) {
        if (instance == null) {
            instance = new IpAddressFilter();
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        instance.wifiInfo = wifiManager.getConnectionInfo();
        return instance;
    }
}
