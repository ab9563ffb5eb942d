/*
 * Routes a billing client's connection callbacks to one of two owners fixed at construction: a
 * BillingManager behind the ActivityBill purchase screen, or an AbnormalOrderThread waiting on its
 * orderLock. In screen mode, a finished setup either marks the manager connected and starts the
 * unacknowledged in-app purchase query, or shows the failure. A lost connection tears the manager
 * down. Each of these outcomes queues a step record with StepSenderThread.
 */
package app.billing;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.lornevan.projector_source.R;
import com.lornevan.source.googlebill.ui.ActivityBill;

import app.billing.data.ApiCallInfo;
import app.billing.data.PurchaseInfo;

/**
 * Receives billing setup outcomes for a BillingManager and reports each step to the pay-status
 * endpoint. manager.listener must be an ActivityBill.BillingCallback, or every callback throws
 * ClassCastException. The BillingManager's outcomes go to a() and b().
 * Connection callback for the thread's billing client. Every path that does not hand off to a
 * purchase query resets orderLock and wakes the waiting thread.
 */
public class BillingSetupListener implements BillingClientStateListener {

    /**
     * Exactly one of manager and thread is non-null, and each callback branches on thread == null
     * to pick the mode.
     */
    public final BillingManager manager;
    public final AbnormalOrderThread thread;

    public BillingSetupListener(BillingManager manager) {
        this.manager = manager;
        this.thread = null;
    }

    public BillingSetupListener(final AbnormalOrderThread thread) {
        this.manager = null;
        this.thread = thread;
    }

    @Override
    public void onBillingServiceDisconnected() {
        if (this.thread == null) {
            a();
            return;
        }
        Log.i("ThreadHandleAbnormalOrder", "onBillingServiceDisconnected()");
        // notify must run while holding the orderLock monitor or it throws
        // IllegalMonitorStateException; writing 0 under the same lock makes the value visible to
        // the thread it wakes.
        synchronized (this.thread.orderLock) {
            this.thread.orderLock[0] = 0;
            this.thread.orderLock.notify();
        }
    }

    @Override
    public void onBillingSetupFinished(final BillingResult billingResult) {
        if (this.thread == null) {
            b(billingResult);
            return;
        }
        Log.i("ThreadHandleAbnormalOrder", "onBillingSetupFinished: " + billingResult.a);
        // Any nonzero billingResult.a ends the attempt here; only 0 goes on to the purchase query.
        if (billingResult.a != 0) {
            synchronized (this.thread.orderLock) {
                this.thread.orderLock[0] = 0;
                this.thread.orderLock.notify();
            }
        }
        else {
            // orderLock is not reset on this path. A failure to build or send the query falls to
            // the catch below, which releases the thread instead.
            try {
                final BillingClient billingClient = this.thread.billingClient;
                final QueryPurchasesParams.Builder builder = new QueryPurchasesParams.Builder();
                builder.a = "inapp";
                billingClient.queryPurchasesAsync(builder.a(), new PurchaseQueryListener(this));
            }
            catch (Exception e) {
                Log.e("ThreadHandleAbnormalOrder", "pendingOrder:", e);
                synchronized (this.thread.orderLock) {
                    this.thread.orderLock[0] = 0;
                    this.thread.orderLock.notify();
                }
            }
        }
    }

    /**
     * The activity's billing manager is destroyed and the error shown before the step is reported.
     * connected is cleared last, outside the try, so it is set even when building or queuing the
     * step throws.
     */
    public void a() {
        ActivityBill.BillingCallback callback = (ActivityBill.BillingCallback) manager.listener;
        Log.i("ActivityBill", "onBillingServiceDisconnected()");
        ActivityBill bill = callback.getActivity();
        bill.billingManager.destroy();
        bill.showError(bill.getString(R.string.play_server_disconnected));
        try {
            PurchaseInfo order = bill.order;
            ApiCallInfo apiInfo = new ApiCallInfo(order.uid, order.orderId, -13,
                    "onBillingServiceDisconnected()", 15, bill.getString(R.string.step_15));
            // env is true for every order.env other than 1 and selects the production pay-status
            // URL; order.env == 1 selects the test URL.
            boolean env = bill.order.env != 1;
            StepSenderThread.enqueue(apiInfo, env
                    ? "https://pay.example/google.googleUnitl/payStatus"
                    : "https://pay-test.example/google.googleUnitl/payStatus");
        } catch (Exception e) {
            Log.e("ActivityBill", "add step:", e);
        }
        manager.connected = false;
    }

    /**
     * billingResult.a of 0 counts as success and any other value as failure; unlike a(), the
     * failure path leaves manager.connected unchanged.
     */
    public void b(BillingResult billingResult) {
        boolean env = false;
        ApiCallInfo apiInfo;
        if(billingResult.a == 0) {
            manager.connected = true;
            ActivityBill.BillingCallback callback = (ActivityBill.BillingCallback) manager.listener;
            Log.i("ActivityBill", "onBillingClientSetupFinished()");
            ActivityBill bill = callback.getActivity();

            // A failure to build or queue the step record is only logged, so the purchase query
            // below still starts.
            try {
                PurchaseInfo order = bill.order;
                apiInfo = new ApiCallInfo(order.uid, order.orderId, 1,
                        "google billing client setup finished", 13, bill.getString(R.string.step_13));
                env = bill.order.env != 1;
                StepSenderThread.enqueue(apiInfo, env
                        ? "https://pay.example/google.googleUnitl/payStatus"
                        : "https://pay-test.example/google.googleUnitl/payStatus");
            } catch (Exception e) {
                Log.e("ActivityBill", "add step:", e);
            }

            BillingManager billingManager = bill.billingManager;
            // The query runs through bill.billingManager and asks for "inapp" purchases; its
            // results reach that manager's listener through onPurchaseSuccess.
            billingManager.executeServiceRequest(new QueryUnacknowledgedRunnable(billingManager, "inapp"));
        }else {
            ActivityBill.BillingCallback callback = (ActivityBill.BillingCallback) manager.listener;
            Log.e("ActivityBill", "onBillingClientSetupFailure: ResponseCode " + billingResult.a
                    + ", message " + billingResult.b);
            ActivityBill bill = callback.getActivity();
            bill.showError(bill.getString(R.string.connect_google_error,
                    "responseCode " + billingResult.a + ", message " + billingResult.b));

            try {
                PurchaseInfo order = bill.order;
                apiInfo = new ApiCallInfo(order.uid, order.orderId, -5,
                        "failed to connect to Google Play service", 14, bill.getString(R.string.step_14));

                env = bill.order.env != 1;
                StepSenderThread.enqueue(apiInfo, env
                        ? "https://pay.example/google.googleUnitl/payStatus"
                        : "https://pay-test.example/google.googleUnitl/payStatus");
            } catch (Exception e) {
                Log.e("ActivityBill", "add step:", e);
            }
        }
    }
}
