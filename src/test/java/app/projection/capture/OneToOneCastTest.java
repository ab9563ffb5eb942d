package app.projection.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.await;
import static testsupport.Host.feed;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaCodec;
import android.view.View;

import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;
import com.lornevan.source.activity.SourceMainNewActivity;
import com.lornevan.source.service.ServiceProjection;

import app.projection.client.ProjectionManager;
import app.projection.message.Message2;
import app.projection.message.ScreenConfig;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowPowerManager;

import testsupport.Host;
import testsupport.ShadowMediaProjectionManager;
import tvbox.CastBox;

/** The 1:1 cast to a box on 20057/20058, from the device sheet of the running launcher; the screen kept awake meanwhile. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMediaProjectionManager.class, OneToOneCastTest.ShadowRecordingCodec.class})
public class OneToOneCastTest {

    /** The host's codec: output is the input; parameters the app sets are kept. */
    @Implements(MediaCodec.class)
    public static class ShadowRecordingCodec extends ShadowMediaCodec {
        static final List<String> parameters = new CopyOnWriteArrayList<>();

        @Implementation
        protected void setParameters(String[] keys, Object[] values) {
            parameters.addAll(Arrays.asList(keys));
        }
    }

    private CastBox box;

    @Before
    public void setUp() throws Exception {
        ScreenEncoder.instance = null;
        ProjectionManager.instance = null;
        AudioRecorder.instance = null;
        Host.installCodecs();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        box = new CastBox(20057, 20058).start();
    }

    @After
    public void tearDown() throws Exception {
        box.stop();
    }

    @Test
    public void castFromDeviceSheetReachesTheBoxUntilDisconnect() throws Exception {
        SourceMainNewActivity activity = Robolectric.buildActivity(SourceMainNewActivity.class).setup().get();
        MainApplication app = (MainApplication) activity.getApplication();
        app.preferences.edit().putInt("SOUND_SWITCH", 1).commit();
        activity.oneButtonLayout.performClick();
        Intent found = new Intent("broadcast.msg.scan.devices").setPackage(app.getPackageName())
                .putExtra("address", "127.0.0.1").putExtra("port", "20057").putExtra("name", "box")
                .putExtra("width", "1920").putExtra("height", "1080").putExtra("type", 1);
        app.sendBroadcast(found);
        await(() -> activity.actionSheet.listContainer.getChildCount() > 0);
        activity.actionSheet.listContainer.getChildAt(0).findViewById(R.id.click_layout_id).performClick();

        ShadowActivity shadow = shadowOf(activity);
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        assertEquals(1, consent.requestCode);
        assertEquals(ScreenEncoder.instance.encodeWidth, box.config.srcVideoWidth);
        assertEquals(48000, box.config.audioFrequency);
        shadowOf(app).clearStartedServices();
        shadow.receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ServiceProjection.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(ServiceProjection.class, start).create().startCommand(0, 1);
        // its foreground notification is on a channel that Android 8.1 takes for it
        assertTrue(app.getSystemService(NotificationManager.class).getNotificationChannel(app.getPackageName()).getImportance() >= NotificationManager.IMPORTANCE_LOW);
        await(() -> ScreenEncoder.instance.isActive() && ScreenEncoder.instance.captureThread != null);

        ScreenEncoder encoder = ScreenEncoder.instance;
        feed(encoder.mediaCodec, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 0, 0, 0, 1, 0x67);
        feed(encoder.mediaCodec, MediaCodec.BUFFER_FLAG_KEY_FRAME, 0, 0, 0, 1, 0x65);
        feed(encoder.mediaCodec, 0, 0, 0, 0, 1, 0x41);
        await(() -> box.frames.size() >= 3);
        for (int i = 0; i < 3; i++) {
            ScreenConfig frame = box.frames.get(i);
            assertEquals(new int[]{2, 1, 0}[i], frame.flags);
            assertEquals(encoder.encodeWidth, frame.picWidth);
            assertEquals(encoder.encodeHeight, frame.picHeight);
        }
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65}, box.frames.get(1).payload);

        await(() -> box.controls.stream().anyMatch(p -> p.command == 254));
        await(() -> box.audioFrames.size() > 0);
        assertTrue(box.controls.stream().anyMatch(p -> p.command == 94));

        MediaCodec before = encoder.mediaCodec;
        box.send(82, 58, 70, 25);
        await(() -> encoder.mediaCodec != before && !encoder.paused);
        assertEquals(720, encoder.encodeWidth);
        assertEquals(25, encoder.fps);
        int sent = box.frames.size();
        feed(encoder.mediaCodec, MediaCodec.BUFFER_FLAG_KEY_FRAME, 0, 0, 0, 1, 0x65);
        await(() -> box.frames.size() > sent);
        assertEquals(encoder.encodeHeight, box.frames.get(sent).picHeight);
        box.send(33);
        await(() -> ShadowRecordingCodec.parameters.contains(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME));

        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF).setPackage(app.getPackageName()));
        await(() -> ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld());

        activity.disconnectText.performClick();
        await(() -> box.videoClosed && box.audioClosed);
        assertEquals(View.VISIBLE, activity.castButtonLayout.getVisibility());
        assertEquals(View.GONE, activity.firstButtonLayout.getVisibility());
    }

    /** Casting again while the projection lives (the launcher's reconnect) leaves one capture thread. */
    @Test
    public void castAgainLeavesOneCaptureThread() throws Exception {
        SourceMainNewActivity activity = Robolectric.buildActivity(SourceMainNewActivity.class).setup().get();
        activity.castEngine.startScreenCapture("127.0.0.1");
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        Robolectric.buildService(ServiceProjection.class, shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        ScreenEncoder encoder = ScreenEncoder.instance;
        await(() -> encoder.captureThread != null);
        Thread first = encoder.captureThread;
        encoder.startScreenCapture("127.0.0.1");
        first.join(5000);
        assertTrue(encoder.captureThread != first && !first.isAlive());
    }

    @Test
    public void boxAsksForSoundThenEndsTheCast() throws Exception {
        SourceMainNewActivity activity = Robolectric.buildActivity(SourceMainNewActivity.class).setup().get();
        activity.castEngine.startScreenCapture("127.0.0.1");
        box.send(35, 1 << 16 | 2);
        await(() -> box.audioFrames.size() > 0);
        box.send(4);
        await(() -> box.videoClosed && box.audioClosed);
        Intent ended = shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "virtualdisplay_brocast_msg_exception".equals(i.getAction())).findFirst().get();
        assertEquals("-2", ended.getStringExtra("exception"));
        await(() -> activity.connectErrorView.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.castButtonLayout.getVisibility());
    }

    /** Resolution 64-70 sets the short edge (70: 1080 only on a panel that wide, 1088 from 1088), quality 48-60 the bitrate. */
    @Test
    public void resolutionAndQualityCodesSetSizeAndBitrate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenEncoder encoder = new ScreenEncoder(activity);
        encoder.deviceWidth = 720;
        encoder.deviceHeight = 1280;
        encoder.handleCommand(new Message2(70));
        assertEquals(720, encoder.encodeWidth);
        assertEquals(1280, encoder.encodeHeight);
        encoder.handleCommand(new Message2(58));
        assertEquals(14270 * 1280, encoder.bitrate);
        encoder.handleCommand(new Message2(48));
        assertEquals(2500 * 1280 - 500 * 1000, encoder.bitrate);

        encoder.deviceWidth = 1440;
        encoder.deviceHeight = 2560;
        encoder.handleCommand(new Message2(70));
        assertEquals(720, encoder.encodeWidth);
        encoder.updateProperties(48, 70, 60);
        assertEquals(720, encoder.encodeWidth);
        encoder.handleCommand(new Message2(72, new byte[]{0, 0, 0, 30}));
        assertEquals(1088, encoder.encodeWidth);
        assertEquals(1920, encoder.encodeHeight);
        encoder.deviceWidth = 1080;
        encoder.deviceHeight = 1920;
        encoder.handleCommand(new Message2(82, new byte[]{0, 0, 0, 48, 0, 0, 0, 64, 0, 0, 0, 30}));
        assertEquals(480, encoder.encodeWidth);
        assertEquals(848, encoder.encodeHeight);
    }
}
