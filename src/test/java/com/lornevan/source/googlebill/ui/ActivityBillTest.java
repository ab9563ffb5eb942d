package com.lornevan.source.googlebill.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import app.billing.data.PurchaseInfo;
import app.capture.ScanResultThread;

import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;
import com.lornevan.source.tcds.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testsupport.Host;
import testsupport.PayServerRule;

/** A scanned order QR through ActivityBill, on the unpaid billing stand-in and the stand-in pay server. */
@RunWith(RobolectricTestRunner.class)
public class ActivityBillTest {

    public static final String ORDER_ID = "0123456789abcdef01234567";
    public static final String ORDER = "{\"uid\":42,\"order_id\":\"" + ORDER_ID + "\",\"env\":1,\"product_id\":\"vip_month\"}";

    @Rule
    public final PayServerRule server = new PayServerRule();

    @After
    public void closeScreens() {
        closeBills();
    }

    static final List<ActivityController<ActivityBill>> opened = new ArrayList<>();

    /** The scanner's billing branch with this QR text, then the host starting the activity it asks for. */
    public static ActivityBill scan(String text) {
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).create().get();
        new ScanResultThread(capture, text).run();
        opened.add(Robolectric.buildActivity(ActivityBill.class, shadowOf(capture).getNextStartedActivity()).setup());
        return opened.get(opened.size() - 1).get();
    }

    /** Ends the screens that scan opened: a screen left open holds the connect lock and the one-screen flag. */
    public static void closeBills() {
        for (ActivityController<ActivityBill> bill : opened) {
            bill.pause().stop().destroy();
        }
        opened.clear();
    }

    static boolean failed(ActivityBill bill) {
        return bill.failedLayout.getVisibility() == View.VISIBLE;
    }

    @Test
    public void scannedOrderEndsUnpaidWithTheUserToldAndTheStepsReported() throws Exception {
        ActivityBill bill = scan(ORDER);
        Host.await(() -> failed(bill) && server.pay.steps.size() == 8);

        assertEquals(bill.getString(R.string.purchase_cancel), bill.errorText.getText().toString());
        assertEquals(List.of(5, 6, 9, 12, 13, 16, 21, 17), server.steps());
        assertEquals(ORDER_ID, new PurchaseInfo(bill.app.preferences.getString("vip_month", "")).orderId);
        assertEquals(0, server.pay.orders.size());
    }

    @Test
    public void orderIdOfAnotherLengthIsRefusedBeforeItIsStored() throws Exception {
        ActivityBill bill = scan(ORDER.replace(ORDER_ID, "12345"));
        Host.await(() -> failed(bill) && server.pay.steps.size() == 3);

        assertEquals(bill.getString(R.string.order_id_error, "12345"), bill.errorText.getText().toString());
        assertEquals(List.of(5, 6, 8), server.steps());
        assertFalse(bill.app.preferences.contains("vip_month"));
    }

    /** A server-failure order stored before the scan is posted first; the reply status settles it. */
    @Test
    public void storedServerFailureOrderIsSettledByTheReplyStatus() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        Host.await(() -> !app.workerThread.isAlive()); // the start's recovery pass ends
        PurchaseInfo known = new PurchaseInfo("{\"uid\":7,\"order_id\":\"abcdefabcdefabcdefabcdef\",\"env\":1,"
                + "\"product_id\":\"vip_year\",\"google_order_id\":\"GPA.1\"}");
        server.pay.orders.put(known.orderId, new JSONObject(known.toString()));
        app.recordFailureOrder("KEY_SERVER_FAILURE_ORDER", known);

        scan(ORDER); // -49: the server has it, so it is dropped
        Host.await(() -> app.preferences.getString("KEY_FAILURE_ORDERS", "").equals("{}"));
        assertEquals("{}", app.preferences.getString("KEY_FAILURE_ORDERS", ""));
        closeBills();

        app.recordFailureOrder("KEY_SERVER_FAILURE_ORDER", new PurchaseInfo("{\"uid\":7,\"env\":1,\"google_order_id\":\"GPA.2\"}"));
        ActivityBill second = scan(ORDER); // another status: kept with the server's status for a later pass
        Host.await(() -> failed(second));
        PurchaseInfo kept = app.getFailureOrder("KEY_SERVER_FAILURE_ORDER");
        assertEquals(2, kept.abnormalOrderType);
        assertEquals(-1, kept.abnormalOrderStatus);
        assertEquals(second.getString(R.string.Failed_to_enter_database_2, -1, "GPA.2"), second.errorText.getText().toString());
    }
}
