/*
 * Runs a single in-app purchase for the order that the application object holds in lastDevice.
 * onCreate parses and checks that order, stores it, and starts a background thread that probes a
 * server and posts the result to the BillHandler. initComp takes ConnectServerThread.connectLock
 * and then either resends a stored failed order or builds the BillingManager, whose replies come
 * back through purchaseListener. Those callbacks consume purchased orders or call payProduct to
 * query product details. Almost every step is queued on StepSenderThread for the test or
 * production status endpoint, chosen by order.env == 1, and onDestroy releases the lock and stops
 * the thread and billing manager.
 */
package com.lornevan.source.googlebill.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.billing.BillingManager;
import app.billing.BillingSetupListener;
import app.billing.ConnectServerThread;
import app.billing.QueryProductDetailsRunnable;
import app.billing.StepSenderThread;
import app.billing.data.ApiCallInfo;
import app.billing.data.PurchaseInfo;
import app.billing.handler.BillHandler;
import app.billing.handler.ToastShower;
import app.billing.listener.BillingListener;
import app.billing.listener.PurchaseCallback;
import app.util.DeviceInfo;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.Purchase;
import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBill extends Activity implements View.OnClickListener, BillingListener {

    /**
     * Monitor object for the check-and-set of the static started flag in onCreate.
     */
    public static final byte[] LOCK = {0};
    public MainApplication app;
    public LinearLayout connectingLayout, loadingLayout, failedLayout;
    public ImageView loadingImage;
    public TextView errorText, closeButton;

    public String orderData;
    public PurchaseInfo order;
    public Handler handler;
    /**
     * Set only on a rejected duplicate start, so that its onDestroy neither clears started nor
     * reports step 29 for an instance that never ran.
     */
    public boolean destroyed = false;
    /**
     * Static, so it is shared by every instance: true from the first accepted onCreate until that
     * instance's onDestroy.
     */
    public static boolean started = false;
    /**
     * Becomes true in initComp right after connectLock.lock() returns; onDestroy unlocks only when
     * it is set, so an instance that never locked does not call unlock.
     */
    public boolean locked = false;
    public Thread connectThread;

    /**
     * Orders awaiting consumption, created in initComp and keyed by the purchase's a() value or by
     * a failed order's googleOrderId; null until initComp runs.
     */
    public Map<String, PurchaseInfo> pendingOrders;
    public BillingManager billingManager;

    public static Placeholder placeholder = new Placeholder(null);

    /**
     * Receives the billing replies from BillingManager; being an inner BillingCallback, it reaches
     * this activity's order, app, pendingOrders and billingManager fields.
     */
    public PurchaseCallback purchaseListener = new BillingCallback() {
        // Handles purchases that already exist. Each entry whose c() equals
        // PurchaseState.PURCHASED is consumed if a stored client order matches it, or reported as
        // abnormal if none does. Either way needCreate becomes false, so no new purchase starts.
        // For example, two purchases with one PURCHASED leads to no payProduct call, while a null
        // or empty list leads to payProduct(order.productId).
        @Override
        public void onPurchaseSuccess(List<Purchase> purchases) {
            Log.i("ActivityBill", "onAbnormalOrderResponse()");
            boolean needCreate = true;
            if (purchases != null && purchases.size() > 0) {
                for (Purchase purchase : purchases) {
                    Log.i("ActivityBill", "Abnormal order" + "(purchase state " + purchase.c() + "): "
                            + purchase.toString());
                    // The first element of b() is the key for the client order that the
                    // application stored earlier; get(0) throws if b() is empty.
                    String clientOrderId = purchase.b().get(0);
                    PurchaseInfo clientOrder = app.getClientOrder(clientOrderId);
                    if (purchase.c() == Purchase.PurchaseState.PURCHASED) {
                        if (clientOrder != null) {
                            // The merged record keeps uid, productId, orderId, sertKey, time and
                            // env from the client order and takes the remaining fields from the
                            // purchase.
                            PurchaseInfo tradingOrder = new PurchaseInfo(clientOrder.uid,
                                    clientOrder.productId, clientOrder.orderId, clientOrder.sertKey, clientOrder.time,
                                    1, "PURCHASED",
                                    purchase.a(), clientOrderId, purchase.d(), purchase.e(),
                                    clientOrder.env, "", "",
                                    purchase.c(), "", "");
                            // Put into pendingOrders before consumeAsync, so that the record is
                            // already there under the same a() key when the consume reply comes
                            // back.
                            pendingOrders.put(purchase.a(), tradingOrder);
                            showLoading(getString(R.string.consume_async));
                            billingManager.consumeAsync(purchase.e());
                        } else {
                            showError(getString(R.string.abnormal_order, purchase.a()));
                        }
                        // a purchased order is being handled, so no new purchase is started
                        needCreate = false;
                    }

                    // Every purchase is reported as step 30, whatever its state, with the client
                    // order written as "null" when none matched.
                    try {
                        String serverUrl = order.env == 1
                                ? "https://pay-test.example/google.googleUnitl/payStatus"
                                : "https://pay.example/google.googleUnitl/payStatus";
                        StepSenderThread.enqueue(
                                new ApiCallInfo(0L, "0", -10,
                                        "onAbnormalOrderResponse: " + purchase.toString() + ", clientOrder: " +
                                                (clientOrder == null ? "null" : clientOrder.toString()),
                                        30,
                                        getString(R.string.step_30, purchase.c() + ", " + purchase.a())),
                                serverUrl);
                    } catch (Exception e) {
                        Log.e("ActivityBill", "add step:", e);
                    }
                }
            }

            if (needCreate)
                payProduct(order.productId);
        }

        // Handles the purchases passed back for restoring. Each one with a matching client order
        // is stored in pendingOrders and consumed, and each one is reported as step 23. An empty
        // or null list is also reported as step 23 and then starts a fresh purchase for
        // order.productId.
        @Override
        public void onPurchaseRestore(List<Purchase> purchases) {
            if (purchases != null && purchases.size() > 0) {
                Log.i("ActivityBill", "onPurchaseUnAcknowledgedResponse: " + purchases.size());
                for (Purchase purchase : purchases) {
                    Log.i("ActivityBill", "UnAcknowledged: " + purchase.toString());
                    // Unlike onPurchaseSuccess, the purchase state is not checked here, so every
                    // purchase with a matching client order is consumed.
                    PurchaseInfo clientOrder = app.getClientOrder(purchase.b().get(0));
                    if (clientOrder != null) {
                        PurchaseInfo tradingOrder = new PurchaseInfo(clientOrder.uid,
                                clientOrder.productId, clientOrder.orderId, clientOrder.sertKey, clientOrder.time,
                                1, "PURCHASED",
                                purchase.a(), purchase.b().get(0), purchase.d(), purchase.e(),
                                clientOrder.env, "", "",
                                purchase.c(), "", "");
                        pendingOrders.put(purchase.a(), tradingOrder);
                        billingManager.consumeAsync(purchase.e());
                    } else {
                        // Unlike onPurchaseSuccess, this message is built from a literal instead
                        // of the abnormal_order resource.
                        showError("Abnormal order: " + purchase.a());
                    }
                    try {
                        String serverUrl = order.env == 1
                                ? "https://pay-test.example/google.googleUnitl/payStatus"
                                : "https://pay.example/google.googleUnitl/payStatus";
                        StepSenderThread.enqueue(
                                new ApiCallInfo(order.uid, order.orderId, 1,
                                        "UnAcknowledged: " + purchase.toString(),
                                        23, getString(R.string.step_23)),
                                serverUrl);
                    } catch (Exception e) {
                        Log.e("ActivityBill", "add step:", e);
                    }
                }
            } else {
                try {
                    String serverUrl = order.env == 1
                            ? "https://pay-test.example/google.googleUnitl/payStatus"
                            : "https://pay.example/google.googleUnitl/payStatus";
                    StepSenderThread.enqueue(
                            new ApiCallInfo(order.uid, order.orderId, 1,
                                    "onPurchaseUnAcknowledgedResponse(): return null",
                                    23, getString(R.string.step_23)),
                            serverUrl);
                } catch (Exception e) {
                    Log.e("ActivityBill", "add step:", e);
                }

                // The fresh purchase starts only on the empty-list branch; when the list has
                // entries, no new purchase is created here.
                if (order != null)
                    payProduct(order.productId);
            }
        }

        // Shows the failure to the user and reports it as step 18 with code -4. A null message is
        // shown as an empty string but logged and reported as "null".
        @Override
        public void onPurchaseError(int errorCode, String message) {
            Log.e("ActivityBill", "onPurchasesQueryProductDetailFailure: " + errorCode + ", message " + message);
            showError(getString(R.string.purchase_query_failed, errorCode, message == null ? "" : message));
            try {
                String serverUrl = order.env == 1
                        ? "https://pay-test.example/google.googleUnitl/payStatus"
                        : "https://pay.example/google.googleUnitl/payStatus";
                StepSenderThread.enqueue(
                        new ApiCallInfo(order.uid, order.orderId, -4,
                                "onPurchasesQueryProductDetailFailure: " + errorCode + ", message " + message,
                                18, getString(R.string.step_18)), serverUrl);
            } catch (Exception e) {
                Log.e("ActivityBill", "add step:", e);
            }
        }
    };

    /**
     * The purchase callback of this screen; the billing listeners reach the activity through it.
     */
    public abstract class BillingCallback extends PurchaseCallback {
        /**
         * Gives code that holds only the PurchaseCallback a way back to the activity that owns it.
         */
        public ActivityBill getActivity() {
            return ActivityBill.this;
        }
    }

    /**
     * Starts buying productId by queuing a QueryProductDetailsRunnable of type "inapp" on the
     * billing manager, after reporting step 16. When the manager is not connected, it shows an
     * error and reports step 27 instead, and nothing is queued.
     */
    public void payProduct(String productId) {
        if (billingManager.connected) {
            try {
                String serverUrl = order.env == 1
                        ? "https://pay-test.example/google.googleUnitl/payStatus"
                        : "https://pay.example/google.googleUnitl/payStatus";
                StepSenderThread.enqueue(
                        new ApiCallInfo(order.uid, order.orderId, 1,
                                "pay: " + productId, 16, getString(R.string.step_16)), serverUrl);
            } catch (Exception e) {
                Log.e("ActivityBill", "add step:", e);
            }
            Log.i("BillingManager", "quickness purchase: productId " + productId + ", type inapp");
            // The purchase goes on from the product-details query that this runnable performs
            // inside the billing manager's service request.
            billingManager.executeServiceRequest(new QueryProductDetailsRunnable(billingManager, productId, "inapp"));
        } else {
            showError("onProcessError: Billing service is not connected");
            try {
                String serverUrl = order.env == 1
                        ? "https://pay-test.example/google.googleUnitl/payStatus"
                        : "https://pay.example/google.googleUnitl/payStatus";
                StepSenderThread.enqueue(
                        new ApiCallInfo(order.uid, order.orderId, 1,
                                "pay: " + productId, 27,
                                "billingManager: service is not connected"), serverUrl);
            } catch (Exception e) {
                Log.e("ActivityBill", "add step:", e);
            }
        }
    }

    /**
     * Sets up the dialog views and loads the order. It stops at the first failure: a lost order,
     * an order id that is not 24 characters long, or no network. Otherwise it saves the order and
     * starts the server-probe thread. Every failure is shown through showError, so it reaches the
     * user only after the BillHandler exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MainApplication) getApplication();

        // The check and the set happen under one monitor, so two instances created at nearly the
        // same time cannot both see started as false.
        synchronized (LOCK) {
            if (started) {
                Log.e("ActivityBill", "repeat start!");
                // The duplicate finishes at once. Because destroyed is set, its onDestroy leaves
                // started true for the instance that is already running.
                destroyed = true;
                ActivityBill.this.finish();
                return;
            }
            started = true;
        }

        setContentView(R.layout.activity_bill);
        // A touch outside the dialog does not close it; the close button or Back must be used.
        setFinishOnTouchOutside(false);

        connectingLayout = findViewById(R.id.connecting_google_server);
        loadingLayout = findViewById(R.id.loading);
        failedLayout = findViewById(R.id.payment_failed);

        loadingImage = (ImageView) findViewById(R.id.img_loading);

        // The error text and the close button are looked up inside the connecting layout, not
        // across the whole window.
        errorText = (TextView) connectingLayout.findViewById(R.id.error_message);
        closeButton = (TextView) connectingLayout.findViewById(R.id.btn_close);

        connectingLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        failedLayout.setVisibility(View.GONE);

        closeButton.setOnClickListener(this);

        // The handler must exist before showLoading and showError, which only post messages while
        // it is non-null.
        handler = new BillHandler(this);

        showLoading(getString(R.string.loading_payment));
        try {
            orderData = app.lastDevice;
            Log.i("ActivityBill", "orderData: " + orderData);
            if (orderData != null) {
                // A JSON parse failure here is caught below and leaves order null, which leads
                // into the lost-order branch.
                order = new PurchaseInfo(orderData);
                try {
                    StepSenderThread.enqueue(
                            new ApiCallInfo(order.uid, order.orderId, 1,
                                    "start bill activity(" + this + ") success",
                                    6, getString(R.string.step_6)),
                            order.env == 1 ?
                                    "https://pay-test.example/google.googleUnitl/payStatus"
                                    : "https://pay.example/google.googleUnitl/payStatus");
                } catch (Exception e) {
                    Log.e("ActivityBill", "add step:", e);
                }
            }
        } catch (JSONException e) {
            Log.e("ActivityBill", "orderData:", e);
        }

        // An empty JSON object still gives a PurchaseInfo, so order is non-null from here on, even
        // in the lost case. The step is reported with uid -1 and an empty order id, and onCreate
        // returns before any network work.
        if (order == null) {
            try {
                showError("Purchase information lost!");
                JSONObject tempOrder = new JSONObject();
                order = new PurchaseInfo(tempOrder.toString());
                try {
                    StepSenderThread.enqueue(
                            new ApiCallInfo(-1L, "", -1,
                                    "order information lost",
                                    7, getString(R.string.step_7)),
                            order.env == 1 ?
                                    "https://pay-test.example/google.googleUnitl/payStatus"
                                    : "https://pay.example/google.googleUnitl/payStatus");
                } catch (Exception e) {
                    Log.e("ActivityBill", "add step:", e);
                }
            } catch (JSONException e) {
                Log.e("ActivityBill", "ClientPurchaseInfo:", e);
            }
            return;
        }

        // The order id must be exactly 24 characters long. A 23-character id shows order_id_error,
        // is reported as step 8 with code -14, and stops setup.
        if (order.orderId.length() != 24) {
            showError(getString(R.string.order_id_error, order.orderId));
            try {
                StepSenderThread.enqueue(
                        new ApiCallInfo(order.uid, order.orderId, -14,
                                "error order id", 8, getString(R.string.step_8)),
                        order.env == 1 ?
                                "https://pay-test.example/google.googleUnitl/payStatus"
                                : "https://pay.example/google.googleUnitl/payStatus");
            } catch (Exception e) {
                Log.e("ActivityBill", "add step:", e);
            }
            return;
        }

        // With no network, setup stops after the error is shown, and no step is reported.
        if (!DeviceInfo.isNetworkAvailable(getApplicationContext())) {
            showError(getString(R.string.text_gamecenter_nointernet));
            return;
        }

        // remember the order, keyed by its product id
        synchronized (app.orderLock) {
            // Holding app.orderLock keeps this put and commit from interleaving with other
            // writers that use the same lock.
            app.editor.putString(order.productId, order.toString());
            app.editor.commit();
        }

        // Runs the server probe off the main thread, since httpGet blocks for up to 30 seconds per
        // attempt.
        connectThread = new Thread(new Runnable() {
            public void run() {
                String responseStr = null;
                boolean serverAccessibility = false;
                String serverUrl = order.env == 1
                        ? "https://pay-test.example/google.googleUnitl/payStatus"
                        : "https://pay.example/google.googleUnitl/payStatus";

                // At most two attempts. The loop stops after the first call that does not throw,
                // or before an attempt once onDestroy has set handler to null.
                for (int i = 2; i > 0; i--) {
                    if (handler == null) {
                        break;
                    }

                    try {
                        // 30 * 1000 is the timeout, which httpGet is given in milliseconds: 30000
                        // ms, or 30 seconds.
                        responseStr = DeviceInfo.httpGet("https://pay-test.example/api.VipCheck", null, 30 * 1000);
                        break;
                    } catch (Exception e) {
                        Log.e("ActivityBill", "ServerAccessibility:", e);
                    }
                }

                Log.i("ActivityBill", "check tg-server connection: " + responseStr);
                Message msg = new Message();
                msg.what = 3;
                // The server counts as reachable only when a response arrived and contains
                // "status". A null result after two failed attempts, or a body without that word,
                // sends false.
                if (responseStr == null || !responseStr.contains("status")) {
                    msg.getData().putBoolean("server_accessibility", false);
                } else {
                    msg.getData().putBoolean("server_accessibility", true);
                    serverAccessibility = true;
                }

                try {
                    StepSenderThread.enqueue(
                            new ApiCallInfo(order.uid, order.orderId, 1,
                                    "check server connection: " + responseStr,
                                    9,
                                    getString(R.string.step_9, serverAccessibility + "")),
                            serverUrl);
                } catch (Exception e) {
                    Log.e("ActivityBill", "add step:", e);
                }

                // After onDestroy the handler is null, so the what = 3 result is dropped instead
                // of reaching a destroyed activity.
                if (handler != null)
                    handler.sendMessage(msg);
            }
        });

        connectThread.start();
    }

    public static class Placeholder {
        public Placeholder(BillHandler handler) {
        }
    }

    /**
     * Resets started and reports step 29 only for an instance that was accepted. It then cuts the
     * handler, releases connectLock if this instance took it, interrupts the probe thread, and
     * destroys the billing manager.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("ActivityBill", "onDestroy()");
        if (!destroyed) {
            started = false;
            try {
                String serverUrl = order.env == 1
                        ? "https://pay-test.example/google.googleUnitl/payStatus"
                        : "https://pay.example/google.googleUnitl/payStatus";
                if (order != null) {
                    StepSenderThread.enqueue(
                            new ApiCallInfo(order.uid, order.orderId, 2,
                                    "Activity(" + this + ") onDestroy()", 29,
                                    getString(R.string.step_29)),
                            serverUrl);
                } else {
                    StepSenderThread.enqueue(
                            new ApiCallInfo(0L, "0", 2,
                                    "Activity(" + this + ") onDestroy()", 29,
                                    getString(R.string.step_29)),
                            serverUrl);
                }
            } catch (Exception e) {
                Log.e("ActivityBill", "add step:", e);
            }
        }
        // Clearing the handler makes later showError, showLoading and probe-thread messages do
        // nothing, or only log.
        handler = null;

        // The unlock is attempted only when initComp set locked after taking
        // ConnectServerThread.connectLock; an exception from unlock is only logged.
        if (locked) {
            try {
                ConnectServerThread.connectLock.unlock();
            } catch (Exception e) {
                Log.e("ActivityBill", "unlock:", e);
            }
        }

        // Interrupting does not stop a blocking httpGet by itself. The probe loop notices the null
        // handler before its next attempt and before sending its result.
        if (connectThread != null) {
            connectThread.interrupt();
            connectThread = null;
        }

        if (billingManager != null) {
            billingManager.destroy();
        }
    }

    /**
     * Sends a stored failed order to the server first; without one, connects to the billing service.
     */
    public static void initComp(final ActivityBill activity) {
        try {
            // The lock stays held after this method returns. It is released only in onDestroy,
            // when locked is true.
            ConnectServerThread.connectLock.lock();
            activity.locked = true;
            activity.pendingOrders = new HashMap<>();

            // A stored failed order takes priority. While one exists, no BillingManager is created
            // here, so no new purchase starts in this call.
            PurchaseInfo abnormalOrder = activity.app.getFailureOrder("KEY_SERVER_FAILURE_ORDER");
            if (abnormalOrder != null) {
                Log.i("ActivityBill", "abnormal order: " + abnormalOrder.toString());
                try {
                    StepSenderThread.enqueue(
                            new ApiCallInfo(abnormalOrder.uid, abnormalOrder.orderId,
                                    1,
                                    "handle abnormal order: " + abnormalOrder.toString(),
                                    10, activity.getString(R.string.step_10)),
                            activity.order.env == 1 ?
                                    "https://pay-test.example/google.googleUnitl/payStatus"
                                    : "https://pay.example/google.googleUnitl/payStatus");
                } catch (Exception e) {
                    Log.e("ActivityBill", "add step:", e);
                }
                // Keyed by googleOrderId, unlike the callbacks above, which key by the purchase's
                // a() value.
                activity.pendingOrders.put(abnormalOrder.googleOrderId, abnormalOrder);
                ToastShower task = new ToastShower(activity, activity.getString(R.string.processing_exception_orders));
                // The toast task is posted to the main looper, so it runs on the UI thread
                // whichever thread calls initComp.
                new Handler(Looper.getMainLooper()).post(task);
                try {
                    StepSenderThread.enqueue(
                            new ApiCallInfo(abnormalOrder.uid, abnormalOrder.orderId, 1,
                                    "add abnormal order into our server",
                                    11, activity.getString(R.string.step_11)),
                            activity.order.env == 1 ?
                                    "https://pay-test.example/google.googleUnitl/payStatus"
                                    : "https://pay.example/google.googleUnitl/payStatus");
                } catch (Exception e) {
                    Log.e("ActivityBill", "add step:", e);
                }
                // The failed order is resent to the status endpoint picked by its own env, while
                // the two step reports above use the current order's env.
                ConnectServerThread serverThread = new ConnectServerThread(abnormalOrder.env == 1 ?
                        "https://pay-test.example/google.googleUnitl/payStatus"
                        : "https://pay.example/google.googleUnitl/payStatus", abnormalOrder.toString());
                // The activity implements BillingListener, so the result of the resend comes back
                // to this activity.
                serverThread.callback = activity;
                serverThread.start();
            } else {
                try {
                    StepSenderThread.enqueue(
                            new ApiCallInfo(activity.order.uid, activity.order.orderId, 1,
                                    "start connect google service",
                                    12, activity.getString(R.string.step_12)),
                            activity.order.env == 1 ?
                                    "https://pay-test.example/google.googleUnitl/payStatus"
                                    : "https://pay.example/google.googleUnitl/payStatus");
                } catch (Exception e) {
                    Log.e("ActivityBill", "add step:", e);
                }

                activity.billingManager = new BillingManager(activity, activity.purchaseListener);
                // A BillingClientImpl is built only when the manager has none. It uses the
                // application context and the manager as its listener, and then a
                // BillingSetupListener for the manager is passed to e().
                if (activity.billingManager.billingClient == null) {
                    Context applicationContext = activity.getApplicationContext();
                    if (applicationContext == null) {
                        throw new IllegalArgumentException("Please provide a valid Context.");
                    }
                    BillingClientImpl billingClient = new BillingClientImpl(true, applicationContext, activity.billingManager);
                    activity.billingManager.billingClient = billingClient;
                    billingClient.e(new BillingSetupListener(activity.billingManager));
                }
            }
        } catch (Exception e) {
            // Any failure during setup, including a null context, is logged and shown. An
            // exception with no message shows a null string.
            Log.e("ActivityBill", "initComp:", e);
            activity.showError(e.getMessage());
        }
    }

    /**
     * Posts message what = 2 with the text under "msg". It is synchronized on the activity, unlike
     * showLoading.
     */
    public final synchronized void showError(String errorMsg) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = 2;
            msg.getData().putString("msg", errorMsg);
            handler.sendMessage(msg);
        } else {
            // Once the handler is gone, the error is only logged.
            Log.e("ActivityBill", "mHandler is null, errorMsg " + errorMsg);
        }
    }

    /**
     * Posts message what = 1 with the text under "msg". Once the handler is null, the text is
     * dropped without logging.
     */
    public final void showLoading(String msgStr) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = 1;
            msg.getData().putString("msg", msgStr);
            handler.sendMessage(msg);
        }
    }

    /**
     * Button click handler
     */
    @Override
    public void onClick(View v) {
        // Only the close button has an action; any other view id is ignored.
        switch (v.getId()) {
            case R.id.btn_close:
                ActivityBill.this.finish();
                break;
            default:
                break;

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true consumes Back, so the default handling does not run as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // 设置视图不可见
        this.setVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Makes the window visible again, undoing the setVisible(false) in onPause.
        this.setVisible(true);
    }

    @Override
    public void onStop() {
        // Does nothing beyond the platform's own onStop.
        super.onStop();
    }
}
