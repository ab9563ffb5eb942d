// Stand-in for Google Play Billing's ConsumeParams (the library is not served). Field a is the
// purchase token.
package com.android.billingclient.api;

public class ConsumeParams {
    public String a;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            if (purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            ConsumeParams params = new ConsumeParams();
            params.a = purchaseToken;
            return params;
        }
    }
}
