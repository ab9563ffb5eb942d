package testsupport;

import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's screen-capture grant, which Robolectric 4.18.1 does not shadow: getMediaProjection
 * returns a real MediaProjection over a system side that accepts every call, so the app's
 * createVirtualDisplay and AudioPlaybackCapture run. Use with @Config(shadows = ...).
 */
@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        IMediaProjection system = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE
                        : method.getReturnType() == int.class ? 0 : null);
        Context context = RuntimeEnvironment.getApplication();
        return new MediaProjection(context, system);
    }
}
