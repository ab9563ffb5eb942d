package app.billing;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryPurchasesParams;

/**
 * Connection callback for the thread's billing client. Every path that does not hand off to a
 * purchase query resets orderLock and wakes the waiting thread.
 */
public class BillingSetupListener implements BillingClientStateListener {
    public final AbnormalOrderThread thread;

    public BillingSetupListener(final AbnormalOrderThread thread) {
        this.thread = thread;
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.i("ThreadHandleAbnormalOrder", "onBillingServiceDisconnected()");
        synchronized (this.thread.orderLock) {
            this.thread.orderLock[0] = 0;
            this.thread.orderLock.notify();
        }
    }

    @Override
    public void onBillingSetupFinished(final BillingResult billingResult) {
        Log.i("ThreadHandleAbnormalOrder", "onBillingSetupFinished: " + billingResult.a);
        // Any nonzero result ends the chain here.
        if (billingResult.a != 0) {
            synchronized (this.thread.orderLock) {
                this.thread.orderLock[0] = 0;
                this.thread.orderLock.notify();
            }
        }
        else {
            try {
                final BillingClient billingClient = this.thread.billingClient;
                final QueryPurchasesParams.Builder builder = new QueryPurchasesParams.Builder();
                // Only purchases of type "inapp" are queried.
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
}
