package core.base.support.tools.device;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

/**
 * Device helpers of the one-to-many receiver (MultiCastSinkService).
 */
public class DeviceInfo {

    /**
     * The notification of a foreground service below Android O, where no channel exists.
     */
    public static Notification buildNotification(Context context, String title, String text, PendingIntent intent,
                                                 Bitmap largeIcon, int smallIcon, boolean autoCancel) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(smallIcon);
        builder.setLargeIcon(largeIcon);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(intent);
        builder.setAutoCancel(autoCancel);
        return builder.build();
    }

    /**
     * The name this receiver gives in its search replies: the name the user gave the device, or
     * its maker and model.
     */
    public static String getDeviceName(Context context) {
        String name = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        }
        if (name == null || name.isEmpty()) {
            name = Build.MANUFACTURER + " " + Build.MODEL;
        }
        return name;
    }
}
