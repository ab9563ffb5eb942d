/*
 * Queries the billing client for purchases of one product type and hands a filtered list to the
 * manager's listener through onPurchaseRestore. On success the listener gets that list, which may
 * be empty, or null when the client returned no purchases. On failure the listener is cast to
 * ActivityBill.BillingCallback, a step record goes to StepSenderThread and the activity shows an
 * error.
 */
package app.billing;

import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import com.android.billingclient.api.Purchase;
import com.lornevan.projector_source.R;
import com.lornevan.source.googlebill.ui.ActivityBill;

import app.billing.data.ApiCallInfo;
import app.billing.data.PurchaseInfo;

import java.util.ArrayList;
import java.util.List;

public class QueryPurchasedRunnable implements Runnable {
    public final BillingManager manager;
    public final String productType;
    public QueryPurchasedRunnable(BillingManager manager, String productType) {
        this.manager = manager;
        this.productType = productType;
    }

    @Override
    public void run() {
        QueryPurchasesParams.Builder params = new QueryPurchasesParams.Builder();
        params.a = productType;
        manager.billingClient.queryPurchasesAsync(params.a(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesResult) {
                        // A null billingResult or a nonzero billingResult.a goes to the failure
                        // branch.
                        if (billingResult != null && billingResult.a == 0) {
                            if(purchasesResult != null && !purchasesResult.isEmpty()) {
                                List<Purchase> unacknowledgedList = new ArrayList<>();
                                for (Purchase p : purchasesResult) {
                                    // Only purchases with p.c() equal to 1 and p.f() false are
                                    // kept; of three purchases where one fails either check, the
                                    // listener gets two.
                                    if(p.c() == 1 && !p.f()) {
                                        unacknowledgedList.add(p);
                                    }
                                }
                                manager.listener.onPurchaseRestore(unacknowledgedList);
                            } else {
                                // null, not an empty list, means the query returned no purchases;
                                // an empty list means purchases existed but none passed the
                                // filter.
                                manager.listener.onPurchaseRestore(null);
                            }
                        } else {
                            // result feeds the log, the step record and the error text:
                            // "purchasesResult is null!" when no list came back, otherwise the
                            // code, e.g. "responseCode 6".
                            String result = null;
                            if(purchasesResult == null) {
                                result = "purchasesResult is null!";
                            } else {
                                result = "responseCode " + billingResult.a;
                            }
                            String tag = "BillingManager";
                            Log.e(tag, "query purchases productType(" + productType + "): " + result);
                            ActivityBill.BillingCallback callback = (ActivityBill.BillingCallback) manager.listener;
                            Log.e("ActivityBill", "onPurchasesQueryUnAcknowledgedFailure: " + result);
                            ActivityBill bill = callback.getActivity();
                            try {
                                PurchaseInfo order = bill.order;
                                // order.env of 1 selects the test pay-status URL and any other
                                // value the production one; errors while building or queuing the
                                // record are only logged, so the error is still shown.
                                StepSenderThread.enqueue(new ApiCallInfo(order.uid, order.orderId, -7,
                                        "onPurchasesQueryUnAcknowledgedFailure: " + result, 20,
                                        bill.getString(R.string.step_20)),
                                        bill.order.env == 1
                                        ? "https://pay-test.example/google.googleUnitl/payStatus"
                                        : "https://pay.example/google.googleUnitl/payStatus");
                            } catch (Exception e) {
                                Log.e("ActivityBill", "add step:", e);
                            }
                            bill.showError(bill.getString(R.string.query_unAcknowledged_purchase_failed,
                                    result == null ? "" : result));
                        }
                    }
                });
    }
}
