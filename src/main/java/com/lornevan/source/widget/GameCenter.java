/*
 * Hosts a page bundled in the app's assets inside a WebView that the caller supplies. It turns the
 * page's download requests into APK downloads through the system DownloadManager, and opens the
 * downloaded file when the download completes. The first call to init configures the WebView,
 * loads the page and registers a receiver for download broadcasts; later calls only reload the
 * page. Two static maps, shared by every instance, track the downloads: one maps each download id
 * to its source URL so a repeated request can be spotted, and one maps it to the target file path
 * so the receiver can build the view intent.
 */
package com.lornevan.source.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import androidx.core.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevan.projector_source.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameCenter {

    /**
     * Maps each id returned by DownloadManager.enqueue to the URL it was started from. Because the
     * map is static, entries outlive any one instance. contains scans it for a repeat URL.
     */
    private static HashMap<Long, String> downloadList = new HashMap<>();
    /**
     * Maps the same ids to the absolute path of the file in the public Downloads folder. The
     * receiver reads it to find the APK, and remove clears it together with downloadList.
     */
    private static HashMap<Long, String> downloadPath = new HashMap<>();

    WebView webView;
    private WebSettings settings;
    private ProgressBar gamecenter_pb;
    private Context mContext;
    private LinearLayout webview_error_page;
    private LinearLayout webview_refresh;
    private ImageView webview_refresh_iv;
    private TextView apk_download_warn;
    private DownloadCompleteReceiver receiver;

    /**
     * Set by the first init call. It separates the one-time WebView setup from a plain reload.
     */
    boolean init;
    /**
     * Set directly by init, then overwritten in onPageFinished based on how often "index" appears
     * in the finished URL.
     */
    public static boolean isIndex;
    final String URL = "file:///android_asset/www/dist/index.html";

    /**
     * Only stores the views; nothing is configured until init runs.
     */
    public GameCenter(Context context, WebView webView, LinearLayout webview_error_page, LinearLayout webview_refresh, ImageView webview_refresh_iv,
                      ProgressBar gamecenter_pb) {
        this.mContext = context;
        this.webView = webView;
        this.gamecenter_pb = gamecenter_pb;
        this.webview_error_page = webview_error_page;
        this.webview_refresh = webview_refresh;
        this.webview_refresh_iv = webview_refresh_iv;
    }

    /**
     * Registers at most one receiver per instance, because a non-null receiver returns early, so
     * repeated init calls don't stack registrations. It subscribes to both the download-complete
     * and notification-clicked actions, but onReceive acts only on download complete.
     */
    private void setDownloadRecevie() {
        if (receiver != null) return;
        receiver = new DownloadCompleteReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        mContext.registerReceiver(receiver, intentFilter);
    }

    public void init() {
        webview_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.rotate);
                LinearInterpolator lin = new LinearInterpolator();
                operatingAnim.setInterpolator(lin);
                if (operatingAnim != null) {
                    webview_refresh_iv.startAnimation(operatingAnim);
                }
                // The error page is hidden and the page reloaded only when a network is available;
                // otherwise the spin animation runs and nothing else changes.
                if (isNetworkConnected(mContext)) {
                    webView.setVisibility(View.VISIBLE);
                    webview_error_page.setVisibility(View.GONE);
                    if (init) {
                        webView.loadUrl(URL);
                    }
                }
            }
        });
        // The first call applies the settings and clients below and then loads URL; every later
        // call only reloads URL.
        if (!init) {
            init = true;
            settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);// 支持js
            // Serves resources from cache when a cached copy exists, even a stale one, and uses
            // the network only otherwise.
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            String cacheDirPath = mContext.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
            settings.setAppCachePath(cacheDirPath);
            settings.setAllowFileAccess(true);
            settings.setAppCacheEnabled(true);
            settings.setUseWideViewPort(false);
            settings.setLoadsImagesAutomatically(true);
            settings.setDomStorageEnabled(true);
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            settings.setLoadWithOverviewMode(true);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            webView.setDownloadListener(new MyWebViewDownLoadListener());
            // Exposes this object to the page's JavaScript under the name "webViewSetting".
            webView.addJavascriptInterface(this, "webViewSetting");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Keeps every navigation inside this WebView instead of handing the URL to
                    // another app; returning true tells the WebView the load is handled.
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (appearNumber(url, "index") > 1) {
                        isIndex = true;
                    } else {
                        isIndex = false;
                    }
                    // On the first completed load, this hides the progress bar and reveals the
                    // WebView.
                    if (gamecenter_pb.getVisibility() == View.VISIBLE) {
                        gamecenter_pb.setVisibility(View.GONE);
                    }
                    if (webView.getVisibility() == View.GONE) {
                        webView.setVisibility(View.VISIBLE);
                    }
                    super.onPageFinished(view, url);
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                }
            });
            webView.loadUrl(URL);
        } else {
            webView.loadUrl(URL);
        }
        // Set before the load completes, so onPageFinished can still overwrite it afterwards.
        isIndex = true;
        setDownloadRecevie();
    }

    public void isWarnShow() {
        if (isNetworkConnected(mContext) && isMobile(mContext)) {
            apk_download_warn.setVisibility(View.VISIBLE);
        } else {
            apk_download_warn.setVisibility(View.GONE);
        }
    }

    /**
     * For each download request from the page, decides between asking the user to confirm and
     * reporting that the same URL is already downloading.
     */
    private class MyWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // contains returns -1 when no tracked download came from this URL, which leads to a
            // fresh confirmation dialog.
            Long getDownloadID = contains(url);
            if (getDownloadID == -1) {
                GameApkDownloadDialog downloadDialog = new GameApkDownloadDialog(mContext, url, contentDisposition, mimetype);
                downloadDialog.show();
                downloadDialog.isWarnShow();
            } else {
                // getStatus is true only for a download that is pending, running or paused; in
                // that case the user just gets a toast and nothing new is enqueued.
                boolean status = getStatus(getDownloadID);
                if (status) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.text_game_download_started), Toast.LENGTH_SHORT).show();
                } else {
                    GameApkDownloadDialog downloadDialog = new GameApkDownloadDialog(mContext, url, contentDisposition, mimetype);
                    downloadDialog.show();
                    downloadDialog.isWarnShow();
                    // Drops every tracked id whose download is not in progress, including this
                    // URL's earlier id, so confirming the new dialog stores a fresh id for the
                    // URL.
                    remove(downloadList);
                }
            }
        }
    }

    /**
     * Confirmation dialog for one download. Confirm enqueues it through the outer startDownload
     * and shows a toast; cancel only closes the dialog. Both dismiss it.
     */
    public class GameApkDownloadDialog extends Dialog implements View.OnClickListener {
        private Button confirmBtn;
        private Button cancelBtn;
        private String url;
        private String contentDisposition;
        private String mimeType;
        private Context mContext;
        private TextView apk_download_warn;

        /**
         * Leaves url, contentDisposition and mimeType null, so confirming from a dialog built this
         * way passes a null url to startDownload.
         */
        public GameApkDownloadDialog(Context context) {
            super(context, R.style.MyDialog);
            this.mContext = context;
        }

        public GameApkDownloadDialog(Context context, String url, String contentDisposition, String mimeType) {
            super(context, R.style.MyDialog);
            this.mContext = context;
            this.url = url;
            this.contentDisposition = contentDisposition;
            this.mimeType = mimeType;
        }

        protected GameApkDownloadDialog(Context context,
                                        boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
            this.mContext = context;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_game_apk_download);
            setCanceledOnTouchOutside(false);
            initView();
        }

        private void initView() {
            confirmBtn = (Button) findViewById(R.id.game_apk_download_confirm);
            confirmBtn.setOnClickListener(this);
            cancelBtn = (Button) findViewById(R.id.game_apk_download_cancel);
            cancelBtn.setOnClickListener(this);
            apk_download_warn = (TextView) findViewById(R.id.apk_download_warn);
        }

        /**
         * apk_download_warn is looked up in onCreate, which runs on the first show(), so callers
         * invoke this after show(), as onDownloadStart does. It shows the mobile-data warning only
         * on an available mobile connection.
         */
        public void isWarnShow() {
            if (isNetworkConnected(mContext) && isMobile(mContext)) {
                apk_download_warn.setVisibility(View.VISIBLE);
            } else {
                apk_download_warn.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.game_apk_download_confirm:
                    startDownload(url, contentDisposition, mimeType);
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.text_game_download_start), Toast.LENGTH_SHORT).show();
                    this.dismiss();
                    break;
                case R.id.game_apk_download_cancel:
                    this.dismiss();
                    break;
            }
        }

    }

    /**
     * Returns false for a null context or when there is no active network; otherwise it returns
     * whether the active network is available.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Unlike isNetworkConnected, this does not check for a null context. It is true only when the
     * active network's type is TYPE_MOBILE.
     */
    public static boolean isMobile(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return true;
        } else
            return false;
    }


    @SuppressLint("NewApi")
    private void startDownload(String url, String contentDisposition, String mimeType) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedOverMetered(true);
        request.setMimeType(mimeType);
        request.setVisibleInDownloadsUi(false);
        request.setAllowedOverRoaming(true);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        // A millisecond timestamp gives each download its own file name of the form
        // "game_<millis>.apk", so repeated downloads of one URL don't collide.
        String filename = "game_" + System.currentTimeMillis() + ".apk";
        request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS, filename);
        DownloadManager downloadManager = (DownloadManager) mContext
                .getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadID = downloadManager.enqueue(request);
        // The path is rebuilt from the same public Downloads directory and the same file name, so
        // it matches the destination set on the request.
        downloadPath.put(downloadID, (Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)).getPath() + File.separator + filename);
        downloadList.put(downloadID, url);
        LogdownloadPath();
    }

    /**
     * Writes each tracked id and its path to the log under the tag "Source".
     */
    private void LogdownloadPath() {
        for (Long key : downloadPath.keySet()) {
            Log.i("Source", "downloadPath" + "--" + key + ":" + downloadPath.get(key));
        }
    }

    /**
     * Returns the key of the first entry whose URL equals the given one, or -1 when none does. If
     * one URL were stored under several ids, HashMap iteration order would decide which id is
     * returned.
     */
    private Long contains(String url) {
        Long id = -1L;
        for (Long key : downloadList.keySet()) {
            if (downloadList.get(key).equals(url)) {
                id = key;
                return id;
            }
        }
        return id;
    }

    /**
     * On a download-complete broadcast, looks up the file path recorded for the id and starts a
     * VIEW intent on that file with the MIME type the DownloadManager reports.
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                // If the id extra is missing it defaults to -1, which is never a key in
                // downloadPath, so path is null and nothing is opened.
                long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                String path = downloadPath.get(downloadID);
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                String mimeType = downloadManager.getMimeTypeForDownloadedFile(downloadID);
                // Falls back to the wildcard type when DownloadManager reports no MIME type for
                // the file.
                if (isEmpty(mimeType)) {
                    mimeType = "*/*";
                }
                Intent i = new Intent("android.intent.action.VIEW");
                if (path != null) {
                    File file = new File(path);
                    // If the file no longer exists at the recorded path, no intent is started.
                    if (!file.exists()) return;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // NEW_TASK is required because startActivity is called from a receiver's
                        // context, not from an Activity.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Uri apkUri = FileProvider.getUriForFile(context, "com.lornevan.projector_source", file);
                        //添加这一句表示对目标应用临时授权该Uri所代表的文件
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        i.setDataAndType(apkUri, mimeType);
                        context.startActivity(i);
                    } else {
                        Uri uri = Uri.parse("file://" + path);
                        if (uri != null) {
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.setDataAndType(uri, mimeType);
                            context.startActivity(i);
                        }
                    }

                }
            }
        }
    }

    /**
     * The parameter shadows the static field of the same name. Ids not in progress (failed,
     * successful, or unknown to DownloadManager) are collected first and removed afterwards;
     * removing entries while iterating keySet would throw ConcurrentModificationException. Each id
     * is removed from both maps.
     */
    private void remove(HashMap<Long, String> downloadList) {
        if (downloadList.size() > 0) {
            ArrayList<Long> removelist = new ArrayList<>();
            for (Long key : downloadList.keySet()) {
                if (!getStatus(key)) {
                    removelist.add(key);
                }
            }
            if (removelist.size() > 0) {
                for (Long temp : removelist) {
                    downloadList.remove(temp);
                    downloadPath.remove(temp);
                }
            }
        }
    }

    /**
     * Queries DownloadManager for the id. It returns true for pending, running or paused, and
     * false for failed, successful, or when the query yields no row. A non-null cursor is always
     * closed before returning.
     */
    public boolean getStatus(Long downloadID) {
        boolean isDownloading = false;
        DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadID);
        Cursor c = dm.query(query);
        if (c != null && c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_FAILED:
                    isDownloading = false;
                    break;
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    isDownloading = true;
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    isDownloading = false;
                    break;
                default:
                    break;
            }
        }
        if (c != null) {
            c.close();
        }
        return isDownloading;
    }

    /**
     * True for null or a zero-length sequence.
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * findText is compiled as a regular expression, so characters such as "." match any character.
     * Matches are counted without overlap: for example, appearNumber("aaa", "aa") returns 1.
     */
    public static int appearNumber(String srcText, String findText) {
        int count = 0;
        Pattern p = Pattern.compile(findText);
        Matcher m = p.matcher(srcText);
        while (m.find()) {
            count++;
        }
        return count;
    }

    /**
     * Shows the error page in place of the WebView when no network is available, and the reverse
     * otherwise; it does not reload the page.
     */
    public void resume() {
        if (!isNetworkConnected(mContext)) {
            webView.setVisibility(View.GONE);
            webview_error_page.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.VISIBLE);
            webview_error_page.setVisibility(View.GONE);
        }
    }
}
