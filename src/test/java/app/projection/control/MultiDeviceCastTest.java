package app.projection.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.await;
import static testsupport.Host.feed;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodec;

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

/** The one-to-many cast from the launcher's multi button to the app's own receiver on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaProjectionManager.class)
public class MultiDeviceCastTest {

    @Test
    public void castToSearchedReceiverUntilStopped() throws Exception {
        Host.installCodecs();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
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
    }
}
