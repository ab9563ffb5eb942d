package app.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import c.a.a.a.BillingClient;
import c.a.a.a.BillingClientImpl;
import c.a.a.a.BillingFlowParams;
import c.a.a.a.BillingResult;
import c.a.a.a.ProductDetails;
import c.a.a.a.n;
import c.a.a.a.o;
import c.a.a.a.x;
import c.a.b.a.StringBuilderUtil;
import c.c.a.a.a.a.i;
import c.c.a.a.a.a.q;
import c.c.a.a.a.a.s;

import app.billing.data.ApiCallInfo;
import app.billing.data.PurchaseInfo;
import app.billing.listener.PurchaseCallback;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.SkuDetails;
import com.lornevan.projector_source.R;
import com.lornevan.source.googlebill.ui.ActivityBill;
import com.lornevan.source.googlebill.ui.ActivityBill$BillingListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runnable that checks the given product parameters, launches the purchase screen through
 * BillingClientImpl, shows the outcome in ActivityBill and queues a step report for the server.
 */
public class PurchaseLauncher implements Runnable {
    /**
     * Its listener must be an ActivityBill$BillingListener, because run casts it to that type
     * without checking.
     */
    public final BillingManager context;
    public final List productParams;

    public PurchaseLauncher(BillingManager context, List productParams) {
        this.context = context;
        this.productParams = productParams;
    }

    @Override
    public void run() {
        BillingFlowParams.SubscriptionUpdateParams.Builder updateBuilder = new BillingFlowParams.SubscriptionUpdateParams.Builder();
        updateBuilder.a = true;
        List params = productParams;
        // The checks and the flow parameters work on this copy, so productParams is only read
        // again after the launch.
        List list = new ArrayList<>(params);
        int hasProducts;
        if (!list.isEmpty()) {
            hasProducts = 1;
        } else {
            hasProducts = 0;
        }
        // An empty list is rejected here, which is why every later get(0) has an element to read.
        if (hasProducts == 0) {
            throw new IllegalArgumentException("Details of the products must be provided.");
        }
        // Validate the product parameters before building the flow params
        BillingFlowParams.ProductDetailsParams zeroParam = (BillingFlowParams.ProductDetailsParams) list.get(0);
        for (int index = 0; index < list.size(); index++) {
            BillingFlowParams.ProductDetailsParams paramsItem = (BillingFlowParams.ProductDetailsParams) list.get(index);
            if (paramsItem == null) {
                throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
            }
            // Index 0 is the reference and is never compared with itself. An item whose d is
            // "play_pass_subs" may differ from the first item's d.
            if (index != 0 && !paramsItem.a.d.equals(zeroParam.a.d) && !paramsItem.a.d.equals("play_pass_subs")) {
                throw new IllegalArgumentException("All products should have same ProductType.");
            }
        }
        String packageName = zeroParam.a.b();
        for (BillingFlowParams.ProductDetailsParams paramsItem : (List<BillingFlowParams.ProductDetailsParams>) list) {
            // The package check is skipped when either the first item or the current item is
            // "play_pass_subs". All other items must match the first item's b().
            if (!zeroParam.a.d.equals("play_pass_subs") && !paramsItem.a.d.equals("play_pass_subs")
                    && !packageName.equals(paramsItem.a.b())) {
                throw new IllegalArgumentException("All products must have the same package name.");
            }
        }
        BillingFlowParams flowParams = new BillingFlowParams();
        // Set to true whenever the first product has a non-empty b(). That alone is enough to
        // count as extra params in the support check further down.
        flowParams.a = hasProducts != 0 && !((BillingFlowParams.ProductDetailsParams) list.get(0)).a.b().isEmpty();
        flowParams.b = null;
        flowParams.c = null;
        int hasOldPurchase;
        if (TextUtils.isEmpty(null) && TextUtils.isEmpty(null)) {
            hasOldPurchase = 0;
        } else {
            hasOldPurchase = 1;
        }
        boolean hasExternalTransaction = !TextUtils.isEmpty(null);
        if (hasOldPurchase != 0 && hasExternalTransaction) {
            throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
        }
        if (!updateBuilder.a && hasOldPurchase == 0 && !hasExternalTransaction) {
            throw new IllegalArgumentException("Old SKU purchase information(token/id) or original external transaction id must be provided.");
        }
        BillingFlowParams.SubscriptionUpdateParams updateParams = new BillingFlowParams.SubscriptionUpdateParams();
        updateParams.a = null;
        updateParams.b = 0;
        flowParams.d = updateParams;
        flowParams.f = new ArrayList<>();
        flowParams.g = false;
        flowParams.e = s.j(list);
        BillingManager manager = this.context;
        BillingClient client = manager.billingClient;
        Activity activity = manager.activity;
        BillingClientImpl clientImpl = (BillingClientImpl) client;
        BillingResult result;
        // On break handled the result is already final and clientImpl.g is not called again. On
        // break failed the result is passed to clientImpl.g. On break disconnected the result
        // becomes x.h, then goes to clientImpl.g.
        handled: {
            failed: {
                disconnected: {
                    if (clientImpl.c()) {
                        ArrayList args = new ArrayList<>();
                        args.addAll(flowParams.f);
                        s productList = flowParams.e;
                        Iterator iterator = args.iterator();
                        SkuDetails details = (SkuDetails) (iterator.hasNext() ? iterator.next() : null);
                        q productIterator = (q) productList.iterator();
                        BillingFlowParams.ProductDetailsParams firstParam = (BillingFlowParams.ProductDetailsParams) (productIterator.hasNext() ? productIterator.next() : null);
                        if (details != null) {
                            throw null;
                        }
                        ProductDetails firstDetails = firstParam.a;
                        String productId = firstDetails.c_4;
                        String productType = firstDetails.d;
                        if (productType.equals("subs") && !clientImpl.h) {
                            i.f("BillingClient", "Current client doesn't support subscriptions.");
                            result = x.j;
                            break failed;
                        }
                        // Extra params means any of these: flowParams.b or c is set, d.b is
                        // non-zero, a is true, or g is true. A client without j support then fails
                        // with x.e.
                        if ((flowParams.b == null && flowParams.c == null && flowParams.d.b == 0 && !flowParams.a && !flowParams.g ? 0 : 1) != 0 && !clientImpl.j) {
                            i.f("BillingClient", "Current client doesn't support extra params for buy intent.");
                            result = x.e;
                            break failed;
                        }
                        if (args.size() > 1 && !clientImpl.n) {
                            i.f("BillingClient", "Current client doesn't support multi-item purchases.");
                            result = x.k;
                            break failed;
                        }
                        if (!productList.isEmpty() && !clientImpl.o) {
                            i.f("BillingClient", "Current client doesn't support purchases with ProductDetails.");
                            result = x.m;
                            break failed;
                        }
                        Callable callable;
                        if (clientImpl.j) {
                            boolean supportsPending = clientImpl.k;
                            boolean enablePending = clientImpl.p;
                            boolean alternativeBilling = clientImpl.q;
                            String libraryVersion = clientImpl.b;
                            Bundle sku1 = new Bundle();
                            sku1.putString("playBillingLibraryVersion", libraryVersion);
                            int prorationMode = flowParams.d.b;
                            // Zero means no mode, and the key is left out of the bundle.
                            if (prorationMode != 0) {
                                sku1.putInt("prorationMode", prorationMode);
                            }
                            if (!TextUtils.isEmpty(flowParams.b)) {
                                sku1.putString("accountId", flowParams.b);
                            }
                            if (!TextUtils.isEmpty(flowParams.c)) {
                                sku1.putString("obfuscatedProfileId", flowParams.c);
                            }
                            if (flowParams.g) {
                                sku1.putBoolean("isOfferPersonalizedByDeveloper", true);
                            }
                            if (!TextUtils.isEmpty(null)) {
                                sku1.putStringArrayList("skusToReplace",
                                        new ArrayList<>(Arrays.asList(new String[]{null})));
                            }
                            if (!TextUtils.isEmpty(flowParams.d.a)) {
                                sku1.putString("oldSkuPurchaseToken", flowParams.d.a);
                            }
                            if (!TextUtils.isEmpty(null)) {
                                sku1.putString("oldSkuPurchaseId", null);
                            }
                            if (!TextUtils.isEmpty(null)) {
                                sku1.putString("originalExternalTransactionId", null);
                            }
                            if (!TextUtils.isEmpty(null)) {
                                sku1.putString("paymentsPurchaseParams", null);
                            }
                            if (supportsPending && enablePending) {
                                sku1.putBoolean("enablePendingPurchases", true);
                            }
                            if (alternativeBilling) {
                                sku1.putBoolean("enableAlternativeBilling", true);
                            }
                            if (!args.isEmpty()) {
                                ArrayList<String> skuDetailsTokens = new ArrayList<>();
                                new ArrayList<>();
                                new ArrayList<>();
                                new ArrayList<>();
                                new ArrayList<>();
                                Iterator skuIterator = args.iterator();
                                if (skuIterator.hasNext()) {
                                    Objects.requireNonNull((SkuDetails) skuIterator.next());
                                    throw null;
                                }
                                if (!skuDetailsTokens.isEmpty()) {
                                    sku1.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                                }
                                if (args.size() > 1) {
                                    ArrayList<String> additionalSkus = new ArrayList<>(args.size() - 1);
                                    ArrayList<String> additionalSkuTypes = new ArrayList<>(args.size() - 1);
                                    if (1 < args.size()) {
                                        Objects.requireNonNull((SkuDetails) args.get(1));
                                        throw null;
                                    }
                                    sku1.putStringArrayList("additionalSkus", additionalSkus);
                                    sku1.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                }
                            } else {
                                // Index 0 is the main product and every later one is an additional
                                // SKU. For example, three products give three offer tokens and two
                                // entries in additionalSkus and additionalSkuTypes.
                                ArrayList<String> skuList = new ArrayList<>(productList.size() - 1);
                                ArrayList<String> skuTypeList = new ArrayList<>(productList.size() - 1);
                                ArrayList<String> detailsTokens = new ArrayList<>();
                                ArrayList<String> skuOfferTokens = new ArrayList<>();
                                for (int index = 0; index < productList.size(); index++) {
                                    BillingFlowParams.ProductDetailsParams temp = (BillingFlowParams.ProductDetailsParams) productList.get(index);
                                    ProductDetails productDetail = temp.a;
                                    // Details tokens are added only when non-empty. Offer tokens
                                    // are added for every product, so they stay aligned with the
                                    // product order.
                                    if (!productDetail.h.isEmpty()) {
                                        detailsTokens.add(productDetail.h);
                                    }
                                    skuOfferTokens.add(temp.b);
                                    if (index > 0) {
                                        skuList.add(((BillingFlowParams.ProductDetailsParams) productList.get(index)).a.c_4);
                                        skuTypeList.add(((BillingFlowParams.ProductDetailsParams) productList.get(index)).a.d);
                                    }
                                }
                                sku1.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", skuOfferTokens);
                                if (!detailsTokens.isEmpty()) {
                                    sku1.putStringArrayList("skuDetailsTokens", detailsTokens);
                                }
                                if (!skuList.isEmpty()) {
                                    sku1.putStringArrayList("additionalSkus", skuList);
                                    sku1.putStringArrayList("additionalSkuTypes", skuTypeList);
                                }
                            }
                            // The offer-token list is always set when there are no SkuDetails. A
                            // client with l false therefore fails here with x.l for every
                            // ProductDetails purchase.
                            if (sku1.containsKey("SKU_OFFER_ID_TOKEN_LIST") && !clientImpl.l) {
                                result = x.l;
                                break failed;
                            }
                            if (details != null) {
                                throw null;
                            }
                            int hasPackageName;
                            // hasPackageName only feeds the choice of API version below.
                            if (!TextUtils.isEmpty(firstParam.a.b())) {
                                sku1.putString("skuPackageName", firstParam.a.b());
                                hasPackageName = 1;
                            } else {
                                hasPackageName = 0;
                            }
                            if (!TextUtils.isEmpty(null)) {
                                sku1.putString("accountName", null);
                            }
                            // The proxy package comes from the hosting activity's intent. A
                            // missing intent is only logged and the launch continues.
                            Intent intent = activity.getIntent();
                            if (intent == null) {
                                i.f("BillingClient", "Activity's intent is null.");
                            } else if (!TextUtils.isEmpty(intent.getStringExtra("PROXY_PACKAGE"))) {
                                String proxyPackage = intent.getStringExtra("PROXY_PACKAGE");
                                sku1.putString("proxyPackage", proxyPackage);
                                try {
                                    sku1.putString("proxyPackageVersion",
                                            clientImpl.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                                } catch (PackageManager.NameNotFoundException e) {
                                    // An uninstalled proxy package is recorded as text rather than
                                    // stopping the launch.
                                    sku1.putString("proxyPackageVersion", "package not found");
                                }
                            }
                            // The highest supported level wins. o with at least one product gives
                            // 17; otherwise m with a package name gives 15; otherwise k gives 9;
                            // otherwise 6.
                            int apiVersion = clientImpl.o && !productList.isEmpty() ? 17 : clientImpl.m && hasPackageName != 0 ? 15 : clientImpl.k ? 9 : 6;
                            callable = new n(clientImpl, apiVersion, productId, productType, flowParams, sku1);
                        } else {
                            callable = new o(clientImpl, productId, productType);
                        }
                        // The same 5000 ms limit is used when the task is submitted and when the
                        // caller waits for its result.
                        Future future = clientImpl.j(callable, 5000L, null, clientImpl.c_4);
                        try {
                            Bundle response = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                            int code = i.a(response, "BillingClient");
                            String debugMessage = i.d(response, "BillingClient");
                            // A non-zero service code is reported to clientImpl.g here and also
                            // becomes the result shown to the user.
                            if (code != 0) {
                                i.f("BillingClient", "Unable to buy item, Error response code: " + code);
                                result = new BillingResult();
                                result.a = code;
                                result.b = debugMessage;
                                clientImpl.g(result);
                                break handled;
                            }
                            Intent buyIntent = new Intent(activity, ProxyBillingActivity.class);
                            // The purchase screen is started through ProxyBillingActivity with the
                            // service's BUY_INTENT. This method does not wait for the purchase to
                            // finish.
                            buyIntent.putExtra("BUY_INTENT", (PendingIntent) response.getParcelable("BUY_INTENT"));
                            activity.startActivity(buyIntent);
                        } catch (TimeoutException | CancellationException e) {
                            i.g("BillingClient", "Time out while launching billing flow. Try to reconnect", e);
                            result = x.i;
                            break failed;
                        } catch (Exception e) {
                            i.g("BillingClient", "Exception while launching billing flow. Try to reconnect", e);
                            break disconnected;
                        }
                        // Reaching here means only that the purchase screen was started, not that
                        // anything was bought.
                        result = x.g;
                        break handled;
                    }
                }
                result = x.h;
            }
            clientImpl.g(result);
        }
        PurchaseCallback listener = this.context.listener;
        List products = productParams;
        ActivityBill$BillingListener callback = (ActivityBill$BillingListener) listener;
        StringBuilder builder = new StringBuilder();
        String resultMessage = result.b;
        // When the result has no message, the text starts with "onPurchasing(" followed by the
        // code name.
        StringBuilder prefix = builder.append(resultMessage == null ? "onPurchasing" : resultMessage).append("(");
        int errorCode = result.a;
        String codeName;
        // Codes outside -3 to 8 are shown as UNKNOWN_CODE.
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
        String operation = StringBuilderUtil.appendAndBuild(prefix, codeName, ")");
        // This reads the original productParams, which is non-empty because its copy passed the
        // empty check.
        BillingFlowParams.ProductDetailsParams skuDetails = (BillingFlowParams.ProductDetailsParams) products.get(0);
        int code = result.a;
        int stepResult;
        // A non-zero code shows the error and reports step result -15. Zero fills in the order's
        // product name, title, price and description and reports 1.
        if (code != 0) {
            ActivityBill bill = callback.this$0;
            bill.showError(bill.getString(R.string.purchase_failure, Integer.valueOf(code), operation));
            stepResult = -15;
        } else {
            ProductDetails productDetail = skuDetails.a;
            PurchaseInfo order = callback.this$0.order;
            order.googleProductName = productDetail.f;
            order.googleProductTitle = productDetail.e;
            order.googleProductPrice = productDetail.a().a;
            callback.this$0.order.googleProductDescription = productDetail.g;
            stepResult = 1;
        }
        // Report the purchase step to the server
        try {
            PurchaseInfo order = callback.this$0.order;
            // Step 21 is always queued, whether the launch worked or failed. Orders with env 1 go
            // to the test endpoint.
            StepSenderThread.enqueue(new ApiCallInfo(order.uid, order.orderId, stepResult, "onPurchasing: " + skuDetails.toString(), 21,
                    callback.this$0.getString(R.string.step_21, Integer.valueOf(result.a), operation)),
                    callback.this$0.order.env == 1 ? "https://billing-test.example/google.googleUnitl/payStatus"
                    : "https://billing.example/google.googleUnitl/payStatus");
        } catch (Exception e) {
            // Failure to queue the report is only logged, so it never undoes or hides the purchase
            // result already shown.
            Log.e("ActivityBill", "add step:", e);
        }
    }
}
