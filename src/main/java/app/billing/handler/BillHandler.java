package app.billing.handler;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import c.b.a.c_2;
import c.b.a.e_2;
import c.b.a.h;
import c.b.a.h$a;
import c.b.a.i;
import c.b.a.m.n.j;
import c.b.a.m.p.b.n;
import c.b.a.q.d_2;
import app.billing.ConnectServerThread;

import com.lornevan.projector_source.R;
import com.lornevan.source.googlebill.ui.ActivityBill;

import java.util.Objects;
import java.util.UUID;

/**
 * Drives the ActivityBill screens. Message 1 shows loading text, 2 shows the failure view, and 3
 * and 4 start components once the connect lock is free.
 */
public class BillHandler extends Handler
{
    public final ActivityBill bill;

    public BillHandler(final ActivityBill bill) {
        this.bill = bill;
    }

    @Override
    public void handleMessage(final Message message) {
        // A missing "msg" is logged as the text "null".
        Log.i("ActivityBill", "message: what " + message.what + ", msg " + message.getData().getString("msg", "null"));
        final int what = message.what;
        if (what != 1) {
            if (what == 2) {
                // Only the first failure is shown. While the failure view is visible, later
                // messages with what 2 are ignored.
                if (this.bill.failedLayout.getVisibility() == View.GONE) {
                    this.bill.loadingLayout.setVisibility(View.GONE);
                    this.bill.failedLayout.setVisibility(View.VISIBLE);
                    this.bill.errorText.setText(message.getData().getString("msg"));
                }
            }
            else if (what == 3) {
                // A message without "server_accessibility" counts as reachable.
                if (!message.getData().getBoolean("server_accessibility", true)) {
                    final ActivityBill bill = this.bill;
                    bill.showError(bill.getString(R.string.connect_tcg_server_failed, bill.getString(R.string.app_name)));
                    return;
                }
                // While locked, waiting moves to message 4, polled every 200 ms. With no handler,
                // the lock is not waited for and components start at once.
                if (ConnectServerThread.isConnectLocked()) {
                    final Handler handler = this.bill.handler;
                    if (handler != null) {
                        handler.sendEmptyMessageDelayed(4, 200L);
                        return;
                    }
                }
                ActivityBill.initComponents(this.bill);
            }
            else if (what == 4) {
                Log.i("ActivityBill", "HANDLER_MSG_ACQUIRES_LOCK");
                // Re-posts itself every 200 ms until the lock is released. There is no retry
                // limit.
                if (ConnectServerThread.isConnectLocked()) {
                    final Handler handler2 = this.bill.handler;
                    if (handler2 != null) {
                        handler2.sendEmptyMessageDelayed(4, 200L);
                        return;
                    }
                }
                // A null handler here ends polling without starting components.
                if (this.bill.handler != null) {
                    ActivityBill.initComponents(this.bill);
                }
            }
        }
        else {
            this.bill.loadingLayout.setVisibility(View.VISIBLE);
            this.bill.failedLayout.setVisibility(View.GONE);
            ((TextView)this.bill.loadingLayout.findViewById(R.id.describe_msg)).setText(message.getData().getString("msg"));
            // Only the loading-payment text gets the animation. Any other text hides the image.
            if (message.getData().getString("msg").equals(this.bill.getString(R.string.loading_payment))) {
                // Load the loading animation into the image view, signed with the app version
                d_2 cacheOptions = new d_2().e(j.c_4);
                i requestManager = c_2.d(this.bill.getApplicationContext());
                Integer resourceId = R.drawable.loading;
                Objects.requireNonNull(requestManager);
                Context context = requestManager.c_4;
                h requestBuilder = new h<>(requestManager.b_4, requestManager, Drawable.class, context);
                requestBuilder.i_2 = resourceId;
                requestBuilder.j_2 = true;
                String packageName = context.getPackageName();
                c.b.a.m.g signature = c.b.a.r.a_2.a.get(packageName);
                // One signature is kept per package name, so later loads reuse it instead of
                // reading package info again.
                if (signature == null) {
                    PackageInfo packageInfo;
                    try {
                        packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException ex) {
                        Log.e("AppVersionSignature", "Cannot resolve info for" + context.getPackageName(), ex);
                        packageInfo = null;
                    }
                    // Without package info a random UUID is used, so the key then differs each
                    // time one has to be built.
                    String version = packageInfo != null ? String.valueOf(packageInfo.versionCode)
                            : UUID.randomUUID().toString();
                    c.b.a.r.c_2 versionKey = new c.b.a.r.c_2(version);
                    // putIfAbsent returns any value already stored, so racing callers all use the
                    // first one saved.
                    signature = c.b.a.r.a_2.a.putIfAbsent(packageName, versionKey);
                    if (signature == null) {
                        signature = versionKey;
                    }
                }
                requestBuilder.a(new d_2().l(signature));
                requestBuilder.a(cacheOptions);
                ImageView imageView = this.bill.loadingImage;
                c.b.a.s.i.a();
                Objects.requireNonNull(imageView, "Argument must not be null");
                d_2 options = requestBuilder.g;
                if (!d_2.f(options.b, 2048) && options.o && imageView.getScaleType() != null) {
                    switch (h$a.$SwitchMap$android$widget$ImageView$ScaleType[imageView.getScaleType().ordinal()]) {
                        case 1:
                            options = options.clone().g(c.b.a.m.p.b.j.b, new c.b.a.m.p.b.g());
                            break;
                        case 2:
                            options = options.clone().g(c.b.a.m.p.b.j.c_4, new c.b.a.m.p.b.h());
                            options.z = true;
                            break;
                        case 3:
                        case 4:
                        case 5:
                            options = options.clone().g(c.b.a.m.p.b.j.a, new n());
                            options.z = true;
                            break;
                        case 6:
                            options = options.clone().g(c.b.a.m.p.b.j.c_4, new c.b.a.m.p.b.h());
                            options.z = true;
                            break;
                        default:
                            break;
                    }
                }
                e_2 glideContext = requestBuilder.f_2;
                Class transcodeClass = requestBuilder.d;
                Objects.requireNonNull(glideContext.d);
                c.b.a.q.g.d_2 target;
                if (Bitmap.class.equals(transcodeClass)) {
                    target = new c.b.a.q.g.b_2(imageView);
                } else {
                    // Only Bitmap or a Drawable subtype can be shown. Any other class throws.
                    if (!Drawable.class.isAssignableFrom(transcodeClass)) {
                        throw new IllegalArgumentException("Unhandled class: " + transcodeClass
                                + ", try .as*(Class).transcode(ResourceTranscoder)");
                    }
                    target = new c.b.a.q.g.c_2(imageView);
                }
                requestBuilder.c(target, null, options);
            }
            else {
                this.bill.loadingImage.setVisibility(View.GONE);
            }
        }
    }
}
