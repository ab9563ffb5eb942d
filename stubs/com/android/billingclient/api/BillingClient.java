// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing is not served):
// only the members this app calls. BillingClientImpl is the stand-in store behind it.
package com.android.billingclient.api;

import android.app.Activity;

public abstract class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public abstract boolean isReady();

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener);

    public abstract void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void consumeAsync(ConsumeParams params, ConsumeResponseListener listener);

    /** The library's short name of endConnection, as the app calls it. */
    public final void b() {
        endConnection();
    }

    /** The library's short name of startConnection, as the app calls it. */
    public final void e(BillingClientStateListener listener) {
        startConnection(listener);
    }
}
