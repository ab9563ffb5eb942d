package core.base.support.tools.device;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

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
     * This receiver's id in its search replies, the same id that this phone's searches carry
     * (app.base.system.info.device.DeviceInfo.getImei), so that a phone never answers itself.
     */
    public static String getDeviceName(Context context) {
        return app.base.system.info.device.DeviceInfo.getImei(context);
    }
}
