package testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Plays the parts of the Android host that Robolectric records but leaves undone: started services
 * and activities, surfaces, the device's codecs, the screen's frames, the main looper's clock.
 */
public final class Host {

    /** Creates the service that the app asked the host to start. */
    public static <T extends Service> T createStartedService(Application app, Class<T> type) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return Robolectric.buildService(type, intent).create().get();
            }
        }
        throw new AssertionError(type.getName() + " was not started");
    }

    /** Opens, resumed, the activity that the app asked for, with the orientation its manifest fixes. */
    public static <T extends Activity> T openStartedActivity(Application app, Class<T> type) throws Exception {
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        activity.setRequestedOrientation(app.getPackageManager()
                .getActivityInfo(new ComponentName(app, type), 0).screenOrientation);
        return activity;
    }

    /** Gives the view's holder callbacks a valid surface, which Robolectric's SurfaceView has not. */
    public static SurfaceHolder createSurface(SurfaceView view) {
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
        shadowOf(view).getFakeSurfaceHolder().getCallbacks().forEach(c -> c.surfaceCreated(holder));
        return holder;
    }

    /** The surface laid out at a new size, as the host reports it after a layout change. */
    public static void changeSurface(SurfaceView view, SurfaceHolder holder, int width, int height) {
        shadowOf(view).getFakeSurfaceHolder().getCallbacks()
                .forEach(c -> c.surfaceChanged(holder, PixelFormat.OPAQUE, width, height));
    }

    /** Connects on loopback once the app's server thread listens on the port. */
    public static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (ConnectException e) {
                if (i > 250) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }

    /** True once nothing listens on the port any more. */
    public static boolean refused(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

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

    private Host() {
    }
}
