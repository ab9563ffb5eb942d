/*
 * Handles the result of consuming the purchase picked by PurchaseQueryListener, reaching
 * AbnormalOrderThread through queryListener.setupListener.thread. A nonzero code reports step 25
 * to StepSenderThread and ends the chain. Code 0 passes purchaseInfo on to ReprocessOrderTask for
 * the server report.
 */
package app.billing;

import android.util.Log;

import app.billing.data.ApiCallInfo;
import app.billing.data.PurchaseInfo;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.lornevan.projector_source.R;

public class OrderConsumeListener implements ConsumeResponseListener {
    public final PurchaseInfo purchaseInfo;
    public final PurchaseQueryListener queryListener;

    public OrderConsumeListener(final PurchaseQueryListener queryListener, final PurchaseInfo purchaseInfo) {
        this.queryListener = queryListener;
        this.purchaseInfo = purchaseInfo;
    }

    @Override
    public void onConsumeResponse(final BillingResult billingResult, final String str) {
        // Any nonzero a counts as failure; the report text carries that code, the str argument and
        // the order's own text.
        if (billingResult.a != 0) {
            try {
                final ApiCallInfo apiCallInfo = new ApiCallInfo(this.purchaseInfo.uid, this.purchaseInfo.orderId, 1, "onConsumeResponse: Code " + billingResult.a + ", token " + str + ", tmp " + ((this.purchaseInfo == null) ? "null" : this.purchaseInfo.toString()), 25, this.queryListener.setupListener.thread.app.getString(R.string.step_25) + ", handle pending order.");
                StepSenderThread.enqueue(apiCallInfo, (this.purchaseInfo.env == 1) ? "https://pay-test.example/google.googleUnitl/payStatus" : "https://pay.example/google.googleUnitl/payStatus");
            }
            catch (Exception e) {
                Log.e("ThreadHandleAbnormalOrder", "add step:", e);
            }
            // Wakes AbnormalOrderThread here because no further step runs after a failed consume.
            synchronized (this.queryListener.setupListener.thread.orderLock) {
                this.queryListener.setupListener.thread.orderLock[0] = 0;
                this.queryListener.setupListener.thread.orderLock.notify();
            }
        }
        else {
            // On success the report runs on a new thread so the blocking network post stays off
            // this callback's thread; ReprocessOrderTask clears the flag when it finishes.
            new Thread(new ReprocessOrderTask(this)).start();
        }
    }
}
