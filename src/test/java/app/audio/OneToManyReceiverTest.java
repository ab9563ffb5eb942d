package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.await;
import static testsupport.Host.connect;

import android.os.Build;
import android.view.SurfaceHolder;
import android.view.View;

import app.multi.MultiData;
import app.netutil.DataUtil;

import com.lornevan.multidevice.sink.activity.ActivityScreenShow;
import com.lornevan.multidevice.sink.service.MultiCastSinkService;
import com.lornevan.showscreen.activity.DialogForToast;
import com.lornevan.source.MainApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testsupport.Host;
import testsupport.Media;

/**
 * The phone as a one-to-many receiver: from the app's start, a sender on loopback finds it (84 on
 * 20062, 85 back to 20063), probes 20059, then casts MultiData to 20066 and its sound to 20067.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class OneToManyReceiverTest {

    @Test
    public void castIsFoundDecodedWatermarkedAndHeard() throws Exception {
        Media media = new Media();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        Host.createStartedService(app, MultiCastSinkService.class);

        try (DatagramSocket search = new DatagramSocket(20063)) {
            ByteArrayOutputStream imei = new ByteArrayOutputStream();
            DataUtil.writeString(imei, "sender-imei");
            byte[] ask = multiData(84, imei.toByteArray());
            search.setSoTimeout(200);
            DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
            for (int tries = 0; ; tries++) {
                search.send(new DatagramPacket(ask, ask.length, InetAddress.getLoopbackAddress(), 20062));
                try {
                    search.receive(reply);
                    break;
                } catch (SocketTimeoutException e) {
                    if (tries > 50) {
                        throw e;
                    }
                }
            }
            MultiData found = new MultiData(Arrays.copyOf(reply.getData(), reply.getLength()));
            assertEquals(85, found.command);
            assertEquals(Build.MODEL, DataUtil.readString(new ByteArrayInputStream(found.payload)));
        }
        connect(20059).close();

        Socket link = connect(20066);
        OutputStream out = link.getOutputStream();
        ActivityScreenShow screen = Host.openStartedActivity(app, ActivityScreenShow.class);
        SurfaceHolder holder = Host.createSurface(screen.surfaceView);
        Host.changeSurface(screen.surfaceView, holder, 470, 320);
        await(() -> screen.surfaceValid);
        out.write(screenData(2, Media.SPS));
        await(() -> screen.picWidth == 1280);
        assertEquals(264, screen.picRateHeight);
        Host.changeSurface(screen.surfaceView, holder, screen.picRateWidth, screen.picRateHeight);
        await(() -> screen.surfaceValid);
        out.write(screenData(1, Media.KEY_FRAME));
        out.write(screenData(0, Media.FRAME));
        media.awaitDecoded(Media.SPS, Media.KEY_FRAME, Media.FRAME);

        out.write(multiData(92, Media.watermark("Hall", 0xFF00FF00)));
        await(() -> "Hall".contentEquals(screen.watermarkView.getText()));
        assertEquals(View.VISIBLE, screen.watermarkView.getVisibility());

        out.write(multiData(94, DataUtil.intToBytes(1)));
        Socket sound = connect(20067);
        for (int i = 0; i < 3; i++) {
            sound.getOutputStream().write(new MultiData(0, 96, Media.AAC).toBytes());
        }
        await(() -> !media.played.isEmpty());
        assertArrayEquals(Media.AAC, media.played.get(0));
        out.write(multiData(94, DataUtil.intToBytes(0)));
        await(() -> Host.refused(20067));

        link.close();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(DialogForToast.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(screen.decoder);
    }

    private static byte[] screenData(int frameType, byte[] h264) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (int value : new int[]{frameType, 0, 1280, 720}) {
            DataUtil.writeInt(payload, value);
        }
        payload.write(h264);
        return multiData(89, payload.toByteArray());
    }

    private static byte[] multiData(int command, byte[] payload) throws IOException {
        return new MultiData(MultiData.nextCommand(), command, payload).toBytes();
    }
}
