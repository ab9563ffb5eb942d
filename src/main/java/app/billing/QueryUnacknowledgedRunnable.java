/*
 * Queries purchases of one product type and passes those with p.f() false to the manager
 * listener's onPurchaseSuccess, or null when there is nothing to pass.
 */
package app.billing;

import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

public class QueryUnacknowledgedRunnable implements Runnable {

    public final BillingManager manager;
    public final String productType;
    public QueryUnacknowledgedRunnable(BillingManager manager, String productType) {
        this.manager = manager;
        this.productType = productType;
    }

    @Override
    public void run() {
        QueryPurchasesParams.Builder params = new QueryPurchasesParams.Builder();
        params.a = productType;
        manager.billingClient.queryPurchasesAsync(params.a()
                    , new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesResult) {
                            // Every outcome ends in one onPurchaseSuccess call: a non-empty result
                            // returns after passing its filtered list, and every other path falls
                            // through to the null call at the end.
                            if(billingResult != null && billingResult.a == 0) {
                                if(purchasesResult != null && !purchasesResult.isEmpty()) {
                                    List<Purchase> unacknowledgedList = new ArrayList<>();
                                    for(Purchase p: purchasesResult) {
                                        // Unlike the restore query, p.c() is not checked; from two
                                        // purchases with p.f() false and one with true, the
                                        // listener gets the two. If all are filtered out it gets
                                        // an empty list.
                                        if(!p.f()) {
                                            unacknowledgedList.add(p);
                                        }
                                    }
                                    manager.listener.onPurchaseSuccess(unacknowledgedList);
                                    return;
                                }
                            }else {
                                // A failed query is only logged; the listener cannot tell it from
                                // an empty result, as both end in onPurchaseSuccess(null).
                                Log.e("BillingManager", "query abnormal order: " + ((billingResult == null) ? "billingResult is null!" : "responseCode " + billingResult.a));
                            }
                            manager.listener.onPurchaseSuccess(null);
                        }
                    });
    }
}
