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
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Plays the parts of the Android host that Robolectric records but leaves undone. */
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

    /** Runs the main looper until the condition holds (the app's threads post to it). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private Host() {
    }
}
