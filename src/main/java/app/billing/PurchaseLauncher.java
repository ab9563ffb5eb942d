/*
 * Starts the platform purchase screen for a prepared list of product parameters and turns the
 * immediate launch result into a readable label. A nonzero result shows an error on the
 * ActivityBill reached through the manager's listener. A zero result copies details of the first
 * product into that activity's order. Both branches end by queuing a step record on
 * StepSenderThread.
 */
package app.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import app.billing.data.ApiCallInfo;
import app.billing.data.PurchaseInfo;
import app.billing.listener.PurchaseCallback;

import com.lornevan.projector_source.R;
import com.lornevan.source.googlebill.ui.ActivityBill;

import java.util.List;

/**
 * Runnable that launches the purchase screen for the given product parameters through the billing
 * client, shows the outcome in ActivityBill and queues a step report for the server.
 */
public class PurchaseLauncher implements Runnable {
    /**
     * Its listener must be an ActivityBill.BillingCallback, because run casts it to that type
     * without checking.
     */
    public final BillingManager context;
    /**
     * Raw list whose elements must be BillingFlowParams.ProductDetailsParams, since run casts the
     * first one to that type; the same list feeds both the flow builder and the recorded product.
     */
    public final List productParams;

    public PurchaseLauncher(BillingManager context, List productParams) {
        this.context = context;
        this.productParams = productParams;
    }

    @Override
    public void run() {
        List params = productParams;
        // build() rejects an empty list, which is why every later get(0) has an element to read.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(params).build();
        BillingManager manager = this.context;
        BillingClient client = manager.billingClient;
        Activity activity = manager.activity;
        // A result of OK means only that the purchase screen was started, not that anything was
        // bought; the purchase itself reaches the PurchasesUpdatedListener.
        BillingResult result = client.launchBillingFlow(activity, flowParams);
        PurchaseCallback listener = this.context.listener;
        List products = productParams;
        ActivityBill.BillingCallback callback = (ActivityBill.BillingCallback) listener;
        StringBuilder builder = new StringBuilder();
        String resultMessage = result.b;
        // The label is the result's message, or onPurchasing when that is null, followed by a code
        // name in parentheses; for example a null message with code 1 yields
        // onPurchasing(USER_CANCELED).
        StringBuilder prefix = builder.append(resultMessage == null ? "onPurchasing" : resultMessage).append("(");
        int errorCode = result.a;
        String codeName;
        switch (errorCode) {
            case -3:
                codeName = "SERVICE_TIMEOUT";
                break;
            case -2:
                codeName = "FEATURE_NOT_SUPPORTED";
                break;
            case -1:
                codeName = "SERVICE_DISCONNECTED";
                break;
            case 0:
                codeName = "OK";
                break;
            case 1:
                codeName = "USER_CANCELED";
                break;
            case 2:
                codeName = "SERVICE_UNAVAILABLE";
                break;
            case 3:
                codeName = "BILLING_UNAVAILABLE";
                break;
            case 4:
                codeName = "ITEM_UNAVAILABLE";
                break;
            case 5:
                codeName = "DEVELOPER_ERROR";
                break;
            case 6:
                codeName = "ERROR";
                break;
            case 7:
                codeName = "ITEM_ALREADY_OWNED";
                break;
            case 8:
                codeName = "ITEM_NOT_OWNED";
                break;
            default:
                codeName = "UNKNOWN_CODE";
                break;
        }
        String operation = prefix.append(codeName).append(")").toString();
        BillingFlowParams.ProductDetailsParams skuDetails = (BillingFlowParams.ProductDetailsParams) products.get(0);
        int code = result.a;
        int stepResult;
        // Only a zero code counts as success here: it fills the order's product fields and reports
        // step result 1, while any other code shows an error built from the number and the label
        // and reports -15.
        if (code != 0) {
            ActivityBill bill = callback.getActivity();
            bill.showError(bill.getString(R.string.purchase_failure, Integer.valueOf(code), operation));
            stepResult = -15;
        } else {
            ProductDetails productDetail = skuDetails.a;
            // The order object lives on the activity and is shared with the report below, which
            // reads its uid, orderId and env.
            PurchaseInfo order = callback.getActivity().order;
            order.googleProductName = productDetail.f;
            order.googleProductTitle = productDetail.e;
            order.googleProductPrice = productDetail.a().a;
            callback.getActivity().order.googleProductDescription = productDetail.g;
            stepResult = 1;
        }
        // Report the purchase step to the server
        try {
            PurchaseInfo order = callback.getActivity().order;
            // The record carries step number 21 and the step_21 text formatted with the same code
            // and label; an env of 1 picks the first endpoint, any other value the second. Any
            // exception raised while building or queuing it is only logged, so the outcome already
            // shown to the user stands.
            StepSenderThread.enqueue(new ApiCallInfo(order.uid, order.orderId, stepResult, "onPurchasing: " + skuDetails.toString(), 21,
                    callback.getActivity().getString(R.string.step_21, Integer.valueOf(result.a), operation)),
                    callback.getActivity().order.env == 1 ? "https://billing-test.example/google.googleUnitl/payStatus"
                    : "https://billing.example/google.googleUnitl/payStatus");
        } catch (Exception e) {
            Log.e("ActivityBill", "add step:", e);
        }
    }
}
