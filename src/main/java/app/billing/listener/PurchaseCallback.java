/*
 * Subclasses implement three hooks: purchases completed, purchases restored, and failures given as
 * an integer code plus a message.
 */
package app.billing.listener;

import com.android.billingclient.api.Purchase;

import java.util.List;

public abstract class PurchaseCallback
{
    public abstract void onPurchaseSuccess(List<Purchase> list);
    public abstract void onPurchaseRestore(List<Purchase> list);
    public abstract void onPurchaseError(int code, String message);
}
