// Stand-in for Google Play Billing's QueryPurchasesParams (the library is not served). The app
// fills the Builder's field a with the product type and builds with a().
package com.android.billingclient.api;

public class QueryPurchasesParams {
    final String productType;

    QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public static class Builder {
        public String a;

        public QueryPurchasesParams a() {
            if (a == null) {
                throw new IllegalArgumentException("Product type must be set");
            }
            return new QueryPurchasesParams(a);
        }
    }
}
