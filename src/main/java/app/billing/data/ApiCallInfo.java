/*
 * Holds the details of one billing API call for a user and order, and renders them as a JSON
 * string. The constructor sets the fields once, and toString builds fresh JSON from their current
 * values on each call.
 */
package app.billing.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiCallInfo {
    public String apiInfo;
    public String googlePurchaseMessage;
    public int googlePurchaseState;
    public String orderId;
    /**
     * Not a constructor argument, so every instance reports "google" as product_id unless a caller
     * reassigns the field.
     */
    public String productId = "google";
    public int step;
    public long uid;

    public ApiCallInfo(long uid, String orderId, int googlePurchaseState, String apiInfo, int step, String googlePurchaseMessage) {
        this.uid = uid;
        this.orderId = orderId;
        this.googlePurchaseState = googlePurchaseState;
        this.apiInfo = apiInfo;
        this.step = step;
        this.googlePurchaseMessage = googlePurchaseMessage;
    }

    @Override
    public String toString() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uid", uid);
            jsonObject.put("product_id", productId);
            jsonObject.put("order_id", orderId);
            jsonObject.put("google_purchase_state", googlePurchaseState);
            jsonObject.put("google_purchase_message", googlePurchaseMessage);
            jsonObject.put("step", step);
            jsonObject.put("apiInfo", apiInfo);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonObject.toString();
    }
}
