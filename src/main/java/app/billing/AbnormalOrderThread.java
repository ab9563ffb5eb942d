/*
 * Runs one background pass that settles a purchase whose server confirmation did not go through.
 * If a failed server report is stored, the pass resends it. Otherwise it connects a billing client
 * and hands off through BillingSetupListener to the query, consume and report callbacks, which run
 * on other threads. Those callbacks share orderLock with this thread: byte 0 is 1 while the chain
 * runs, and whichever step ends the chain sets it to 0 and notifies. That wakes run(), which then
 * releases connectLock and lets go of the client.
 */
package app.billing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.billing.data.PurchaseInfo;
import app.util.DeviceInfo;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;

import java.util.List;

import org.json.JSONObject;

public class AbnormalOrderThread extends Thread {
    public MainApplication app;
    /**
     * Monitor and flag for the callback chain: index 0 is 1 while callbacks are pending and 0 once
     * any of them ends the chain.
     */
    public byte[] orderLock;
    public BillingClient billingClient;
    /**
     * Set by PurchaseQueryListener when it starts consuming a purchase; if it stays false, that
     * listener wakes this thread itself.
     */
    public boolean purchaseFound;

    public AbnormalOrderThread(MainApplication app) {
        super();
        this.purchaseFound = false;
        this.orderLock = new byte[1];
        this.app = app;
    }

    @Override
    public void run() {
        Log.i("ThreadHandleAbnormalOrder", "run().");
        // Returns early when ConnectServerThread.isConnectLocked() is true or DeviceInfo reports
        // no network, before ever calling lock(), so the pass does not block waiting for
        // connectLock.
        if (ConnectServerThread.isConnectLocked() || !DeviceInfo.isNetworkAvailable(this.app)) {
            Log.i("ThreadHandleAbnormalOrder", "exit.");
            return;
        }
        try {
            ConnectServerThread.connectLock.lock();
        } catch (Exception e) {
            Log.e("ThreadHandleAbnormalOrder", "lock():", e);
            return;
        }
        // A stored server-failure record takes priority: while one exists, only it is resent and
        // no billing query starts in this pass.
        PurchaseInfo network = this.app.getFailureOrder("KEY_SERVER_FAILURE_ORDER");
        if (network != null) {
            try {
                Log.i("ThreadHandleAbnormalOrder", "handle abnormal order: " + network.toString());
                // env 1 selects the test endpoint and any other value the production one; the
                // record's own text is the request body.
                String response = DeviceInfo.post((network.env == 1) ? "https://pay-test.example/google.googleUnitl/payStatus" : "https://pay.example/google.googleUnitl/payStatus", network.toString(), 30000);
                if (response != null) {
                    Log.i("ThreadHandleAbnormalOrder", "server response: " + response);
                    final JSONObject json = new JSONObject(response);
                    // Status 0 clears the record and shows a success message on the main looper
                    // after 100 ms, and -49 only clears it. Any other status, a null response or
                    // an exception keeps the record for the next pass.
                    if (json.getInt("status") == 0) {
                        this.app.removeFailureOrder("KEY_SERVER_FAILURE_ORDER");
                        final String message = this.app.getString(R.string.add_vip_success, network.googleProductTitle);
                        new Handler(Looper.getMainLooper()).postDelayed(new ShowToastTask(this, message), 100L);
                    } else if (json.getInt("status") == -49) {
                        this.app.removeFailureOrder("KEY_SERVER_FAILURE_ORDER");
                    }
                }
            } catch (Exception e) {
                Log.e("ThreadHandleAbnormalOrder", "feedback:", e);
            }
        } else {
            try {
                // Set before startConnection so a callback that finishes quickly clears it after
                // this write, not before; the wait below is then skipped.
                this.orderLock[0] = 1;
                final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> list) {
                    }
                };
                if (this.app == null) {
                    throw new IllegalArgumentException("Please provide a valid Context.");
                }
                // PurchaseQueryListener calls consumeAsync on this field through its thread
                // reference, so it must be assigned before startConnection.
                this.billingClient = new BillingClientImpl(true, this.app, purchasesUpdatedListener);
                this.billingClient.startConnection(new BillingSetupListener(this));
            } catch (Exception e) {
                Log.e("ThreadHandleAbnormalOrder", "hand pending order:", e);
                // If setup throws, no callback will ever clear the flag, so it is cleared here to
                // avoid sitting out the whole 45 s wait.
                synchronized (this.orderLock) {
                    this.orderLock[0] = 0;
                    this.orderLock.notify();
                }
            }
        }
        // Waits at most 45 s for the chain; checking under the lock skips the wait if the chain
        // already ended. In the failure-record branch the flag is still its initial 0, so no wait
        // happens.
        synchronized (this.orderLock) {
            if (this.orderLock[0] == 1) {
                try {
                    this.orderLock.wait(45000L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        try {
            // Released on every path, including after a timed-out wait, so later work guarded by
            // connectLock is not kept out.
            ConnectServerThread.connectLock.unlock();
        }
        catch (Exception e) {}
        // billingClient is only set in the query branch; here it is released through b() and the
        // reference cleared.
        if (this.billingClient != null) {
            try {
                this.billingClient.b();
            }
            catch (Exception ignored) {
            }
            this.billingClient = null;
        }
        Log.i("ThreadHandleAbnormalOrder", "exit.");
    }
}
