// Stand-in for Google Play Billing's ProductDetails (the library is not served). The stand-in store
// knows no catalogue: a product is described by the id and type it was asked for. The app reads
// title (e), name (f), description (g) and the one-time offer (a()).
package com.android.billingclient.api;

public class ProductDetails {
    final String productId;
    final String productType;
    public final String e;
    public final String f;
    public final String g;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
        this.e = productId;
        this.f = productId;
        this.g = "";
        this.offer = "inapp".equals(productType) ? new OneTimePurchaseOfferDetails("", productId) : null;
    }

    /** The one-time purchase offer; null for subscriptions. */
    public OneTimePurchaseOfferDetails a() {
        return offer;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId=" + productId + ", type=" + productType + ", title=" + e + "}";
    }

    /** Field a is the formatted price, b the offer token. */
    public static class OneTimePurchaseOfferDetails {
        public final String a;
        public final String b;

        OneTimePurchaseOfferDetails(String formattedPrice, String offerToken) {
            this.a = formattedPrice;
            this.b = offerToken;
        }
    }
}
