package com.android.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;
import com.lornevan.source.googlebill.ui.ActivityBill;
import com.lornevan.source.googlebill.ui.ActivityBillTest;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Host;
import testsupport.PayServerRule;

/** The order flows with the billing stand-in set to paid (this test's package alone can). */
@RunWith(RobolectricTestRunner.class)
public class PaidOrderTest {

    @Rule
    public final PayServerRule server = new PayServerRule();

    @After
    public void closeScreens() {
        ActivityBillTest.closeBills();
    }

    @Test
    public void paidScannedOrderIsConsumedAndRecordedOnThePayServer() throws Exception {
        BillingClientImpl.paid = true;
        ActivityBill bill = ActivityBillTest.scan(ActivityBillTest.ORDER);
        TextView shown = bill.loadingLayout.findViewById(R.id.describe_msg);
        Host.await(() -> shown.getText().toString().endsWith(bill.getString(R.string.purchase_successful)));

        JSONObject order = server.pay.orders.get(ActivityBillTest.ORDER_ID);
        assertEquals("vip_month", order.getString("google_product_id"));
        assertEquals(0, order.getInt("abnormal_order_status"));
        assertTrue(BillingClientImpl.owned.isEmpty());
        assertFalse(bill.app.preferences.contains("vip_month"));
        Host.await(() -> server.pay.steps.size() == 10);
        assertEquals(List.of(5, 6, 9, 12, 13, 16, 21, 22, 24, 28), server.steps());
    }

    /** The application's recovery pass consumes a purchase left owned and reports it for its stored order. */
    @Test
    public void ownedPurchaseIsConsumedAndReportedAtStart() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        app.editor.putString("vip_month", ActivityBillTest.ORDER).commit();
        BillingClientImpl.owned.add(new Purchase("{\"orderId\":\"GPA.9\",\"productId\":\"vip_month\",\"purchaseState\":1,"
                + "\"purchaseToken\":\"t9\",\"acknowledged\":false}", "inapp"));
        Host.await(() -> !app.workerThread.isAlive());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals("GPA.9", server.pay.orders.get(ActivityBillTest.ORDER_ID).getString("google_order_id"));
        assertTrue(BillingClientImpl.owned.isEmpty());
        assertFalse(app.preferences.contains("vip_month"));
        Intent toast = shadowOf(app).getNextStartedActivity();
        assertTrue(toast.getStringExtra("KEY_CONTENT").endsWith(app.getString(R.string.add_vip_success, "")));
    }
}
