package com.lornevan.source.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.projection.capture.ScreenEncoder;
import app.projection.client.ProjectionManager;
import app.state.AppState;

import com.lornevan.projector_source.R;
import com.lornevan.source.StartProgram;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** The launcher's jobs beside discovery and the cast: the error view, USB help, no wake lock while idle. */
@RunWith(RobolectricTestRunner.class)
public class SourceMainNewActivityTest {
    SourceMainNewActivity main;

    @Before
    public void launch() {
        SourceMainNewActivity.deviceList.clear();
        ScreenEncoder.instance = null;
        ProjectionManager.instance = null;
        main = Robolectric.buildActivity(SourceMainNewActivity.class).setup().get();
    }

    /** What the launcher's receiver gets: a sheet row's request or one of BackService's broadcasts. */
    void broadcast(Intent intent) throws InterruptedException {
        main.sendBroadcast(intent.setPackage(main.getPackageName()));
        StartProgram.runFor(Duration.ofMillis(300));
    }

    void castTo(String address) throws InterruptedException {
        broadcast(new Intent("broadcast.msg.tcds.notice.connect").putExtra("address", address)
                .putExtra("name", "Box A").putExtra("width", "1920").putExtra("height", "1080"));
    }

    @Test
    public void failedCastShowsTheErrorViewAndItsResetRestoresTheCastButtons() throws Exception {
        castTo("127.0.0.1");
        StartProgram.runFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, main.connectErrorView.getVisibility());
        assertEquals(View.GONE, main.scanView.getVisibility());

        main.findViewById(R.id.button_layout_error).performClick();
        assertEquals(View.GONE, main.connectErrorView.getVisibility());
        assertEquals(View.VISIBLE, main.scanView.getVisibility());
        assertEquals(View.VISIBLE, main.castButtonLayout.getVisibility());
    }

    @Test
    public void usbHelpOpensSettingsAndTetheringBringsTheSheetBack() throws Exception {
        main.findViewById(R.id.btn_usb_connect).performClick();
        assertEquals(View.VISIBLE, main.usbDescribeLayout.getVisibility());
        assertEquals(View.GONE, main.wifiDescribeLayout.getVisibility());
        main.findViewById(R.id.btn_set_usb).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        main.findViewById(R.id.button_one_layout).performClick();
        main.actionSheet.closeButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.usb_share_goto).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(AppState.connected);
        main.actionSheet.dialog.dismiss();

        broadcast(new Intent("broadcast.bring.app.to.front"));
        StartProgram.runFor(Duration.ofMillis(1000));
        assertFalse(AppState.connected);
        assertTrue(main.actionSheet.dialog.isShowing());
    }

    @Test
    public void screenOffWhileIdleTakesNoWakeLock() throws Exception {
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void usbReceiversLeaveTheSheetWhenTetheringStops() throws Exception {
        broadcast(scan("127.0.0.5", 0));
        broadcast(scan("127.0.0.7", 2));
        main.showDeviceSheet();
        LinearLayout rows = main.actionSheet.listContainer;
        assertEquals(2, rows.getChildCount());

        broadcast(new Intent("broadcast.remove.usb.devices"));
        assertEquals(1, SourceMainNewActivity.deviceList.size());
        assertEquals(1, rows.getChildCount());
        assertEquals("Box 127.0.0.5(127.0.0.5)", ((TextView) rows.getChildAt(0).findViewById(R.id.text_id)).getText().toString());
    }

    /** BackService's broadcast for a receiver it heard, type 2 when heard over USB tethering. */
    static Intent scan(String address, int type) {
        return new Intent("broadcast.msg.scan.devices").putExtra("address", address).putExtra("port", "20057")
                .putExtra("name", "Box " + address).putExtra("width", "1920").putExtra("height", "1080")
                .putExtra("system_type", "BOX").putExtra("password", "").putExtra("type", type);
    }
}
