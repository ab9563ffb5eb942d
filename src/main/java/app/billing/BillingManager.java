/*
 * Receives purchase results from the billing client and carries each purchase through consume and
 * server recording, reporting each stage to the hosting ActivityBill. onPurchasesUpdated turns a
 * purchased item into a PurchaseInfo held in the activity's pendingOrders and calls consumeAsync.
 * The consume callback then starts a ConnectServerThread, whose result returns to the activity as
 * its callback. Other outcomes are stored as failure orders through bill.app and shown as errors.
 * Service requests run only when billingClient is set and connected is true. Each step is also
 * queued on StepSenderThread, using the test URL when env is 1 and the live one otherwise.
 */
package app.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import app.billing.data.ApiCallInfo;
import app.billing.data.PurchaseInfo;
import app.billing.listener.PurchaseCallback;

import com.android.billingclient.api.Purchase;
import com.lornevan.projector_source.R;
import com.lornevan.source.googlebill.ui.ActivityBill;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own PurchasesUpdatedListener and casts activity to ActivityBill in every callback
 * and error path, so the activity passed in must be an ActivityBill or those paths throw
 * ClassCastException.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    /**
     * Every step report and server post picks between these two by env: 1 selects the test URL,
     * and any other value selects the live one.
     */
    static final String TEST_PAY_STATUS_URL = "https://pay-test.example/google.googleUnitl/payStatus";
    static final String PAY_STATUS_URL = "https://pay.example/google.googleUnitl/payStatus";

    /**
     * Billing client
     */
    public BillingClient billingClient;
    /**
     * Activity context
     */
    public Activity activity;
    /**
     * Listener to the updated purchase event
     */
    public PurchaseCallback listener;
    /**
     * True if billing service is connected now.
     */
    public boolean connected;

    /**
     * Only stores the activity and listener. billingClient stays null and connected stays false
     * until they are assigned, so requests made before then take the error path of
     * executeServiceRequest.
     */
    public BillingManager(Activity activity, PurchaseCallback listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Calls are serialized on this manager. The client is ended and dropped only when it reports
     * ready. connected is cleared in either case, so later executeServiceRequest calls fail even
     * if a non-ready client object remains.
     */
    public synchronized void destroy() {
        if (billingClient != null && billingClient.isReady()) {
            Log.i(TAG, "destroying the manager.");
            billingClient.endConnection();
            billingClient = null;
        }
        connected = false;
    }

    /**
     * Runs the request on a fresh thread, so the runnable and any exception it throws stay off the
     * caller's thread. When the client is null or not connected, the request is dropped. The error
     * text names the failed check, with a null client reported ahead of a disconnect; it is shown
     * on the activity and queued as step 27.
     */
    public final void executeServiceRequest(Runnable runnable) {
        if (billingClient != null && connected) {
            new Thread(runnable).start();
        } else {
            Log.e(TAG, "executeServiceRequest: mBillingClient " + billingClient + ", isServiceConnected() " + connected);
            String error = billingClient == null ? "mBillingClient is null!" : "Google Play Server is not Connected!";
            ActivityBill bill = (ActivityBill) activity;
            Log.i("ActivityBill", "onProcessError: " + error);
            bill.showError("onProcessError: " + error);
            // A failure to queue the step is only logged, so it never interrupts the error path;
            // the same guard wraps every enqueue in this file.
            try {
                StepSenderThread.enqueue(new ApiCallInfo(bill.order.uid, bill.order.orderId, 1,
                                "onProcessError: " + error, 27, bill.getString(R.string.step_27)),
                        bill.order.env == 1 ? TEST_PAY_STATUS_URL : PAY_STATUS_URL);
            } catch (Exception e) {
                Log.e("ActivityBill", "add step:", e);
            }
        }
    }

    /**
     * Consume the existing purchase with its purchase token.
     * This will be called when a purchase is completed.
     */
    public void consumeAsync(final String purchaseToken) {
        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = (billingResult, purchaseToken1) -> {
            ActivityBill bill = (ActivityBill) activity;
            Log.i("ActivityBill", "onConsumeResponse: ResponseCode " + billingResult.getResponseCode() + ", purchaseToken " + purchaseToken1);
            // Find the pending order that belongs to the consumed token
            PurchaseInfo info = null;
            // Linear scan over the values of pendingOrders, matching googlePurchaseToken against
            // the token the billing client returned. The first match wins; with no match, info
            // stays null and the token is reported as unknown.
            Iterator<Map.Entry<String, PurchaseInfo>> iterator = bill.pendingOrders.entrySet().iterator();
            while (iterator.hasNext()) {
                PurchaseInfo candidate = iterator.next().getValue();
                if (candidate.googlePurchaseToken.equals(purchaseToken1)) {
                    info = candidate;
                    break;
                }
            }
            if (info != null) {
                // Only OK continues to the server. Every other response code skips this block and
                // reaches the failure handling after it.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    bill.showLoading(bill.getString(R.string.enter_database));
                    // The status change and the server post happen under ActivityBill.LOCK.
                    // The server thread only starts here; its result reaches bill through the
                    // callback later.
                    synchronized (ActivityBill.LOCK) {
                        // Status 0 and message "success" are written into the PurchaseInfo before
                        // its toString() becomes the post body, so the server receives these
                        // values.
                        info.abnormalOrderStatus = 0;
                        info.abnormalOrderMessage = "success";
                        // Stores the updated info under googleOrderId, the same key the failure
                        // path below removes by.
                        bill.pendingOrders.put(info.googleOrderId, info);
                        ConnectServerThread thread = new ConnectServerThread(
                                info.env == 1 ? TEST_PAY_STATUS_URL : PAY_STATUS_URL, info.toString());
                        // callback must be set before start(), because the thread reads it only
                        // after its HTTP attempts and casts it back to ActivityBill.
                        thread.callback = bill;
                        thread.start();
                        try {
                            // Step 24 is queued right after start(), so it records that the post
                            // began, not its outcome.
                            StepSenderThread.enqueue(new ApiCallInfo(info.uid, info.orderId, 1, "onConsumeResponse OK", 24,
                                            bill.getString(R.string.step_24)),
                                    bill.order.env == 1 ? TEST_PAY_STATUS_URL : PAY_STATUS_URL);
                        } catch (Exception e) {
                            Log.e("ActivityBill", "add step:", e);
                        }
                        // Returning keeps the order in pendingOrders and skips the failure
                        // handling below.
                        return;
                    }
                }
                // Any non-OK consume result reaches this point. The order moves from
                // pendingOrders into the failure orders under its productId, abnormalOrderType 1 marking
                // a consume failure.
                PurchaseInfo removed = bill.pendingOrders.remove(info.googleOrderId);
                // The stored failure order keeps the raw response code and debug message alongside
                // type 1.
                removed.abnormalOrderType = 1;
                removed.abnormalOrderStatus = billingResult.getResponseCode();
                removed.abnormalOrderMessage = billingResult.getDebugMessage();
                // Keyed by productId, the same key onPurchasesUpdated uses for purchases that are
                // not consumed.
                bill.app.recordFailureOrder(removed.productId, removed);
                bill.showError(bill.getString(R.string.consume_failure,
                        billingResult.getResponseCode() + ", message " + billingResult.getDebugMessage()));
                try {
                    StepSenderThread.enqueue(new ApiCallInfo(info.uid, info.orderId, 1,
                                    "onConsumeResponse: Code " + billingResult.getResponseCode() + ", token " + purchaseToken1
                                            + ", tmp " + info.toString(),
                                    25, bill.getString(R.string.step_25)),
                            bill.order.env == 1 ? TEST_PAY_STATUS_URL : PAY_STATUS_URL);
                } catch (Exception e) {
                    Log.e("ActivityBill", "add step:", e);
                }
            } else {
                // Code -11 with step 26 marks a token that matched no pending order. uid and
                // orderId come from bill.order because no info was found.
                bill.showError("Error purchase token: " + purchaseToken1);
                try {
                    StepSenderThread.enqueue(new ApiCallInfo(bill.order.uid, bill.order.orderId, -11,
                                    "Error purchase token: " + purchaseToken1, 26, bill.getString(R.string.step_26)),
                            bill.order.env == 1 ? TEST_PAY_STATUS_URL : PAY_STATUS_URL);
                } catch (Exception e) {
                    Log.e("ActivityBill", "add step:", e);
                }
            }
        };

        // Creating a runnable from the request to run it once the service is connected
        Runnable consumeRequest = () -> {
            // Runs on the thread started by executeServiceRequest. The null check throws there, so
            // the IllegalArgumentException ends that thread without reaching the caller of
            // consumeAsync, and no consume callback follows.
            Log.i(TAG, "consumeAsync purchaseToken: " + purchaseToken);
            // Consume the purchase async
            if (purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
            // The result arrives later in onConsumeListener with the token passed back as
            // purchaseToken1, which is how the pending order is found again.
            billingClient.consumeAsync(consumeParams, onConsumeListener);
        };

        // If the service is not connected, the consume is never sent and the order stays in
        // pendingOrders.
        executeServiceRequest(consumeRequest);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Three outcomes. OK with a non-null list processes each purchase. USER_CANCELED reports
        // step 17 with code -3. Anything else, including OK with a null list, reports step 19 with
        // code -6.
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            ActivityBill bill = (ActivityBill) activity;
            Log.i("ActivityBill", "onPurchasesUpdated() " + purchases.size());
            for (Purchase purchase : purchases) {
                Log.i("ActivityBill", "Purchase detail: " + purchase.toString());
                // Every purchase in one callback is built from the same bill.order, so all of
                // them share its user, order and product fields.
                PurchaseInfo info = new PurchaseInfo(bill.order.uid, bill.order.productId, bill.order.orderId,
                        bill.order.sertKey, bill.order.time, 1, "PURCHASED",
                        purchase.a(), purchase.b().get(0), purchase.d(), purchase.e(),
                        bill.order.env, bill.order.googleProductName, bill.order.googleProductPrice, purchase.c(),
                        bill.order.googleProductTitle, bill.order.googleProductDescription);
                int purchaseState = purchase.c();
                // state only feeds the step 22 text. Every branch overwrites this default except
                // state 0, which keeps it.
                String state = "onPurchasesUpdated: Purchase.PurchaseState.UNSPECIFIED_STATE";
                // Only state 1 goes on to consume. The other states are stored as failure orders, and
                // the screen is allowed to close by touching outside it.
                if (purchaseState == 0) {
                    bill.app.recordFailureOrder(info.productId, info);
                    bill.showLoading("onPurchasesUpdated: Purchase.PurchaseState.UNSPECIFIED_STATE");
                    bill.setFinishOnTouchOutside(true);
                } else if (purchaseState == 1) {
                    // The entry is keyed by purchase.a(), but the consume callback finds it by
                    // matching the token, not by key.
                    bill.pendingOrders.put(purchase.a(), info);
                    bill.showLoading(bill.getString(R.string.consume_async));
                    // Goes through bill.billingManager rather than this, so the consume runs on
                    // whichever manager the activity holds at that moment.
                    bill.billingManager.consumeAsync(purchase.e());
                    state = "PURCHASED";
                } else if (purchaseState == 2) {
                    bill.app.recordFailureOrder(info.productId, info);
                    bill.setFinishOnTouchOutside(true);
                    bill.showLoading(bill.getString(R.string.order_pending));
                    state = "PENDING";
                } else {
                    state = "onPurchasesUpdated: UNKNOWN_STATE " + purchase.c();
                    bill.app.recordFailureOrder(info.productId, info);
                    bill.showLoading("onPurchasesUpdated: UNKNOWN_STATE " + purchase.c());
                    bill.setFinishOnTouchOutside(true);
                }
                try {
                    // Step 22 is queued once per purchase, whatever its state, after the state
                    // branch has run.
                    StepSenderThread.enqueue(new ApiCallInfo(bill.order.uid, bill.order.orderId, 1,
                                    "onPurchasesUpdated: " + purchase.toString(), 22,
                                    bill.getString(R.string.step_22, state + ", " + purchase.a())),
                            bill.order.env == 1 ? TEST_PAY_STATUS_URL : PAY_STATUS_URL);
                } catch (Exception e) {
                    Log.e("ActivityBill", "add step:", e);
                }
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            ActivityBill bill = (ActivityBill) activity;
            Log.e("ActivityBill", "onPurchasesCancel()");
            bill.showError(bill.getString(R.string.purchase_cancel));
            try {
                StepSenderThread.enqueue(new ApiCallInfo(bill.order.uid, bill.order.orderId, -3,
                                "onPurchasesCancel()", 17, bill.getString(R.string.step_17)),
                        bill.order.env == 1 ? TEST_PAY_STATUS_URL : PAY_STATUS_URL);
            } catch (Exception e) {
                Log.e("ActivityBill", "add step:", e);
            }
        } else {
            ActivityBill bill = (ActivityBill) activity;
            Log.e("ActivityBill", "onPurchasesFailure: " + billingResult.getResponseCode() + ", message " + billingResult.getDebugMessage());
            try {
                StepSenderThread.enqueue(new ApiCallInfo(bill.order.uid, bill.order.orderId, -6,
                                "onPurchasesFailure: " + billingResult.getResponseCode() + ", message " + billingResult.getDebugMessage(),
                                19, bill.getString(R.string.step_19,
                                        "onPurchasesFailure: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage())),
                        bill.order.env == 1 ? TEST_PAY_STATUS_URL : PAY_STATUS_URL);
            } catch (Exception e) {
                Log.e("ActivityBill", "add step:", e);
            }
            int failureCode = billingResult.getResponseCode();
            // ITEM_ALREADY_OWNED is not shown as an error. Instead, owned "inapp" purchases are
            // queried through executeServiceRequest, which needs a connected client like any other
            // request.
            if (failureCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                String debugMessage = billingResult.getDebugMessage();
                // A null debug message is formatted as an empty string.
                bill.showError(bill.getString(R.string.purchase_failure, Integer.valueOf(failureCode),
                        debugMessage == null ? "" : debugMessage));
            } else {
                // The item is already owned: query the owned purchases so they get handled
                BillingManager manager = bill.billingManager;
                Log.i(TAG, "query purchases: productType inapp");
                manager.executeServiceRequest(new QueryPurchasedRunnable(manager, "inapp"));
            }
        }
    }
}
