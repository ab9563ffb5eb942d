/*
 * Takes the billing query result, picks at most one purchase that matches a locally stored client
 * order, and starts consuming it. When nothing is consumed, it ends the chain itself by clearing
 * AbnormalOrderThread's orderLock flag and notifying. When a consume starts, OrderConsumeListener
 * or ReprocessOrderTask ends the chain instead.
 */
package app.billing;

import android.util.Log;

import app.billing.data.PurchaseInfo;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.lornevan.source.MainApplication;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PurchaseQueryListener implements PurchasesResponseListener {
    public final BillingSetupListener setupListener;

    public PurchaseQueryListener(final BillingSetupListener setupListener) {
        this.setupListener = setupListener;
    }

    @Override
    public void onQueryPurchasesResponse(final BillingResult billingResult, final List<Purchase> list) {
        // There are three outcomes. An error code or a null list ends the chain. Code 0 with an
        // empty list clears every stored failure order, then falls through. Code 0 with a
        // non-empty list goes straight to the loop.
        if (billingResult.a != 0 || list == null || list.isEmpty()) {
            if (billingResult.a != 0 || list == null || !list.isEmpty()) {
                Log.i("ThreadHandleAbnormalOrder", "not find purchases list.");
                synchronized (this.setupListener.thread.orderLock) {
                    this.setupListener.thread.orderLock[0] = 0;
                    this.setupListener.thread.orderLock.notify();
                }
                return;
            }
            final MainApplication app = this.setupListener.thread.app;
            synchronized (app.failureOrderLock) {
                try {
                    // KEY_FAILURE_ORDERS holds a JSON object whose keys are themselves preference
                    // keys, so each is removed before the index key. A value of two characters or
                    // fewer, such as "{}", holds no keys and is left alone.
                    final String string = app.preferences.getString("KEY_FAILURE_ORDERS", "");
                    if (!string.equals("") && string.length() > 2) {
                        final Iterator<String> keys = new JSONObject(string).keys();
                        while (keys.hasNext()) {
                            app.editor.remove(keys.next());
                        }
                        app.editor.remove("KEY_FAILURE_ORDERS");
                        app.editor.commit();
                    }
                }
                catch (Exception e) {
                    Log.e("MainApplication", "clearOrders:", e);
                }
            }
            // Falls through: the list is empty, so the check after the loop ends the chain.
            Log.i("ThreadHandleAbnormalOrder", "clear orders.");
        }
        final Iterator<Purchase> iterator = list.iterator();
        while (iterator.hasNext()) {
            final Purchase purchase = iterator.next();
            Log.i("ThreadHandleAbnormalOrder", "purchase: " + purchase.a);
            // Purchases are matched to stored client orders by their first b() entry; ones with no
            // stored order, c() other than 1, or f() true are skipped.
            final PurchaseInfo clientOrder = this.setupListener.thread.app.getClientOrder(purchase.b().get(0));
            if (clientOrder == null) {
                continue;
            }
            if (purchase.c() != 1) {
                continue;
            }
            if (purchase.f()) {
                continue;
            }
            // Set before the consume starts, so the check after the loop leaves the wake-up to the
            // consume callbacks.
            this.setupListener.thread.purchaseFound = true;
            // The record merges the stored order's uid, ids, key, time and env with the purchase's
            // own values.
            final PurchaseInfo purchaseInfo = new PurchaseInfo(clientOrder.uid, clientOrder.productId, clientOrder.orderId, clientOrder.sertKey, clientOrder.time, 1, "PURCHASED", purchase.a(), purchase.b().get(0), purchase.d(), purchase.e(), clientOrder.env, "", "", purchase.c(), "", "");
            final String token = purchase.e();
            if (token == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            final ConsumeParams consumeParams = new ConsumeParams();
            consumeParams.a = token;
            this.setupListener.thread.billingClient.consumeAsync(consumeParams, new OrderConsumeListener(this, purchaseInfo));
            // Only the first qualifying purchase is consumed per pass; any others wait for a later
            // pass.
            break;
        }
        // No purchase qualified, so nothing else will wake the waiting thread.
        if (!this.setupListener.thread.purchaseFound) {
            synchronized (this.setupListener.thread.orderLock) {
                this.setupListener.thread.orderLock[0] = 0;
                this.setupListener.thread.orderLock.notify();
            }
        }
    }
}
