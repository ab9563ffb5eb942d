package app.billing;

import android.util.Log;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.List;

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
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        // The builders check their input, so a null id or type throws
        // IllegalArgumentException inside run(), before any query is sent.
        // Add to the products list.
        products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId).setProductType(productType).build());

        // Query for product details.
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products).build();
        ProductDetailsResponseListener responseListener = new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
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
                        for(ProductDetails details: productDetailsList) {
                            Log.i(tag, details.toString());
                            BillingFlowParams.ProductDetailsParams.Builder parmbuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
                            parmbuilder.setProductDetails(details);
                            // When details.a() is null, the offer token stays unset and build() below
                            // throws NullPointerException in the callback. Neither this entry nor any
                            // later one is launched.
                            if(details.a() != null) {
                                parmbuilder.setOfferToken(details.a().b);
                            }
                            List<BillingFlowParams.ProductDetailsParams> builders = new ArrayList<>();
                            builders.add(parmbuilder.build());
                            // Each entry gets its own launcher with a one-item list, so several
                            // entries mean several launches.
                            manager.executeServiceRequest(new PurchaseLauncher(manager, builders));
                        }
                    }
                };
        // A client that is not connected reports the failure with an empty list.
        manager.billingClient.queryProductDetailsAsync(queryProductDetailsParams, responseListener);
    }
}
