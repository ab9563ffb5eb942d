package app.projector.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.await;
import static testsupport.Host.feed;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import app.connection.tcp.TcpConnectionManager;
import app.device.model.DeviceItem;
import app.netutil.DataUtil;
import app.projection.client.ProjectionManager;
import app.projection.control.ProjectionControlServer;
import app.projection.control.ScreenEncoder;
import audio.socket.ClientSocketThread;
import com.lornevan.projector_source.R;
import com.lornevan.showscreen.activity.ActivitySetting;
import com.lornevan.showscreen.activity.DialogAccount;
import com.lornevan.source.MainApplication;
import com.lornevan.multidevice.source.projection.service.MultiDeviceProjectionService;
import com.lornevan.source.activity.SourceMainNewActivity;
import com.lornevan.source.service.ServiceProjection;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import testsupport.Host;
import testsupport.ShadowMediaProjectionManager;
import top.defaults.colorpicker.ColorPickerView;
import tvbox.CastBox;

/**
 * The settings tabs opened from the account dialog, each change stored and applied to casts running
 * on loopback: a 1:1 cast (the app's ProjectionManager) and a one-to-many one (its TcpConnectionManager),
 * each connected to a plain listener that reads what arrives; for the cast tab, the launcher's capture
 * to a box and the one-to-many capture, the host's codecs fed a frame.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaProjectionManager.class)
public class SettingsTest {
    MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
    SharedPreferences prefs = application.preferences;
    SourceMainNewActivity launcher;
    CastBox box;
    List<Closeable> opened = new ArrayList<>();

    /** The casts' singletons outlive a test: close the peers and drop them. */
    @After
    public void endCasts() throws IOException {
        if (ProjectionManager.instance != null) ProjectionManager.instance.stop();
        if (ScreenEncoder.instance != null) ScreenEncoder.instance.release();
        for (Closeable c : opened) c.close();
        ProjectionManager.instance = null;
        TcpConnectionManager.instance = null;
        ScreenEncoder.instance = null;
        app.projection.capture.ScreenEncoder.instance = null;
        ProjectionControlServer.instance = null;
    }

    /** The launcher's account icon, then the dialog's settings row. */
    private ActivitySetting openSettings() {
        launcher = Robolectric.buildActivity(SourceMainNewActivity.class).setup().get();
        launcher.accountLayout.performClick();
        DialogAccount dialog = Robolectric.buildActivity(DialogAccount.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        dialog.settingLayout.performClick();
        return Robolectric.buildActivity(ActivitySetting.class, shadowOf(dialog).getNextStartedActivity()).setup().get();
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A 1:1 cast: ProjectionManager connected to a listener, as the launcher's engine connects to a box. */
    private InputStream startOneToOne() throws IOException {
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        SourceMainNewActivity.deviceName = "box";
        ProjectionManager.getInstance(application).start("127.0.0.1", listener.getLocalPort(), 480, 864, 480, 864, 0x0204, 20, 0, 0, "phone");
        return accept(listener);
    }

    /**
     * A one-to-many cast: TcpConnectionManager's data thread connected to a listener on 20066. Capturing,
     * the grant (request 3) goes to MultiDeviceProjectionService as the consent screen hands it on.
     */
    private InputStream startOneToMany(boolean capturing) throws Exception {
        ServerSocket listener = new ServerSocket(20066, 1, InetAddress.getLoopbackAddress());
        TcpConnectionManager manager = TcpConnectionManager.getInstance(application);
        manager.devices = new ArrayList<>(Collections.singletonList(new DeviceItem(0, 0, "box", "127.0.0.1", true, 0)));
        ProjectionControlServer.getInstance(application).encodeType = 1;
        if (!capturing) {
            manager.startDataThreads();
            return accept(listener);
        }
        Intent grant = new Intent().putExtra("requestCode", 3).putExtra("resultCode", Activity.RESULT_OK).putExtra("data", new Intent());
        Robolectric.buildService(MultiDeviceProjectionService.class, grant).create().startCommand(0, 1);
        InputStream in = accept(listener);
        await(() -> ScreenEncoder.instance != null && ScreenEncoder.instance.sendLoopRunning);
        return in;
    }

    private InputStream accept(ServerSocket listener) throws IOException {
        opened.add(listener);
        listener.setSoTimeout(10000);
        Socket socket = listener.accept();
        opened.add(socket);
        socket.setSoTimeout(10000);
        return socket.getInputStream();
    }

    /** The payload of the next packet with this command; the command is the header's int number commandAt. */
    private static InputStream next(InputStream in, int commandAt, int command) throws IOException {
        DataInputStream data = new DataInputStream(in);
        while (true) {
            int[] header = {data.readInt(), data.readInt(), data.readInt(), data.readInt()};
            byte[] payload = new byte[header[3]];
            data.readFully(payload);
            if (header[commandAt] == command) return new ByteArrayInputStream(payload);
        }
    }

    /** The launcher's 1:1 cast to a box on 20057/20058, its consent (request 1) granted by the host. */
    private app.projection.capture.ScreenEncoder startOneToOneCapture() throws Exception {
        box = new CastBox(20057, 20058).start();
        opened.add(box::stop);
        SourceMainNewActivity.deviceName = "box";
        shadowOf(launcher).clearNextStartedActivities(); // the account dialog's
        launcher.castEngine.startScreenCapture("127.0.0.1");
        ShadowActivity.IntentForResult consent = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(1, consent.requestCode);
        shadowOf(application).clearStartedServices();
        shadowOf(launcher).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        Robolectric.buildService(ServiceProjection.class, shadowOf(application).getNextStartedService()).create().startCommand(0, 1);
        app.projection.capture.ScreenEncoder engine = (app.projection.capture.ScreenEncoder) launcher.castEngine;
        await(() -> engine.captureThread != null);
        return engine;
    }

    /** The bitrate and fps the running codec was configured with. */
    private static void assertRunsAt(MediaCodec codec, int bitrate, int fps) {
        MediaFormat format = codec.getInputFormat();
        assertEquals(bitrate, format.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(fps, format.getInteger("max-fps-to-encoder"));
    }

    @Test
    public void castTabStoresQualityAndResolutionAndAppliesThemToTheRunningCast() throws Exception {
        application.retryCount = 2; // VIP, set here among the tests, so that fps can change too
        Host.installCodecs();
        CastSettingsFragment cast = openSettings().castSetFragment;
        app.projection.capture.ScreenEncoder engine = startOneToOneCapture();
        touch(cast.progressBar, 1, 1); // the bar's first band: quality 1
        click(cast.resolution640Layout);
        cast.fpsSeekBar.setProgress(5);
        assertEquals("1 640 25", prefs.getInt("VIDEO_QUALITY", 0) + " " + prefs.getInt("RESOLUTION", 0) + " " + prefs.getInt("FPS", 0));
        feed(engine.mediaCodec, MediaCodec.BUFFER_FLAG_KEY_FRAME, 0, 0, 0, 1, 0x65);
        await(() -> box.frames.size() > 0);
        assertEquals(640, box.frames.get(0).picWidth);
        assertEquals(engine.encodeHeight, box.frames.get(0).picHeight);
        assertRunsAt(engine.mediaCodec, 2500 * engine.encodeHeight - 500 * 1000, 25); // quality 1: code 48

        InputStream oneToMany = startOneToMany(true);
        ScreenEncoder encoder = ScreenEncoder.instance;
        touch(cast.progressBar, cast.progressBar.getWidth() * 1.5f / 7, 1); // quality 2
        click(cast.resolution480Layout);
        cast.fpsSeekBar.setProgress(0);
        CountDownLatch rebuilt = new CountDownLatch(1);
        encoder.handler.post(rebuilt::countDown); // after the rebuilds the changes queued
        rebuilt.await(10, TimeUnit.SECONDS);
        feed(encoder.mediaCodec, MediaCodec.BUFFER_FLAG_KEY_FRAME, 0, 0, 0, 1, 0x65);
        DataInputStream frame = new DataInputStream(next(oneToMany, 1, 89));
        assertEquals(MediaCodec.BUFFER_FLAG_KEY_FRAME, frame.readInt());
        frame.readInt();
        assertEquals(480, frame.readInt());
        assertEquals(encoder.encodeHeight, frame.readInt());
        assertRunsAt(encoder.mediaCodec, 4167 * encoder.encodeHeight - 1000 * 1000, 20); // quality 2: code 50
    }

    @Test
    public void soundTabSwitchIsStoredAndSentToTheReceivers() throws Exception {
        ActivitySetting settings = openSettings();
        click(settings.soundSetButton);
        SoundSettingsFragment sound = settings.soundFragment;
        InputStream oneToOne = startOneToOne();
        click(sound.soundSwitch);
        assertEquals(1, prefs.getInt("SOUND_SWITCH", 0));
        assertEquals(1, DataUtil.readInt(next(oneToOne, 2, 94)));

        InputStream oneToMany = startOneToMany(false);
        click(sound.soundSwitch);
        assertEquals(0, prefs.getInt("SOUND_SWITCH", 1));
        assertEquals(0, DataUtil.readInt(next(oneToMany, 1, 94)));
        click(sound.recordOutPart);
        assertEquals(2, prefs.getInt("SOUND_SELECT", 0));
    }

    @Test
    public void displayTabWatermarkSwitchNameAndColourReachTheReceivers() throws Exception {
        application.retryCount = 2; // VIP, set here among the tests: the account stand-in never says VIP
        ActivitySetting settings = openSettings();
        click(settings.displaySetButton);
        DisplaySettingsFragment display = settings.displayFragment;
        InputStream oneToOne = startOneToOne();
        click(display.soundSwitch);
        assertEquals(0, prefs.getInt("WATERMARK_SWITCH", 1));
        assertEquals(1, prefs.getInt("SOUND_SWITCH", 1)); // the sound's own key is untouched
        InputStream watermark = next(oneToOne, 2, 92);
        assertEquals(0, DataUtil.readInt(watermark));
        assertEquals(settings.getString(R.string.text_default_watermark_name), DataUtil.readString(watermark));

        InputStream oneToMany = startOneToMany(false);
        click(display.editButton);
        display.watermarkEdit.setText("Hall");
        assertEquals("Hall", prefs.getString("WATERMARK_NAME", null));
        watermark = next(oneToMany, 1, 92);
        assertEquals(0, DataUtil.readInt(watermark));
        assertEquals("Hall", DataUtil.readString(watermark));

        click(display.colorButton);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View picker = popup.getContentView().findViewById(R.id.colorPickerView);
        touch(picker, picker.getWidth() - 1, picker.getWidth() / 2f); // the wheel's rim at hue 0
        click(popup.getContentView().findViewById(R.id.ok));
        int picked = ((ColorPickerView) picker).getColor();
        assertEquals(0xFFD90202, picked); // red at the first colour's brightness
        assertEquals(picked, prefs.getInt("WATERMARK_COLOR", 0));
        watermark = next(oneToMany, 1, 92);
        DataUtil.readInt(watermark);
        assertEquals("Hall", DataUtil.readString(watermark));
        assertEquals(picked, DataUtil.readInt(watermark));

        click(display.colorButton); // a colour touched, then cancelled, is not kept
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        picker = popup.getContentView().findViewById(R.id.colorPickerView);
        touch(picker, 1, picker.getWidth() / 2f);
        click(popup.getContentView().findViewById(R.id.cancel));
        assertEquals(picked, prefs.getInt("WATERMARK_COLOR", 0));
    }

    /** A turned phone builds the screen again on the cast tab alone; no tab comes back from the saved state. */
    @Test
    public void aTurnedScreenStartsAgainOnOneTab() {
        ActivityController<ActivitySetting> screen = Robolectric.buildActivity(ActivitySetting.class).setup();
        click(screen.get().soundSetButton);
        screen.recreate();
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
    }

    /** Below level 2 every VIP-only choice shows text_vip_function and stores nothing. */
    @Test
    public void vipOnlyChoicesAreRefusedForAnAccountThatIsNotVip() {
        application.retryCount = 1; // what the account stand-in's answer gives
        ActivitySetting settings = openSettings();
        Map<String, ?> before = new java.util.HashMap<>(prefs.getAll());
        String vipOnly = settings.getString(R.string.text_vip_function);
        CastSettingsFragment cast = settings.castSetFragment;
        View[] refused = {cast.resolution720Layout, cast.resolution1080Layout};
        for (View view : refused) {
            ShadowToast.reset();
            click(view);
            assertEquals(vipOnly, ShadowToast.getTextOfLatestToast());
        }
        for (int band = 4; band <= 7; band++) {
            ShadowToast.reset();
            touch(cast.progressBar, cast.progressBar.getWidth() * (band - 0.5f) / 7, 1);
            assertEquals(vipOnly, ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        cast.fpsSeekBar.setProgress(25);
        assertEquals(vipOnly, ShadowToast.getTextOfLatestToast());
        assertEquals(10, cast.fpsSeekBar.getProgress());

        click(settings.soundSetButton);
        click(settings.displaySetButton);
        DisplaySettingsFragment display = settings.displayFragment;
        View[] alsoRefused = {settings.soundFragment.recordInPart, display.soundSwitch, display.editButton, display.colorButton};
        for (View view : alsoRefused) {
            ShadowToast.reset();
            click(view);
            assertEquals(vipOnly, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(false, display.watermarkEdit.isEnabled());
        assertEquals(before, prefs.getAll());
    }

    /** Settings to protocol codes, and the cast's start falling back to the free values below level 2. */
    @Test
    public void qualityAndResolutionMapToProtocolCodesAndStoredVipValuesNeedVip() {
        int[] levels = {54, 48, 50, 52, 54, 56, 58, 60, 54};
        for (int quality = 0; quality <= 8; quality++) {
            assertEquals(levels[quality], ClientSocketThread.toLevelValue(quality));
        }
        assertEquals(64, ClientSocketThread.toResolutionCode(480));
        assertEquals(66, ClientSocketThread.toResolutionCode(640));
        assertEquals(68, ClientSocketThread.toResolutionCode(720));
        assertEquals(70, ClientSocketThread.toResolutionCode(1080));
        assertEquals(64, ClientSocketThread.toResolutionCode(555));

        prefs.edit().putInt("VIDEO_QUALITY", 7).putInt("RESOLUTION", 1080).putInt("FPS", 50).commit();
        ProjectionControlServer server = ProjectionControlServer.getInstance(application);
        ScreenEncoder encoder = ScreenEncoder.getInstance(application);
        application.retryCount = 1;
        server.startH264Projection();
        assertEquals(52, encoder.qualityProtocol);
        assertEquals(64, encoder.resolutionProtocol);
        assertEquals(30, encoder.fps);
        application.retryCount = 2;
        server.startH264Projection();
        assertEquals(60, encoder.qualityProtocol);
        assertEquals(70, encoder.resolutionProtocol);
        assertEquals(50, encoder.fps);
    }
}
