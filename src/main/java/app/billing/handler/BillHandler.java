/*
 * Handles messages for the bill activity and switches its screens by message code. Code 1 shows
 * the loading layout with a text and code 2 shows the failure layout with an error text. Codes 3
 * and 4 start the activity's component setup once the server is reachable and the connect lock in
 * ConnectServerThread is free. While the lock is held, code 4 reposts itself every 200 ms, so
 * setup waits by polling instead of blocking the thread.
 */
package app.billing.handler;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import app.billing.ConnectServerThread;

import com.lornevan.projector_source.R;
import com.lornevan.source.googlebill.ui.ActivityBill;

public class BillHandler extends Handler
{
    public final ActivityBill bill;

    public BillHandler(final ActivityBill bill) {
        this.bill = bill;
    }

    @Override
    public void handleMessage(final Message message) {
        Log.i("ActivityBill", "message: what " + message.what + ", msg " + message.getData().getString("msg", "null"));
        final int what = message.what;
        if (what != 1) {
            if (what == 2) {
                // Only the first error is shown. Once the failure layout is visible, later code-2
                // messages are ignored until code 1 hides it again.
                if (this.bill.failedLayout.getVisibility() == View.GONE) {
                    this.bill.loadingLayout.setVisibility(View.GONE);
                    this.bill.failedLayout.setVisibility(View.VISIBLE);
                    this.bill.errorText.setText(message.getData().getString("msg"));
                }
            }
            else if (what == 3) {
                // A missing flag counts as reachable; only an explicit false shows the connection
                // error and stops.
                if (!message.getData().getBoolean("server_accessibility", true)) {
                    final ActivityBill bill = this.bill;
                    bill.showError(bill.getString(R.string.connect_tcg_server_failed, bill.getString(R.string.app_name)));
                    return;
                }
                if (ConnectServerThread.isConnectLocked()) {
                    final Handler handler = this.bill.handler;
                    if (handler != null) {
                        // Hands off to code 4 to poll the lock. Without an activity handler this
                        // branch goes straight on to initComp.
                        handler.sendEmptyMessageDelayed(4, 200L);
                        return;
                    }
                }
                ActivityBill.initComp(this.bill);
            }
            else if (what == 4) {
                Log.i("ActivityBill", "HANDLER_MSG_ACQUIRES_LOCK");
                if (ConnectServerThread.isConnectLocked()) {
                    final Handler handler2 = this.bill.handler;
                    if (handler2 != null) {
                        handler2.sendEmptyMessageDelayed(4, 200L);
                        return;
                    }
                }
                // A null activity handler ends the polling without running setup.
                if (this.bill.handler != null) {
                    ActivityBill.initComp(this.bill);
                }
            }
        }
        else {
            this.bill.loadingLayout.setVisibility(View.VISIBLE);
            this.bill.failedLayout.setVisibility(View.GONE);
            ((TextView)this.bill.loadingLayout.findViewById(R.id.describe_msg)).setText(message.getData().getString("msg"));
            // Only the payment-loading text gets the animation; any other loading text hides the
            // image.
            if (message.getData().getString("msg").equals(this.bill.getString(R.string.loading_payment))) {
                // Load the loading animation into the image view, signed with the app version
                RequestOptions cacheOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA);
                Glide.with(this.bill.getApplicationContext()).load(R.drawable.loading).apply(cacheOptions)
                        .into(this.bill.loadingImage);
            }
            else {
                this.bill.loadingImage.setVisibility(View.GONE);
            }
        }
    }
}
