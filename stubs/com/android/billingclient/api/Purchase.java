// Stand-in for Google Play Billing's Purchase (the library is not served): a purchase read from its
// JSON (field a). The app reads it through a() order id, b() products, c() purchase state,
// d() purchase time, e() purchase token and f() acknowledged.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public final String a;
    final String type;
    private final JSONObject json;

    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    Purchase(String originalJson, String type) throws JSONException {
        this.a = originalJson;
        this.type = type;
        this.json = new JSONObject(originalJson);
    }

    public String a() {
        return json.optString("orderId");
    }

    public List<String> b() {
        List<String> products = new ArrayList<>();
        products.add(json.optString("productId"));
        return products;
    }

    public int c() {
        return json.optInt("purchaseState");
    }

    public long d() {
        return json.optLong("purchaseTime");
    }

    public String e() {
        return json.optString("purchaseToken");
    }

    public boolean f() {
        return json.optBoolean("acknowledged");
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + a;
    }
}
