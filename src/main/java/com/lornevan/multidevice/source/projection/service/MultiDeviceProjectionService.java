/*
 * Keeps a foreground service running with a persistent notification, and passes activity-result
 * style values from its start intent to the projection control server. onCreate builds the
 * notification and calls startForeground. On API 26 and later it uses a low-importance channel
 * named after the package; before that it uses DeviceInfo.buildNotification. Each onStartCommand
 * copies the requestCode, resultCode and data extras into fields. It forwards them to the
 * ProjectionControlServer singleton, obtained with the application, only when the request code is
 * 2 or 3. Because onCreate runs before the first onStartCommand, the service is already in the
 * foreground when values are forwarded.
 */
package com.lornevan.multidevice.source.projection.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import core.base.support.tools.device.DeviceInfo;

import app.projection.control.ProjectionControlServer;

import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;
import com.lornevan.source.activity.SourceMainNewActivity;

public class MultiDeviceProjectionService extends Service {

    /**
     * Values from the most recent start intent; they are overwritten on every onStartCommand, with
     * -1 and 0 used when the extras are missing.
     */
    public int requestCode;
    public int resultCode;
    public Intent data;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("MultiDeviceProjectionService", "onCreate()");
        String title = "Projection " + getString(R.string.qt_text_12);
        String text = getString(R.string.cast_muti);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the package name, so every creation of the service registers and
            // posts to the same channel; re-creating an existing channel does not change its
            // importance.
            String CHANNEL_ID = getPackageName();
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, title,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            service.createNotificationChannel(channel);
            Intent intent = new Intent(this.getApplicationContext(), SourceMainNewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Marks the PendingIntent immutable as well as updating an existing one; recent
            // Android versions refuse a PendingIntent that states neither FLAG_IMMUTABLE nor
            // FLAG_MUTABLE.
            int pendingFlag =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                            : PendingIntent.FLAG_UPDATE_CURRENT;
            // Request code 0 with FLAG_UPDATE_CURRENT means each creation reuses one PendingIntent
            // rather than adding another.
            PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent, pendingFlag);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setSmallIcon(R.mipmap.td_logo);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.td_logo));
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(text);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
            notification = notificationBuilder.build();
        } else {
            getPackageName();
            notification = DeviceInfo.buildNotification(getApplicationContext(),
                    title,
                    text,
                    null,
                    BitmapFactory.decodeResource(getResources(), R.mipmap.td_logo),
                    R.mipmap.td_logo,
                    false);
        }
        // Each of these three assignments replaces the flags, so only the last one takes effect:
        // no-clear, ongoing and foreground-service.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE;
        // startForeground needs a nonzero id; the same id 0x0d is used each time the service is
        // created.
        startForeground(0x0d, notification);
    }

    @Override
    public void onDestroy() {
        Log.i("MultiDeviceProjectionService", "onDestroy()");
        super.onDestroy();
        // Passing true also removes the notification posted by startForeground.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("MultiDeviceProjectionService", "onStartCommand()");
        // super.onStartCommand returns START_STICKY on current targets, so after the system kills
        // and restarts the service this method can get a null intent, which is only logged.
        if (intent != null) {
            Log.i("MultiDeviceProjectionService", intent.toString());
            requestCode = intent.getIntExtra("requestCode", -1);
            resultCode = intent.getIntExtra("resultCode", 0);
            data = intent.getParcelableExtra("data");
            // Any other code, including the -1 used when the extra is absent, is logged and
            // nothing is forwarded.
            if (requestCode == 2 || requestCode == 3) {
                ProjectionControlServer server = ProjectionControlServer.getInstance((MainApplication)getApplication());
                server.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.e("MultiDeviceProjectionService", "Unknown request code: " + requestCode);
            }
        } else {
            Log.e("MultiDeviceProjectionService", "intent is null!");
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
