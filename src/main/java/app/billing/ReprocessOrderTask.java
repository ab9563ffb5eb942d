/*
 * Reports a consumed purchase to the payment server and updates the stored orders from the reply.
 * It always finishes by clearing the orderLock flag and notifying AbnormalOrderThread. On
 * acceptance it removes the product's local records and may show a success message. On rejection
 * or no reply it saves purchaseInfo as the server-failure record, which AbnormalOrderThread
 * resends on its next pass before any new billing query.
 */
package app.billing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.util.DeviceInfo;

import com.lornevan.projector_source.R;

import org.json.JSONObject;

public class ReprocessOrderTask implements Runnable {
    public final OrderConsumeListener listener;

    public ReprocessOrderTask(final OrderConsumeListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            // Status and message are set to 0 and "success" before posting, so the request body
            // reports a successful consume.
            this.listener.purchaseInfo.abnormalOrderStatus = 0;
            this.listener.purchaseInfo.abnormalOrderMessage = "success";
            // Same endpoint choice as AbnormalOrderThread: env 1 goes to the test server, anything
            // else to production.
            final String response = DeviceInfo.post((this.listener.purchaseInfo.env == 1) ? "https://pay-test.example/google.googleUnitl/payStatus" : "https://pay.example/google.googleUnitl/payStatus", this.listener.purchaseInfo.toString(), 30000);
            if (response != null) {
                Log.i("ThreadHandleAbnormalOrder", "server response: " + response);
                final JSONObject json = new JSONObject(response);
                // 0 and -49 are both treated as settled, so the product's order record and failure
                // record are removed; only 0 goes on to show a message, so -49 clears silently.
                if (json.getInt("status") == 0 || json.getInt("status") == -49) {
                    this.listener.queryListener.setupListener.thread.app.removeOrder(this.listener.purchaseInfo.productId);
                    // The removed failure record, if any, is parsed as JSON; of its fields only
                    // google_product_title is kept, for the message text.
                    final String recordedOrder = this.listener.queryListener.setupListener.thread.app.removeFailureOrder(this.listener.purchaseInfo.productId);
                    String title = null;
                    if (recordedOrder != null) {
                        Log.i("ThreadHandleAbnormalOrder", "recode order: " + recordedOrder);
                        final JSONObject recordedJson = new JSONObject(recordedOrder);
                        if (recordedJson.has("uid")) {
                            recordedJson.getLong("uid");
                        }
                        if (recordedJson.has("product_id")) {
                            recordedJson.getString("product_id");
                        }
                        if (recordedJson.has("order_id")) {
                            recordedJson.getString("order_id");
                        }
                        if (recordedJson.has("sert_key")) {
                            recordedJson.getString("sert_key");
                        }
                        if (recordedJson.has("time")) {
                            recordedJson.getString("time");
                        }
                        if (recordedJson.has("env")) {
                            recordedJson.getInt("env");
                        }
                        if (recordedJson.has("purchase_state")) {
                            recordedJson.getInt("purchase_state");
                        }
                        if (recordedJson.has("google_purchase_state")) {
                            recordedJson.getInt("google_purchase_state");
                        }
                        if (recordedJson.has("google_purchase_message")) {
                            recordedJson.getString("google_purchase_message");
                        }
                        if (recordedJson.has("google_order_id")) {
                            recordedJson.getString("google_order_id");
                        }
                        if (recordedJson.has("google_product_id")) {
                            recordedJson.getString("google_product_id");
                        }
                        if (recordedJson.has("google_purchase_time")) {
                            recordedJson.getLong("google_purchase_time");
                        }
                        if (recordedJson.has("google_purchase_token")) {
                            recordedJson.getString("google_purchase_token");
                        }
                        if (recordedJson.has("abnormal_order_status")) {
                            recordedJson.getInt("abnormal_order_status");
                        }
                        if (recordedJson.has("abnormal_order_message")) {
                            recordedJson.getString("abnormal_order_message");
                        }
                        if (recordedJson.has("abnormal_order_type")) {
                            recordedJson.getInt("abnormal_order_type");
                        }
                        if (recordedJson.has("google_product_name")) {
                            recordedJson.getString("google_product_name");
                        }
                        if (recordedJson.has("google_product_price")) {
                            recordedJson.getString("google_product_price");
                        }
                        if (recordedJson.has("google_product_title")) {
                            title = recordedJson.getString("google_product_title");
                        }
                        if (recordedJson.has("google_product_description")) {
                            recordedJson.getString("google_product_description");
                        }
                    }
                    // Falls back to the title on purchaseInfo when there was no record, the record
                    // lacks the key, or it holds an empty title.
                    if (title == null || title.equals("")) {
                        title = this.listener.purchaseInfo.googleProductTitle;
                    }
                    if (json.getInt("status") == 0) {
                        final AbnormalOrderThread thread = this.listener.queryListener.setupListener.thread;
                        final String message = thread.app.getString(R.string.add_vip_success, title);
                        new Handler(Looper.getMainLooper()).postDelayed(new ShowToastTask(thread, message), 100L);
                    }
                }
                else {
                    // Any other status is stored as a type 2 failure with the server's status and
                    // message. For example, a reply of status 5 with message "x" is saved with
                    // status 5 and message "x" under KEY_SERVER_FAILURE_ORDER. If the reply has no
                    // message field, getString throws, the catch logs it and nothing is saved.
                    this.listener.purchaseInfo.abnormalOrderType = 2;
                    this.listener.purchaseInfo.abnormalOrderStatus = json.getInt("status");
                    this.listener.purchaseInfo.abnormalOrderMessage = json.getString("message");
                    this.listener.queryListener.setupListener.thread.app.recordFailureOrder("KEY_SERVER_FAILURE_ORDER", this.listener.purchaseInfo);
                    Log.e("ThreadHandleAbnormalOrder", "Failed to enter order: " + json.getInt("status") + ", message " + json.getString("message"));
                }
            }
            else {
                // A null response is stored the same way, with status -1001 and an empty message,
                // so the next pass retries it.
                this.listener.purchaseInfo.abnormalOrderType = 2;
                this.listener.purchaseInfo.abnormalOrderStatus = -1001;
                this.listener.purchaseInfo.abnormalOrderMessage = "";
                this.listener.queryListener.setupListener.thread.app.recordFailureOrder("KEY_SERVER_FAILURE_ORDER", this.listener.purchaseInfo);
                Log.e("ThreadHandleAbnormalOrder", "Failed to enter order.");
            }
        }
        catch (Exception e) {
            // Parse errors and other exceptions are only logged; if the throw comes before
            // recordFailureOrder, this purchase leaves no failure record.
            Log.e("ThreadHandleAbnormalOrder", "feedback:", e);
        }
        // Placed outside the try so the waiting thread is woken on every path, including
        // exceptions; without it the pass would sit out the full 45 s wait.
        synchronized (this.listener.queryListener.setupListener.thread.orderLock) {
            this.listener.queryListener.setupListener.thread.orderLock[0] = 0;
            this.listener.queryListener.setupListener.thread.orderLock.notify();
        }
    }
}
