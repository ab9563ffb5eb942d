// Stand-in for mobile_client, the product's native library behind com.lornevan.st.jni.JNIUtil (the
// old main screen's control channel and the box's screen), which is not in the tree and is not
// rebuilt. A Robolectric shadow listed in src/test/resources/robolectric.properties, so it is
// active whenever the app runs under Robolectric. Only the members the old screens call: it reads
// the box's register text and sums it for the reply; startScreenClient opens a session and gives
// it a new handle (nothing is drawn); the surface and the input events are taken for an open
// session (handle 0: before the session) and refused with -1 otherwise; stopScreenClient ends it.
package jni;

import android.view.Surface;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.lornevan.st.jni.JNIUtil")
public class MobileClient {
    /** The open sessions: handle to the box's address and port. */
    public static final Map<Long, String> sessions = new ConcurrentHashMap<>();
    private static final AtomicLong lastHandle = new AtomicLong();

    @Implementation
    protected String getString(byte[] data, int length) {
        return new String(data, 0, length, StandardCharsets.UTF_8);
    }

    @Implementation
    protected int getReply(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += data[i] & 0xff;
        }
        return sum;
    }

    @Implementation
    protected long startScreenClient(String ip, int port) {
        long handle = lastHandle.incrementAndGet();
        sessions.put(handle, ip + ":" + port);
        return handle;
    }

    @Implementation
    protected int stopScreenClient(long handle) {
        return sessions.remove(handle) != null ? 0 : -1;
    }

    @Implementation
    protected int initSurface(long handle, Surface surface, String dataDir) {
        return handle == 0 || sessions.containsKey(handle) ? 0 : -1;
    }

    @Implementation
    protected int sendMouseEvent(long handle, int posX, int posY, int buttonNum, int buttonVal, int buttonFlag) {
        return sessions.containsKey(handle) ? 0 : -1;
    }

    @Implementation
    protected int sendKeyEvent(long handle, int vkey, int upDown) {
        return sessions.containsKey(handle) ? 0 : -1;
    }

    @Implementation
    protected int sendMultiTouchEvent(long handle, int[] data, int length) {
        return sessions.containsKey(handle) ? length : -1;
    }
}
