/*
 * Keeps ordinary links inside the web view and hands any URL containing "weixin" or "alipay" to
 * another app through an ACTION_VIEW intent. If that start fails, it logs the error and shows a
 * one-button alert. The alert's message is chosen by the same substring test. Finished page loads
 * are only logged.
 */
package app.projector.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lornevan.projector_source.R;
import com.lornevan.showscreen.activity.ActivityAccountManager;

public class AccountWebViewClient extends WebViewClient {

    /**
     * Used to start the intent, look up strings and host the alert, so it must be a live activity.
     */
    public final ActivityAccountManager activity;

    public AccountWebViewClient(ActivityAccountManager act) {
        super();
        activity = act;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.i("ActivityAccountManager", "onPageFinished(): "+url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i("ActivityAccountManager", "shouldOverrideUrlLoading(): "+url);
        // Plain substring match anywhere in the URL, so an https page whose query merely contains
        // "alipay" is also sent out as an intent instead of being loaded.
        if (url.contains("weixin") || url.contains("alipay")) {
            try {
                final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.i("ActivityAccountManager", url, e);
                String message;
                if (url.contains("weixin")) {
                    message = activity.getString(R.string.wechat_not_install);
                } else {
                    message = activity.getString(R.string.alipay_not_install);
                }

                AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setMessage(message);
                dialog.setPositiveButton(activity.getString(R.string.usb_share_cancel),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                dialog.show();
            }
        } else {
            view.loadUrl(url);
        }
        // True tells the WebView this client handled the URL, which is why the else branch must
        // call loadUrl itself.
        return true;
    }
}
