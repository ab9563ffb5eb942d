package com.lornevan.source.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import box.MinaControlBox;
import com.lornevan.imiserver.jni.JNIUtil;
import com.lornevan.projector_source.R;
import jni.VideoJni;
import testsupport.Host;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The old main screen: a found box's row, its control login and its video list. */
@RunWith(RobolectricTestRunner.class)
public class SourceMainActivityTest {

    @Test
    public void controlRowLogsInAtTheBoxAndOpensItsScreen() throws Exception {
        MinaControlBox box = new MinaControlBox("127.0.0.1", MinaControlBox.PORT, "Box", "ma_uuid", "000000");
        box.start();
        try {
            SourceMainActivity activity = Robolectric.buildActivity(SourceMainActivity.class).setup().get();
            Host.createSurface(activity.findViewById(R.id.sinkSurfaceView));
            foundRow(activity).findViewById(R.id.linkControl).performClick();

            await(() -> box.loggedInUser != null
                    && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
            assertEquals(Arrays.asList(105, 108, 103), box.commands.subList(0, 3));
            assertEquals("ma_uuid", box.loggedInUser);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.surfaceLayout).getVisibility());
        } finally {
            box.stop();
        }
    }

    @Test
    public void videoRowListsThePhonesVideosAndPlaysOneOnTheBox() throws Exception {
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        movies.mkdirs();
        new File(movies, "clip one.mp4").createNewFile();
        new File(movies, "notes.txt").createNewFile();
        SourceMainActivity activity = Robolectric.buildActivity(SourceMainActivity.class).setup().get();
        foundRow(activity).findViewById(R.id.linkVideo).performClick();
        idle();

        ListView files = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.videoFileList);
        await(() -> files.getAdapter().getCount() > 0);
        assertEquals(1, files.getAdapter().getCount());
        files.getAdapter().getView(0, null, files).performClick();

        TextView playing = activity.findViewById(R.id.playingVideoName);
        await(() -> "clip one.mp4".equals(playing.getText().toString()));
        assertEquals("127.0.0.1:20057:23457/clip%20one.mp4", VideoJni.sessions.get(JNIUtil.getInstance().getHandle()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoPlayLinearLayout).getVisibility());
    }

    /** A box announced on the LAN, as its row shows once tapped open. */
    static View foundRow(Activity activity) {
        activity.sendBroadcast(new Intent("broadcast.msg.scan.devices").putExtra("address", "127.0.0.1")
                .putExtra("port", "20057").putExtra("name", "Box").putExtra("system_type", "TD")
                .putExtra("password", ""));
        idle();
        ListView list = activity.findViewById(R.id.deviceList);
        View row = list.getChildAt(0);
        list.performItemClick(row, 0, 0);
        return row;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
