// Stand-in for imi_jni, the product's native casting library behind
// com.lornevan.virtualdisplay.jni.JNIUtil (the old main screen's mirror), which is not in the tree
// and is not rebuilt. A Robolectric shadow listed in src/test/resources/robolectric.properties, so
// it is active whenever the app runs under Robolectric. Only the members the old screens call: init
// opens a session to the box and gives it a new handle; sendMsg and heartbeat answer 0 on an open
// session and -1, a lost connection, on any other handle (the frames go nowhere); close ends it.
package jni;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.lornevan.virtualdisplay.jni.JNIUtil")
public class ImiJni {
    /** The open sessions: handle to the box's address and port. */
    public static final Map<Long, String> sessions = new ConcurrentHashMap<>();
    private static final AtomicLong lastHandle = new AtomicLong();

    @Implementation
    protected long init(String ip, int port, int fps, int width, int height, int mode, int quality,
            int maxLength, int level, int cache) {
        long handle = lastHandle.incrementAndGet();
        sessions.put(handle, ip + ":" + port);
        return handle;
    }

    @Implementation
    protected int sendMsg(long handle, Object data, int offset, int length, int timeStamp, int type, int pstream,
            int flag) {
        return sessions.containsKey(handle) ? 0 : -1;
    }

    @Implementation
    protected int heartbeat(long handle) {
        return sessions.containsKey(handle) ? 0 : -1;
    }

    @Implementation
    protected int close(long handle, int reason) {
        return sessions.remove(handle) != null ? 0 : -1;
    }
}
