package app.projection.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.await;
import static testsupport.Host.feed;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaCodec;
import android.provider.Settings;

import com.lornevan.multidevice.sink.activity.ActivityScreenShow;
import com.lornevan.multidevice.sink.service.MultiCastSinkService;
import com.lornevan.multidevice.source.ActivityMultiDevice;
import com.lornevan.multidevice.source.projection.service.MultiDeviceProjectionService;
import com.lornevan.source.MainApplication;
import com.lornevan.source.activity.PermissionEmptyActivity;
import com.lornevan.source.activity.SourceMainNewActivity;

import app.audio.ConnectionManager;
import app.connection.tcp.TcpConnectionManager;
import app.multi.MultiData;
import app.netutil.DataUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;

import testsupport.Host;
import testsupport.ShadowMediaProjectionManager;

/**
 * The one-to-many cast from the launcher's multi button: the search finds a second phone, not this
 * one, and the cast goes to the address it answered from, where the app's own receiver takes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaProjectionManager.class)
public class MultiDeviceCastTest {

    @Test
    public void searchListsTheOtherPhoneNotItselfAndCastsToItUntilStopped() throws Exception {
        Host.installCodecs();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "this-phone");
        SecondPhone other = new SecondPhone("other", "other-phone");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.preferences.edit().putInt("SOUND_SWITCH", 1).commit();
        List<Integer> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data.length));
        Robolectric.setupService(MultiCastSinkService.class);

        SourceMainNewActivity main = Robolectric.buildActivity(SourceMainNewActivity.class).setup().get();
        main.multiButtonLayout.performClick();
        ActivityMultiDevice multi = Robolectric.buildActivity(ActivityMultiDevice.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        await(() -> ActivityMultiDevice.deviceList != null && !ActivityMultiDevice.deviceList.isEmpty());
        Thread.sleep(500);
        assertTrue(other.heard.contains(84));
        assertFalse(other.heard.contains(85)); // this phone's receiver left its own search unanswered
        assertEquals(1, ActivityMultiDevice.deviceList.size());
        assertEquals("other", ActivityMultiDevice.deviceList.get(0).name);
        multi.allRadioButton.performClick();
        shadowOf(app).clearNextStartedActivities();
        multi.castButton.performClick();

        PermissionEmptyActivity consent = Robolectric.buildActivity(PermissionEmptyActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(consent).getNextStartedActivityForResult();
        assertEquals(3, request.requestCode);
        shadowOf(app).clearStartedServices();
        shadowOf(consent).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        Robolectric.buildService(MultiDeviceProjectionService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // its foreground notification is on a channel that Android 8.1 takes for it
        assertTrue(app.getSystemService(NotificationManager.class).getNotificationChannel(app.getPackageName()).getImportance() >= NotificationManager.IMPORTANCE_LOW);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        ActivityScreenShow screen = Robolectric.buildActivity(ActivityScreenShow.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        await(() -> ScreenEncoder.instance != null && ScreenEncoder.instance.sendLoopRunning);

        ScreenEncoder encoder = ScreenEncoder.instance;
        feed(encoder.mediaCodec, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 0, 0, 0, 1, 0x67);
        feed(encoder.mediaCodec, MediaCodec.BUFFER_FLAG_KEY_FRAME, 0, 0, 0, 1, 0x65);
        ConnectionManager receiver = ConnectionManager.getInstance(null);
        await(() -> receiver.configFrame != null && receiver.keyFrame != null);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65}, receiver.keyFrame.data);
        assertEquals(encoder.encodeWidth, receiver.keyFrame.width);
        assertEquals(encoder.encodeHeight, receiver.keyFrame.height);
        await(() -> "Projector".contentEquals(screen.watermarkView.getText()));
        await(() -> !played.isEmpty());

        // What a receiver asks for with cmd 82 (no receiver code sends it): its screen size and density.
        MediaCodec before = encoder.mediaCodec;
        ByteBuffer size = ByteBuffer.allocate(12).putInt(1920).putInt(1080).putInt(320);
        receiver.clientThread.channel.write(new MultiData(0, 82, size.array()).toBuffer());
        await(() -> encoder.mediaCodec != before && encoder.sendLoopRunning);
        assertEquals(1088, encoder.encodeWidth);
        assertEquals(1920, encoder.encodeHeight);
        assertEquals(320, encoder.densityDpi);
        feed(encoder.mediaCodec, MediaCodec.BUFFER_FLAG_KEY_FRAME, 0, 0, 0, 1, 0x65);
        await(() -> receiver.keyFrame.width == 1088);

        TcpConnectionManager links = TcpConnectionManager.getInstance(null);
        Thread data = links.dataThreads.get(0);
        Thread sound = links.soundThreads.get(0);
        multi.castButton.performClick();
        await(() -> !receiver.clientThread.isAlive() && !data.isAlive() && !sound.isAlive());
        assertTrue(encoder.isReleased());
        other.socket.close();
    }

    /**
     * Another phone on the LAN: it hears what is sent to the search group and answers each search
     * (84) with 85, its name and its own id, to the searcher's 20063.
     */
    static class SecondPhone extends Thread {
        final MulticastSocket socket = new MulticastSocket(20060);
        final List<Integer> heard = new CopyOnWriteArrayList<>();
        final byte[] reply;

        SecondPhone(String name, String id) throws IOException {
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            DataUtil.writeString(payload, name);
            DataUtil.writeString(payload, id);
            reply = new MultiData(1, 85, payload.toByteArray()).toBytes();
            socket.joinGroup(InetAddress.getByName("239.0.0.200"));
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            try {
                while (true) {
                    socket.receive(packet);
                    int command = new MultiData(packet.getData()).command;
                    heard.add(command);
                    if (command == 84) {
                        socket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), 20063));
                    }
                }
            } catch (IOException closed) {
                // the test is over
            }
        }
    }
}
