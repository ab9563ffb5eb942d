// Stand-in for Google Play Billing's client (com.android.billingclient:billing is not served).
// It plays a Play Store account that never pays: the connection and queries work, products are
// described from the ids asked for, and every billing flow ends as USER_CANCELED with no purchase.
// Only a test (code in this package under src/test) may set paid, after which a billing flow buys
// the first product: it is then owned until consumed. Results are delivered on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClientImpl extends BillingClient {

    /** Set by tests only (package-private): the account pays for what it buys. */
    static boolean paid;
    /** Purchases bought and not yet consumed, shared by every client like a Play account. */
    static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<>());

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    public BillingClientImpl(boolean enablePendingPurchases, Context context, PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    private static BillingResult result(int code, String message) {
        BillingResult result = new BillingResult();
        result.a = code;
        result.b = message;
        return result;
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service is not connected");
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    @Override
    public void endConnection() {
        ready = false;
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> list = new ArrayList<>();
        BillingResult result = ready ? result(BillingResponseCode.OK, "") : disconnected();
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (ready && purchase.type.equals(params.productType)) {
                    list.add(purchase);
                }
            }
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(result, list));
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> list = new ArrayList<>();
        if (ready) {
            for (QueryProductDetailsParams.Product product : params.products) {
                list.add(new ProductDetails(product.productId, product.productType));
            }
        }
        BillingResult result = ready ? result(BillingResponseCode.OK, "") : disconnected();
        main.post(() -> responseListener.onProductDetailsResponse(result, list));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            BillingResult result = disconnected();
            main.post(() -> listener.onPurchasesUpdated(result, null));
            return result;
        }
        ProductDetails details = params.productDetailsParams.get(0).a;
        main.post(() -> {
            if (!paid) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "unpaid"), null);
                return;
            }
            Purchase purchase;
            try {
                JSONObject json = new JSONObject();
                json.put("orderId", "GPA." + UUID.randomUUID());
                json.put("productId", details.productId);
                json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
                json.put("purchaseTime", System.currentTimeMillis());
                json.put("purchaseToken", UUID.randomUUID().toString());
                json.put("acknowledged", false);
                purchase = new Purchase(json.toString(), details.productType);
            } catch (JSONException e) {
                listener.onPurchasesUpdated(result(6, e.getMessage()), null);
                return;
            }
            owned.add(purchase);
            List<Purchase> list = new ArrayList<>();
            list.add(purchase);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), list);
        });
        return result(BillingResponseCode.OK, "");
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        BillingResult result = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user");
        if (!ready) {
            result = disconnected();
        } else {
            synchronized (owned) {
                for (Purchase purchase : owned) {
                    if (purchase.e().equals(params.a)) {
                        owned.remove(purchase);
                        result = result(BillingResponseCode.OK, "");
                        break;
                    }
                }
            }
        }
        BillingResult consumed = result;
        main.post(() -> consumeListener.onConsumeResponse(consumed, params.a));
    }
}
