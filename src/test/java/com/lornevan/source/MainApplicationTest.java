package com.lornevan.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.view.View;

import com.lornevan.projector_source.R;
import com.lornevan.source.activity.SourceMainNewActivity;
import com.lornevan.source.service.BackService;

import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: MainApplication from the manifest, its services, then the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void startRunsTheServicesAndShowsTheMainScreen() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("td_preferences", 0);
        for (String key : new String[] {"encoder", "decoder", "render"}) {
            assertEquals(key, 0, prefs.getInt(key, -1));
        }
        assertTrue(app.international);
        assertTrue(app.workerThread.isAlive());

        StartProgram.startServices(app);
        StartProgram.runFor(Duration.ofMillis(500));
        assertEquals(BackService.PORT, BackService.socket.getLocalPort());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // both services' foreground notifications, on a channel that Android 8.1 takes for them
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            assertTrue(manager.getNotificationChannel(shown.getChannelId()).getImportance() >= NotificationManager.IMPORTANCE_LOW);
        }
        try (Socket receiver = new Socket(InetAddress.getLoopbackAddress(), 20057)) {
            assertTrue(receiver.isConnected());
        }

        Activity main = StartProgram.startLauncher(app);
        assertTrue(main instanceof SourceMainNewActivity);
        for (int id : new int[] {R.id.btn_wifi_connect, R.id.btn_usb_connect, R.id.btn_QRCord, R.id.account,
                R.id.img_scan, R.id.button_one_layout, R.id.button_multi_layout}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
    }
}
