/*
 * Posts a purchase record to the pay-status server on a daemon thread and applies the server's
 * answer to the ActivityBill given as callback. run makes up to two POST attempts, queues step 28
 * with the raw response, and rebuilds a PurchaseInfo from the posted text. On status 0 or -49 it
 * clears the stored orders for that product. Any other status, unparsable JSON or a missing
 * response is recorded under KEY_SERVER_FAILURE_ORDER.
 */
package app.billing;

import android.util.Log;

import app.billing.data.ApiCallInfo;
import app.billing.data.PurchaseInfo;
import app.billing.listener.BillingListener;
import app.util.DeviceInfo;

import com.lornevan.projector_source.R;
import com.lornevan.source.googlebill.ui.ActivityBill;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Create a new thread for connecting server.
 */
public class ConnectServerThread extends Thread {
    private static final String TAG_TCS = "ThreadConnectServer";

    /**
     * Static lock shared by every instance; isConnectLocked reports whether any thread currently
     * holds it.
     */
    public static ReentrantLock connectLock = new ReentrantLock();
    public String url;
    public String postData;
    public BillingListener callback;

    public ConnectServerThread(String url, String postData) {
        this.url = url;
        this.postData = postData;
        // setDaemon throws if called after start(), so it runs here, before any caller can start
        // the thread.
        setDaemon(true);
    }

    public static boolean isConnectLocked() {
        return connectLock.isLocked();
    }

    @Override
    public void run() {
        Log.i(TAG_TCS, "parameter: " + postData);
        String response = null;
        // At most two attempts, with i = 2 and then i = 1. A success breaks out at once. Any other
        // exception is logged and retried once, but InterruptedException stops the loop with a
        // null response. After two failures response stays null.
        for (int i = 2; i > 0; i--) {
            try {
                response = DeviceInfo.httpsPost(url, postData, 30000);
                break;
            } catch (Exception e) {
                Log.e(TAG_TCS, "httpsPost:", e);
                if (e instanceof InterruptedException) {
                    response = null;
                    break;
                }
            }
        }

        if (callback != null) {
            // new PurchaseInfo(data) below parses this posted text back, which relies on postData
            // being a PurchaseInfo's toString(), as BillingManager supplies it.
            String data = postData;
            ActivityBill bill = (ActivityBill) callback;
            try {
                try {
                    StepSenderThread.enqueue(new ApiCallInfo(bill.order.uid, bill.order.orderId, 2,
                                    "addOrderResult(" + data + "): " + response, 28, bill.getString(R.string.step_28)),
                            bill.order.env == 1 ? BillingManager.TEST_PAY_STATUS_URL : BillingManager.PAY_STATUS_URL);
                } catch (Exception e) {
                    Log.e("ActivityBill", "add step:", e);
                }
                PurchaseInfo info = new PurchaseInfo(data);
                String error = null;
                if (response != null) {
                    JSONObject object = null;
                    try {
                        object = new JSONObject(response);
                    } catch (JSONException e) {
                        bill.app.recordFailureOrder("KEY_SERVER_FAILURE_ORDER", info);
                        Log.e("ActivityBill", "addOrderResult-JSONObject:", e);
                        error = "addOrderResult-JSONObject: " + e.getMessage();
                    }
                    if (object != null) {
                        // getInt and getString throw JSONException when a field is missing or has
                        // the wrong type. The outer catch then shows the message, and no failure
                        // order is recorded.
                        if (object.getInt("status") == 0) {
                            bill.app.removeOrder(info.productId);
                            bill.app.removeFailureOrder(info.productId);
                            bill.app.removeFailureOrder("KEY_SERVER_FAILURE_ORDER");
                            bill.setFinishOnTouchOutside(true);
                            bill.showLoading(info.googleProductTitle + " " + bill.getString(R.string.purchase_successful));
                        } else if (object.getInt("status") != -49) {
                            info.abnormalOrderType = 2;
                            info.abnormalOrderStatus = object.getInt("status");
                            info.abnormalOrderMessage = object.getString("message");
                            bill.app.recordFailureOrder("KEY_SERVER_FAILURE_ORDER", info);
                            error = bill.getString(R.string.Failed_to_enter_database_2,
                                    Integer.valueOf(object.getInt("status")), info.googleOrderId);
                        } else {
                            // The server already has this order
                            bill.app.removeOrder(info.productId);
                            bill.app.removeFailureOrder(info.productId);
                            bill.app.removeFailureOrder("KEY_SERVER_FAILURE_ORDER");
                            bill.showLoading("duplicate data: " + info.googleOrderId);
                        }
                    }
                } else {
                    // -1001 marks that no response arrived, either because both attempts failed or
                    // because the wait was interrupted.
                    info.abnormalOrderType = 2;
                    info.abnormalOrderStatus = -1001;
                    info.abnormalOrderMessage = "";
                    bill.app.recordFailureOrder("KEY_SERVER_FAILURE_ORDER", info);
                    error = bill.getString(R.string.Failed_to_enter_database);
                }
                if (error != null) {
                    bill.showError(error);
                }
            } catch (Exception e) {
                Log.e("ActivityBill", "addOrderResult:", e);
                bill.showError("addOrderResult: " + e.getMessage());
            }
        }
        Log.i(TAG_TCS, "exit");
    }
}
