/*
 * Hosts an account page bundled in the app's assets inside a WebView and lets that page call back
 * into the app. onCreate loads dist/index.html with query parameters s and lang, for example
 * ?s=0&lang=zh on a zh-CN device. s is 1 when the static flagTest is set, else 0; lang is zh when
 * the default locale string contains zh, otherwise en. onCreate also registers this activity as
 * the JavaScript object ActivityAccountManager. The page's callbacks store the account status in
 * MainApplication.retryCount and the account and phone through saveAccount. webReturn and
 * accountLogout also bring SourceMainNewActivity to the front and finish this screen.
 */
package com.lornevan.showscreen.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import app.projector.settings.AccountWebViewClient;

import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;
import com.lornevan.source.activity.SourceMainNewActivity;

import java.util.Locale;

public class ActivityAccountManager extends AppCompatActivity {

    private static final String TAG = "ActivityAccountManager";

    public WebView webView;
    /**
     * Set by ActivityAbout's triple tap and read only in onCreate, so a change applies the next
     * time this screen is created.
     */
    public static boolean flagTest = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_manager);

        webView = (WebView) findViewById(R.id.web_account_manager);

        // Remote debugging of the WebView contents is turned on only when the app is built
        // debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        //启用javascript,本地文件访问会用到
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // File access is enabled for the local page, while pages loaded from file URLs are not
        // given access to content from any origin.
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        //优先加载缓存内容
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        //设置WebViewClient
        webView.setWebViewClient(new AccountWebViewClient(this));
        //路径为assets/dist/index.html(assets目录为资源文件,默认位置 )
        webView.loadUrl("file:///android_asset/dist/index.html?s=" + (flagTest ? "1" : "0")
                + "&lang=" + (String.format("%s-%s", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry())
                .contains("zh") ? "zh" : "en")
        );

        //对应加载HTML Element中的Script标签代码
        webView.addJavascriptInterface(this, "ActivityAccountManager");
    }

    @JavascriptInterface
    public void webReturn() {
        Log.i(TAG, "webReturn()");
        Intent query = new Intent(getApplicationContext(), SourceMainNewActivity.class);
        query.putExtra("ACTION", "ACTION_UPDATE_VIP_STATUS");
        query.putExtra("result", true);
        query.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(query);
        finish();
    }

    @JavascriptInterface
    public void loginResult(int code, int status, String account, String phone, String vipsTime, String vipeTime) {
        Log.i(TAG, "loginResult: loginCode " + code + ", accountStatus " + status
                + ", accountName " + account + ", accountToken " + (phone != null ? "***" : null)
                + ", vipStartTime " + vipsTime + ", vipEndTime " + vipeTime);
        MainApplication app = (MainApplication) getApplication();

        if (code == -1) {
            app.retryCount = 0;
        } else if (code == 0) {
            app.retryCount = status;
            app.saveAccount(account, phone);
        }
    }

    @JavascriptInterface
    public void accountLogout() {
        Log.i(TAG, "accountLogout()");
        MainApplication mainApplication = (MainApplication) getApplication();
        mainApplication.saveAccount(null, null);
        mainApplication.retryCount = 0;
        Intent query = new Intent(getApplicationContext(), SourceMainNewActivity.class);
        query.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(query);
        finish();
    }

    @JavascriptInterface
    public void accountManagerResult(int status, String account, String phone, String vipsTime, String vipeTime) {
        Log.i(TAG, "accountManagerResult: accountStatus " + status
                + ", accountName " + account + ", accountToken " + (phone != null ? "***" : null)
                + ", vipStartTime " + vipsTime + ", vipEndTime " + vipeTime);
        MainApplication application = (MainApplication) getApplication();
        application.retryCount = status;
        application.saveAccount(account, phone);
    }

    @JavascriptInterface
    public void accountMessage(int status, String account, String phone) {
        Log.i(TAG, "accountMessage: accountStatus " + status + ", accountName " + account + ", accountToken "
                + (phone != null ? "***" : null));
        MainApplication application = (MainApplication) getApplication();
        application.retryCount = status;
        application.saveAccount(account, phone);
    }
}
