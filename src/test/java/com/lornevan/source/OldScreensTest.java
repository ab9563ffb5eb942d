package com.lornevan.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.lornevan.projector_source.R;
import com.lornevan.source.activity.SensorDemoActivity;
import com.lornevan.source.activity.TDSettingWebActivity;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The small screens of the older version, each started the way the program starts it. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

    @Test
    public void guideNoticeOpensTheGuideAndAnIndexEntryTurnsToItsPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("action.msg.broadcast.startguide"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), started.getComponent().getClassName());

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, started).setup().get();
        assertEquals(5, guide.pagerAdapter.getCount());
        ((ListView) guide.findViewById(R.id.guidListView)).performItemClick(null, 2, 2);
        assertEquals(3, guide.viewPager.getCurrentItem());
        String page = shadowOf((WebView) guide.pageViews.get(3).findViewById(R.id.webPage3)).getLastLoadedUrl();
        assertEquals("file:///android_asset/guide/developer_usb.html", page);
        guide.getAssets().open(page.substring("file:///android_asset/".length())).close();
    }

    @Test
    public void touchpadMoveReachesTheBoxAsLengthPrefixedJson() throws Exception {
        try (ServerSocket box = new ServerSocket(12021)) {
            ActivityController<SensorDemoActivity> screen = Robolectric.buildActivity(SensorDemoActivity.class,
                    new Intent().putExtra("address", "127.0.0.1")).setup();
            SensorDemoActivity mouse = screen.get();
            View pad = mouse.findViewById(R.id.touchShap);
            long t = SystemClock.uptimeMillis();
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 14, 3, 0));

            box.setSoTimeout(5000);
            try (Socket phone = box.accept()) {
                DataInputStream in = new DataInputStream(phone.getInputStream());
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                JSONObject move = new JSONObject(new String(body, StandardCharsets.UTF_8));
                assertEquals(2, move.getInt("treaty_type"));
                assertEquals(3, move.getInt("x_orientation"));
                assertEquals(0, move.getInt("y_orientation"));
                assertEquals(20, move.getInt("x_increment"));
                assertEquals(35, move.getInt("y_increment"));
            }
            Thread sender = mouse.sendThread;
            screen.pause().stop().destroy(); // leaving the touchpad ends its sender
            sender.join(2000);
            assertFalse(sender.isAlive());
        }
    }

    @Test
    public void settingScreenLoadsTheBoxSettingsPage() {
        TDSettingWebActivity setting = Robolectric.buildActivity(TDSettingWebActivity.class,
                new Intent().putExtra("address", "127.0.0.1")).setup().get();
        WebView page = setting.findViewById(R.id.settingWebView);
        assertEquals("http://127.0.0.1:8888/app/index-app.html", shadowOf(page).getLastLoadedUrl());
    }
}
