/*
 * Carries one purchase record: the app's own order data plus the store's order, product, token and
 * abnormal-order details. An instance is built either from arguments or by parsing a JSON string.
 * toString writes the same snake_case keys back out, so its output parsed again by the String
 * constructor restores every field whose value is not null. Both purchase-state fields start at
 * -1, so a record whose source omitted them keeps -1 rather than 0.
 */
package app.billing.data;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseInfo
{
    public String abnormalOrderMessage;
    public int abnormalOrderStatus;
    public int abnormalOrderType;
    public int env;
    public int googlePurchaseState;
    public String googlePurchaseMessage;
    public String googleOrderId;
    public String googleProductId;
    public long googlePurchaseTime;
    public String googleProductName;
    public String googleProductPrice;
    public String googleProductTitle;
    public String googleProductDescription;
    public String googlePurchaseToken;
    public String orderId;
    public String productId;
    public String time;
    public long uid;
    public int purchaseState;
    public String sertKey;

    /**
     * Leaves strings null and the other numbers 0, but sets both state fields to -1 so they can be
     * told apart from a real state of 0.
     */
    public PurchaseInfo() {
        this.purchaseState = -1;
        this.googlePurchaseState = -1;
    }

    /**
     * Sets every field except the three abnormal-order fields. Those stay at 0 and null, so
     * toString reports them as 0 and leaves out the message.
     */
    public PurchaseInfo(long uid, String productId, final String orderId, final String sertKey, String time, int googlePurchaseState, String googlePurchaseMessage, String googleOrderId, final String googleProductId, final long googlePurchaseTime, final String googlePurchaseToken, final int env, final String googleProductName, final String googleProductPrice, final int purchaseState, final String googleProductTitle, final String googleProductDescription) {
        this.purchaseState = -1;
        this.googlePurchaseState = -1;
        this.uid = uid;
        this.productId = productId;
        this.orderId = orderId;
        this.sertKey = sertKey;
        this.time = time;
        this.env = env;
        this.googlePurchaseState = googlePurchaseState;
        this.googlePurchaseMessage = googlePurchaseMessage;
        this.googleOrderId = googleOrderId;
        this.googleProductId = googleProductId;
        this.googlePurchaseTime = googlePurchaseTime;
        this.googlePurchaseToken = googlePurchaseToken;
        this.googleProductName = googleProductName;
        this.googleProductPrice = googleProductPrice;
        this.purchaseState = purchaseState;
        this.googleProductTitle = googleProductTitle;
        this.googleProductDescription = googleProductDescription;
    }

    /**
     * Parses the text of a JSON object; a null string gives the same values as the no-argument
     * constructor. Malformed text, or a present key whose value cannot be read as the expected
     * type, throws JSONException out of the constructor, so no half-filled object is returned.
     */
    public PurchaseInfo(String s) throws JSONException {
        this.purchaseState = -1;
        this.googlePurchaseState = -1;
        if (s != null) {
            final JSONObject jsonObject = new JSONObject(s);
            // Each key is optional and an absent key leaves its field at the default. For example,
            // {"uid":7,"purchase_state":1} gives uid 7, purchaseState 1, googlePurchaseState -1
            // and null for every string.
            if (jsonObject.has("uid")) {
                this.uid = jsonObject.getLong("uid");
            }
            if (jsonObject.has("product_id")) {
                this.productId = jsonObject.getString("product_id");
            }
            if (jsonObject.has("order_id")) {
                this.orderId = jsonObject.getString("order_id");
            }
            if (jsonObject.has("sert_key")) {
                this.sertKey = jsonObject.getString("sert_key");
            }
            // time is kept as a string here, while google_purchase_time below is read as a long.
            if (jsonObject.has("time")) {
                this.time = jsonObject.getString("time");
            }
            if (jsonObject.has("env")) {
                this.env = jsonObject.getInt("env");
            }
            if (jsonObject.has("purchase_state")) {
                this.purchaseState = jsonObject.getInt("purchase_state");
            }
            if (jsonObject.has("google_purchase_state")) {
                this.googlePurchaseState = jsonObject.getInt("google_purchase_state");
            }
            if (jsonObject.has("google_purchase_message")) {
                this.googlePurchaseMessage = jsonObject.getString("google_purchase_message");
            }
            if (jsonObject.has("google_order_id")) {
                this.googleOrderId = jsonObject.getString("google_order_id");
            }
            if (jsonObject.has("google_product_id")) {
                this.googleProductId = jsonObject.getString("google_product_id");
            }
            if (jsonObject.has("google_purchase_time")) {
                this.googlePurchaseTime = jsonObject.getLong("google_purchase_time");
            }
            if (jsonObject.has("google_purchase_token")) {
                this.googlePurchaseToken = jsonObject.getString("google_purchase_token");
            }
            if (jsonObject.has("abnormal_order_status")) {
                this.abnormalOrderStatus = jsonObject.getInt("abnormal_order_status");
            }
            if (jsonObject.has("abnormal_order_message")) {
                this.abnormalOrderMessage = jsonObject.getString("abnormal_order_message");
            }
            if (jsonObject.has("abnormal_order_type")) {
                this.abnormalOrderType = jsonObject.getInt("abnormal_order_type");
            }
            if (jsonObject.has("google_product_name")) {
                this.googleProductName = jsonObject.getString("google_product_name");
            }
            if (jsonObject.has("google_product_price")) {
                this.googleProductPrice = jsonObject.getString("google_product_price");
            }
            if (jsonObject.has("google_product_title")) {
                this.googleProductTitle = jsonObject.getString("google_product_title");
            }
            if (jsonObject.has("google_product_description")) {
                this.googleProductDescription = jsonObject.getString("google_product_description");
            }
        }
    }

    @Override
    public String toString() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uid", this.uid);
            jsonObject.put("product_id", this.productId);
            jsonObject.put("order_id", this.orderId);
            jsonObject.put("sert_key", this.sertKey);
            jsonObject.put("time", this.time);
            jsonObject.put("env", this.env);
            jsonObject.put("purchase_state", this.purchaseState);
            jsonObject.put("google_purchase_state", this.googlePurchaseState);
            jsonObject.put("google_purchase_message", this.googlePurchaseMessage);
            jsonObject.put("google_order_id", this.googleOrderId);
            jsonObject.put("google_product_id", this.googleProductId);
            jsonObject.put("google_purchase_time", this.googlePurchaseTime);
            jsonObject.put("google_purchase_token", this.googlePurchaseToken);
            jsonObject.put("abnormal_order_type", this.abnormalOrderType);
            jsonObject.put("abnormal_order_status", this.abnormalOrderStatus);
            jsonObject.put("abnormal_order_message", this.abnormalOrderMessage);
            jsonObject.put("google_product_title", this.googleProductTitle);
            jsonObject.put("google_product_name", this.googleProductName);
            jsonObject.put("google_product_price", this.googleProductPrice);
            jsonObject.put("google_product_description", this.googleProductDescription);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonObject.toString();
    }
}
