package com.lornevan.source.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.projection.capture.ScreenEncoder;
import box.AnnouncingBox;

import com.lornevan.projector_source.R;
import com.lornevan.source.StartProgram;
import com.lornevan.source.UdpSendActivity;
import com.lornevan.source.activity.SourceMainNewActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Finding receivers: BackService's announcements, the launcher's device list and its sheet. */
@RunWith(RobolectricTestRunner.class)
public class BackServiceTest {
    ServiceController<BackService> service;
    SourceMainNewActivity main;

    @Before
    public void startServiceAndLauncher() throws InterruptedException {
        SourceMainNewActivity.deviceList.clear();
        ScreenEncoder.instance = null;
        service = Robolectric.buildService(BackService.class).create();
        main = Robolectric.buildActivity(SourceMainNewActivity.class).setup().get();
        for (int i = 0; i < 100 && BackService.socket == null; i++) {
            StartProgram.runFor(Duration.ofMillis(50));
        }
    }

    @After
    public void stopService() {
        service.destroy();
    }

    @Test
    public void announcedBoxIsListedStartsTheCastAndGoesWhenItStops() throws Exception {
        AnnouncingBox box = new AnnouncingBox("127.0.0.1", BackService.PORT, "Box A", "box-a");
        box.start();
        main.findViewById(R.id.button_one_layout).performClick();
        LinearLayout rows = main.actionSheet.listContainer;
        for (int i = 0; i < 50 && rows.getChildCount() == 0; i++) {
            StartProgram.runFor(Duration.ofMillis(100));
        }
        assertEquals(1, rows.getChildCount());
        assertEquals("Box A(127.0.0.1)", ((TextView) rows.getChildAt(0).findViewById(R.id.text_id)).getText().toString());
        // still announcing, so still listed past the time-out
        StartProgram.runFor(Duration.ofMillis(BackService.TIMEOUT_MS + 1000));
        assertEquals(1, SourceMainNewActivity.deviceList.size());

        try (ServerSocket castPort = new ServerSocket(20057, 1, InetAddress.getLoopbackAddress())) {
            castPort.setSoTimeout(5000);
            rows.getChildAt(0).findViewById(R.id.click_layout_id).performClick();
            StartProgram.runFor(Duration.ofMillis(200));
            try (Socket cast = castPort.accept()) {
                assertTrue(cast.isConnected());
            }
        }

        box.shutdown();
        StartProgram.runFor(Duration.ofMillis(BackService.TIMEOUT_MS + 3000));
        assertTrue(SourceMainNewActivity.deviceList.isEmpty());
        assertEquals(View.GONE, main.actionSheet.scrollView.getVisibility());
    }

    @Test
    public void ownAnnouncementIsNotListed() throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            for (byte[] data : new byte[][] {service.get().announcement(), new AnnouncingBox("", 0, "Box A", "box-a").announcement()}) {
                socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), BackService.PORT));
            }
        }
        StartProgram.runFor(Duration.ofMillis(500));
        assertEquals(1, SourceMainNewActivity.deviceList.size());
        assertEquals("Box A", SourceMainNewActivity.deviceList.get(0).get("name"));
    }

    @Test
    public void udpScreenButtonsStopAndStartTheDiscoveryAndCloseTheService() throws Exception {
        UdpSendActivity udp = Robolectric.buildActivity(UdpSendActivity.class).setup().get();
        udp.sendButton.performClick();
        StartProgram.runFor(Duration.ofMillis(100));
        assertFalse(service.get().running);
        assertNull(BackService.socket);

        udp.startButton.performClick();
        for (int i = 0; i < 100 && BackService.socket == null; i++) {
            StartProgram.runFor(Duration.ofMillis(50));
        }
        assertTrue(service.get().running);
        assertNotNull(BackService.socket);

        udp.closeButton.performClick();
        StartProgram.runFor(Duration.ofMillis(100));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
