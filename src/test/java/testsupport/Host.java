package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodec;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowMediaCodec;

/** The host's parts that Robolectric leaves to the test: its codecs, the screen's frames, its clock. */
public class Host {

    /**
     * H.264 and AAC codecs of the device: all pass their input through, except the AAC encoder,
     * which gives an eighth of its PCM as compression would.
     */
    public static void installCodecs() {
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder("video/avc", copy);
        ShadowMediaCodec.addDecoder("video/avc", copy);
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", copy);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(65536, 65536,
                (in, out) -> out.put(in.limit(in.position() + in.remaining() / 8))));
    }

    /** What the screen gives a surface-input encoder: one buffer with the codec's flags. */
    public static void feed(MediaCodec codec, int flags, int... bytes) {
        int index = codec.dequeueInputBuffer(1000000);
        for (int b : bytes) {
            codec.getInputBuffer(index).put((byte) b);
        }
        codec.queueInputBuffer(index, 0, bytes.length, 0, flags);
    }

    /** Runs the main looper (its clock too, for delayed messages) until done, at most 20 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
