/*
 * Keeps a started service in the foreground with an ongoing notification while a screen projection
 * runs, and starts that projection. Each start command builds the notification, on API 26 and up
 * through a channel and NotificationCompat and below that through DeviceInfo.buildNotification. It
 * then calls startForeground, reads the result code and data extras from the intent and passes
 * them to the application's deviceBridge. The service cannot be bound, and onDestroy takes it out
 * of the foreground and removes the notification.
 */
package com.lornevan.source.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import core.base.support.tools.device.DeviceInfo;

import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;
import com.lornevan.source.activity.SourceMainNewActivity;

public class ServiceProjection extends Service {

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i("ServiceProjection", "onDestroy()");
        super.onDestroy();
        // Passing true also removes the ongoing notification posted by startForeground.
        stopForeground(true);
    }



    /**
     * Filled from the "resultCode" extra on each start, and -1 when that extra is absent.
     */
    public int resultCode;


    /**
     * Filled from the "data" extra on each start, and null when it is absent; it is handed with
     * resultCode to startProjection.
     */
    public Intent resultData;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent only logs an error, so no notification is shown and no projection starts
        // for that start command.
        if (intent != null) {
            Log.i("ServiceProjection", intent.toString());
            String title = "Projection " + getString(R.string.qt_text_12);
            String content = getString(R.string.cast_one);
            Notification notification = null;
            // Channels exist from API 26. The channel id is the package name and the builder below
            // posts to the same id, so the two strings must stay equal.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // 创建NotificationChannel
                NotificationChannel notificationChannel = new NotificationChannel(getPackageName(), title, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);

                Intent n_notifyIntent = new Intent(getApplicationContext(), SourceMainNewActivity.class);
                n_notifyIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                int n_flag = 0;
                // FLAG_IMMUTABLE only exists from API 23, so older versions get
                // FLAG_UPDATE_CURRENT alone.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    n_flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                } else {
                    n_flag = PendingIntent.FLAG_UPDATE_CURRENT;
                }
                // Tapping the notification brings an existing SourceMainNewActivity to the front
                // rather than stacking a new one; request code 0 with FLAG_UPDATE_CURRENT reuses
                // one PendingIntent across starts.
                PendingIntent n_pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, n_notifyIntent, n_flag);

                // 创建通知
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getPackageName());
                builder.setOngoing(true);
                builder.setSmallIcon(R.mipmap.td_logo);
                Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.td_logo);
                builder.setLargeIcon(largeIcon);
                builder.setContentTitle(title).setContentText(content);
                builder.setContentIntent(n_pendingIntent);
                builder.setAutoCancel(false);
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
                notification = builder.build();
            } else {
                getPackageName();
                notification = DeviceInfo.buildNotification(getApplicationContext(), title, content, null,
                        BitmapFactory.decodeResource(this.getResources(), R.mipmap.td_logo), R.mipmap.td_logo, false);
            }
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notification.flags = (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR);
            // Only this last assignment remains, so the notification is marked as a
            // foreground-service event that the user cannot clear.
            notification.flags = (Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT);
            startForeground(11, notification);
            int requestCode = intent.getIntExtra("requestCode", -1);//申请码
            resultCode = intent.getIntExtra("resultCode", -1);//返回码
            resultData = intent.getParcelableExtra("data");//screen data
            MainApplication application=(MainApplication)getApplication();
            // Runs after startForeground, so the service is already in the foreground when the
            // projection is started.
            application.deviceBridge.startProjection(resultCode,resultData);
        } else {
            Log.e("ServiceProjection", "intent is null!");
        }
        // Uses the base class's restart policy; a restart that arrives without an intent reaches
        // the null branch above.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("ServiceProjection", "onCreate()");
    }
}
