package com.lornevan.source.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.lornevan.projector_source.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The old main screen's mirror ("link") start. A class of its own: the capture handlers are
 * process-wide singletons bound to the first SourceMainActivity, as on a device where that screen's
 * exit ends the process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lornevan.virtualdisplay.jni", shadows = SourceMainMirrorTest.MirrorClient.class)
public class SourceMainMirrorTest {

    /** The host's imi_jni library: a cast session to the box opens with handle 7. */
    @Implements(className = "com.lornevan.virtualdisplay.jni.JNIUtil")
    public static class MirrorClient {
        static volatile String opened;
        static volatile long closed;

        @Implementation
        protected long init(String ip, int port, int fps, int width, int height, int mode, int quality,
                int maxLength, int level, int cache) {
            opened = ip + ":" + port + " type " + quality;
            return 7;
        }

        @Implementation
        protected int close(long handle, int reason) {
            closed = handle;
            return 0;
        }
    }

    @Test
    public void linkRowOpensACastSessionAsksForTheScreenAndTheCutButtonClosesIt() {
        SourceMainActivity activity = Robolectric.buildActivity(SourceMainActivity.class).setup().get();
        SourceMainActivityTest.foundRow(activity).findViewById(R.id.linkNow).performClick();
        SourceMainActivityTest.idle();

        assertEquals("127.0.0.1:20057 type 516", MirrorClient.opened);
        IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, consent.requestCode);
        activity.findViewById(R.id.cutLinkBtn).performClick();
        assertEquals(7, MirrorClient.closed);
    }
}
