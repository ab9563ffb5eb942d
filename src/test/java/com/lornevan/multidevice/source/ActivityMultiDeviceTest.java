package com.lornevan.multidevice.source;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.await;

import android.os.Looper;
import android.provider.Settings;

import com.lornevan.projector_source.R;

import app.connection.tcp.TcpConnectionManager;
import app.multi.MultiData;
import app.netutil.DataUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The receiver list of the one-to-many screen: search replies, the 20059 probe, the cast's targets. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMultiDeviceTest {

    @Test
    public void repliesFromItselfOrAListedAddressAreDroppedSilentReceiversPrunedSelectedCast() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        ActivityMultiDevice screen = Robolectric.buildActivity(ActivityMultiDevice.class).setup().get();
        ServerSocket probe = new ServerSocket();
        probe.bind(new InetSocketAddress("127.0.0.1", 20059));

        reply("127.0.0.2", "mirror", "phone-1");
        reply("127.0.0.1", "tv", "tv-1");
        reply("127.0.0.3", "silent", "tv-3");
        reply("127.0.0.1", "other", "tv-2");
        await(() -> ActivityMultiDevice.deviceList != null && ActivityMultiDevice.deviceList.size() == 2);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ActivityMultiDevice.deviceList.size());
        assertEquals("tv", ActivityMultiDevice.deviceList.get(0).name);
        assertEquals("127.0.0.3", ActivityMultiDevice.deviceList.get(1).ip);

        screen.deviceAdapter.getView(0, null, screen.listView).findViewById(R.id.radio).performClick();
        screen.castButton.performClick();
        assertEquals(1, TcpConnectionManager.getInstance(null).devices.size());
        assertEquals("127.0.0.1", TcpConnectionManager.getInstance(null).devices.get(0).ip);

        await(() -> ActivityMultiDevice.deviceList.size() == 1);
        assertEquals("127.0.0.1", ActivityMultiDevice.deviceList.get(0).ip);
        assertEquals(1, screen.listView.getCount());
        probe.close();
    }

    /** A receiver's answer to the search (cmd 85: its name, then its id), sent from the given address. */
    private static void reply(String from, String name, String imei) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataUtil.writeString(payload, name);
        DataUtil.writeString(payload, imei);
        byte[] packet = new MultiData(1, 85, payload.toByteArray()).toBytes();
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(from))) {
            socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), 20063));
        }
    }
}
