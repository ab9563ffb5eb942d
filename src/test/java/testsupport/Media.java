package testsupport;

import static org.junit.Assert.assertArrayEquals;
import static testsupport.Host.await;

import app.netutil.DataUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;

/**
 * The host's media parts for a receiver: an H.264 and an AAC decoder that pass each input on as
 * output, the units the video decoder got and what reached the AudioTrack; and what a sender sends.
 */
public final class Media {

    public static final byte[] SPS = {0, 0, 0, 1, 103, 66};
    public static final byte[] KEY_FRAME = new byte[100_000];
    public static final byte[] FRAME = {0, 0, 0, 1, 65, 7};
    public static final byte[] AAC = {0x21, 0x10, 0x05, 0x60};

    public final List<byte[]> decoded = new CopyOnWriteArrayList<>();
    public final List<byte[]> played = new CopyOnWriteArrayList<>();

    public Media() {
        ShadowMediaCodec.addDecoder("video/avc", new CodecConfig(1 << 18, 1 << 18, (in, out) -> {
            byte[] unit = new byte[in.remaining()];
            in.get(unit);
            decoded.add(unit);
            out.put(unit);
        }));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new CodecConfig(1 << 12, 1 << 12, (in, out) -> out.put(in)));
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
    }

    /** Waits until the video decoder got these units, in this order. */
    public void awaitDecoded(byte[]... units) throws InterruptedException {
        await(() -> decoded.size() >= units.length);
        for (int i = 0; i < units.length; i++) {
            assertArrayEquals(units[i], decoded.get(i));
        }
    }

    /** The watermark body (cmd 92) of both framings: switch, name, colour. */
    public static byte[] watermark(String name, int colour) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataUtil.writeInt(body, 1);
        DataUtil.writeString(body, name);
        DataUtil.writeInt(body, colour);
        return body.toByteArray();
    }

    static {
        KEY_FRAME[4] = 101;
    }
}
