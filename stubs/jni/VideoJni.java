// Stand-in for video_jni, the product's native video player behind the playVideo and controlVideo
// members of com.lornevan.imiserver.jni.JNIUtil (the old main screen's video row), which is not in
// the tree and is not rebuilt. A Robolectric shadow listed in src/test/resources/robolectric.properties,
// so it is active whenever the app runs under Robolectric. Only the members the old screens call:
// playVideo opens a session for the box's address and port and the file's URL on this phone
// (":port/name") and gives it a new handle (nothing is played); controlVideo answers 0 for an open
// session and -1 for any other handle, and its stop (87, sent on cut and exit) ends the session.
package jni;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.lornevan.imiserver.jni.JNIUtil")
public class VideoJni {
    /** The open sessions: handle to the box's address and port followed by the file's URL. */
    public static final Map<Long, String> sessions = new ConcurrentHashMap<>();
    private static final AtomicLong lastHandle = new AtomicLong();

    @Implementation
    protected long playVideo(String address, int port, String url) {
        long handle = lastHandle.incrementAndGet();
        sessions.put(handle, address + ":" + port + url);
        return handle;
    }

    @Implementation
    protected int controlVideo(long handle, int action, double value) {
        String session = action == 87 ? sessions.remove(handle) : sessions.get(handle);
        return session != null ? 0 : -1;
    }
}
