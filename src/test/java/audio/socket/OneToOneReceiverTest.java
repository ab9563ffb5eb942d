package audio.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.await;
import static testsupport.Host.connect;

import android.view.SurfaceHolder;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import app.netutil.DataUtil;
import app.projection.message.Packet;
import app.projection.message.ScreenConfig;

import com.lornevan.multidevice.sink.service.MultiCastSinkService;
import com.lornevan.showscreen.activity.ActivityRenderSurface;
import com.lornevan.showscreen.activity.DialogForToast;
import com.lornevan.source.MainApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testsupport.Host;
import testsupport.Media;

/**
 * The phone as a 1:1 receiver: from the app's start, a sender on loopback casts to 20057 in the
 * framing of app.projection.client (MediaConfig first, then frames and commands) and sends its
 * sound to 20058, which cmd 94 opens and closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class OneToOneReceiverTest {

    @Test
    public void castIsDecodedWatermarkedHeardAndAnswered() throws Exception {
        Media media = new Media();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        Host.createStartedService(app, MultiCastSinkService.class);

        Socket link = connect(20057);
        link.setSoTimeout(10_000);
        OutputStream out = link.getOutputStream();
        ByteArrayOutputStream config = new ByteArrayOutputStream();
        for (int value : new int[]{0, 516, 0, 0, 0, 1280, 720, 1280, 720, 260, 48000, 2}) {
            DataUtil.writeInt(config, value);
        }
        config.write("sender".getBytes());
        out.write(new Packet(0, config.toByteArray()).toByteArray());
        ActivityRenderSurface screen = Host.openStartedActivity(app, ActivityRenderSurface.class);
        SurfaceHolder holder = Host.createSurface(screen.surfaceView);
        Host.changeSurface(screen.surfaceView, holder, 470, 320);
        await(() -> screen.surfaceReady);
        out.write(videoFrame(2, Media.SPS));
        await(() -> screen.picWidth == 1280);
        assertEquals(264, screen.picRateHeight);
        Host.changeSurface(screen.surfaceView, holder, screen.picRateWidth, screen.picRateHeight);
        await(() -> screen.surfaceReady);
        out.write(videoFrame(1, Media.KEY_FRAME));
        out.write(videoFrame(0, Media.FRAME));
        media.awaitDecoded(Media.SPS, Media.KEY_FRAME, Media.FRAME);
        // Back from the background, the new decoder takes the stored config and key frame, then the frame that came.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        out.write(videoFrame(0, Media.FRAME));
        await(() -> screen.mediaCodec != null);
        byte[] next = {0, 0, 0, 1, 65, 8};
        out.write(videoFrame(0, next));
        await(() -> media.decoded.stream().anyMatch(unit -> Arrays.equals(unit, next)));

        out.write(new Packet(92, Media.watermark("TV room", 0xFFFF0000)).toByteArray());
        await(() -> "TV room".contentEquals(screen.watermarkView.getText()));
        assertEquals(View.VISIBLE, screen.watermarkView.getVisibility());

        out.write(new Packet(254, null).toByteArray());
        byte[] header = new byte[16];
        new DataInputStream(link.getInputStream()).readFully(header);
        Packet answer = new Packet();
        answer.readHeader(ByteBuffer.wrap(header));
        assertEquals(0x52445020, answer.magic);
        assertEquals(255, answer.command);

        out.write(new Packet(94, DataUtil.intToBytes(1)).toByteArray());
        Socket sound = connect(20058);
        ScreenConfig aac = new ScreenConfig();
        aac.encoderType = 0x104;
        aac.payload = Media.AAC;
        for (int i = 0; i < 3; i++) {
            sound.getOutputStream().write(aac.toBytes());
        }
        await(() -> !media.played.isEmpty());
        assertArrayEquals(Media.AAC, media.played.get(0));
        out.write(new Packet(94, DataUtil.intToBytes(0)).toByteArray());
        await(() -> Host.refused(20058));

        link.close();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(DialogForToast.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(screen.mediaCodec);
    }

    private static byte[] videoFrame(int flags, byte[] h264) throws IOException {
        ScreenConfig frame = new ScreenConfig();
        frame.flags = flags;
        frame.picWidth = 1280;
        frame.picHeight = 720;
        frame.encoderType = 0x0204;
        frame.payload = h264;
        return frame.toBytes();
    }
}
