package com.lornevan.source.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lornevan.projector_source.R;
import com.lornevan.virtualdisplay.VirtualDisplayPicHandleH264;
import com.lornevan.virtualdisplay.jni.JNIUtil;
import jni.ImiJni;
import testsupport.Host;
import testsupport.ShadowMediaProjectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The old main screen's mirror ("link") start. A class of its own: the capture handlers are
 * process-wide singletons bound to the first SourceMainActivity, as on a device where that screen's
 * exit ends the process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMediaProjectionManager.class)
public class SourceMainMirrorTest {

    @Test
    public void linkRowAsksForTheScreenCapturesOnceGivenItAndTheCutButtonClosesTheSession() {
        Host.installCodecs();
        SourceMainActivity activity = Robolectric.buildActivity(SourceMainActivity.class).setup().get();
        SourceMainActivityTest.foundRow(activity).findViewById(R.id.linkNow).performClick();
        SourceMainActivityTest.idle();

        IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, consent.requestCode);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        long session = JNIUtil.getInstance().getHandle();
        assertEquals("127.0.0.1:20057", ImiJni.sessions.get(session));
        assertTrue(VirtualDisplayPicHandleH264.getInstance().getRunningStatus());

        activity.findViewById(R.id.cutLinkBtn).performClick();
        assertFalse(ImiJni.sessions.containsKey(session));
        assertFalse(VirtualDisplayPicHandleH264.getInstance().getRunningStatus());
    }
}
