package app.billing;

import android.util.Log;

import c.a.a.a.d0;
import c.a.a.a.e0;
import c.a.a.a.l;
import c.a.a.a.x;
import c.c.a.a.a.a.s;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Fetches details for one product and starts a PurchaseLauncher for each returned entry. Failures
 * reach manager.listener as onPurchaseError.
 */
public class QueryProductDetailsRunnable implements Runnable {
    public final BillingManager manager;
    public final String productId;
    public final String productType;

    public QueryProductDetailsRunnable(BillingManager manager, String productId, String productType) {
        this.manager = manager;
        this.productId = productId;
        this.productType = productType;
    }

    @Override
    public void run() {
        List<l.b_2> products = new ArrayList<>();
        l.b_2.a_2 product = new l.b_2.a_2();
        String id = product.a = productId;
        String type = product.b = productType;
        // The checks run after the assignments, so a null id or type throws
        // IllegalArgumentException inside run(), before any query is sent.
        if (id == null) {
            throw new IllegalArgumentException("Product id must be provided.");
        }
        if (type == null) {
            throw new IllegalArgumentException("Product type must be provided.");
        }
        // Add to the products list.
        products.add(new l.b_2(product));

        // Query for product details.
        l.a_2 paramsBuilder = new l.a_2();
        if (products.isEmpty()) {
            throw new IllegalArgumentException("Product list cannot be empty.");
        }
        // With a single non-null product these mixed-type checks always pass. They keep the rule
        // that one query holds one product type.
        boolean hasInApp = false;
        boolean hasSubs = false;
        for (l.b_2 p : products) {
            hasInApp |= p.b.equals("inapp");
            hasSubs |= p.b.equals("subs");
        }
        if (hasInApp && hasSubs) {
            throw new IllegalArgumentException("All products should be of the same product type.");
        }
        paramsBuilder.a = s.j(products);
        l queryProductDetailsParams = new l(paramsBuilder);
        c.a.a.a.i responseListener = new c.a.a.a.i() {
                    @Override
                    public void a(c.a.a.a.e_2 billingResult, List<c.a.a.a.h> productDetailsList) {
                        if(billingResult.a != 0) {
                            manager.listener.onPurchaseError(billingResult.a, billingResult.b);
                            return;
                        }
                        // A code of 0 with no entries is still reported as an error, carrying code
                        // 0 and its message.
                        if(productDetailsList.isEmpty()) {
                            manager.listener.onPurchaseError(billingResult.a, billingResult.b);
                            return;
                        }
                        String tag = "BillingManager";
                        Log.i(tag, "productDetailsList.size(): " + productDetailsList.size());
                        // Process the result.
                        for(c.a.a.a.h details: productDetailsList) {
                            Log.i(tag, details.toString());
                            c.a.a.a.d_2.a_2.a_3 parmbuilder = new c.a.a.a.d_2.a_2.a_3();
                            parmbuilder.a = details;
                            // When details.a() is null, b stays unset and the check below throws
                            // NullPointerException in the callback. Neither this entry nor any
                            // later one is launched.
                            if(details.a() != null) {
                                parmbuilder.b = details.a().b;
                            }
                            Objects.requireNonNull(parmbuilder.a,
                                    "ProductDetails is required for constructing ProductDetailsParams.");
                            Objects.requireNonNull(parmbuilder.b,
                                    "offerToken is required for constructing ProductDetailsParams.");
                            List<c.a.a.a.d_2.a_2> builders = new ArrayList<>();
                            builders.add(new c.a.a.a.d_2.a_2(parmbuilder));
                            // Each entry gets its own launcher with a one-item list, so several
                            // entries mean several launches.
                            manager.executeServiceRequest(new PurchaseLauncher(manager, builders));
                        }
                    }
                };
        c.a.a.a.b_2 client = (c.a.a.a.b_2) manager.billingClient;
        c.a.a.a.e_2 result;
        List<c.a.a.a.h> emptyList;
        // Not connected or product details unsupported: report the failure with an empty list.
        if (!client.c()) {
            result = x.h;
            emptyList = new ArrayList<>();
        } else if (!client.o) {
            c.c.a.a.a.a.i.f("BillingClient", "Querying product details is not supported.");
            result = x.m;
            emptyList = new ArrayList<>();
        } else {
            // A non-null result from j leaves reporting to the handed-off listener. On null, the
            // result of h() is reported at once.
            if (client.j(new d0(client, queryProductDetailsParams, responseListener), 30000L,
                    new e0(responseListener), client.f()) != null) {
                return;
            }
            result = client.h();
            emptyList = new ArrayList<>();
        }
        // The list is always empty here, so a code 0 result would still reach onPurchaseError
        // through the empty-list check.
        responseListener.a(result, emptyList);
    }
}
