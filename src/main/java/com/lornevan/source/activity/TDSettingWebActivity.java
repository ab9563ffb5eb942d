/*
 * Shows a device's settings page in a WebView with JavaScript enabled, loaded from port 8888 of
 * the host passed in the "address" extra. Script on the page can call openWifiSetting through the
 * "openSetting" object.
 */
package com.lornevan.source.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lornevan.projector_source.R;

public class TDSettingWebActivity extends Activity {
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_web_layout);
		final String address = getIntent().getStringExtra("address");
		WebView webview = (WebView) findViewById(R.id.settingWebView);
		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		webview.loadUrl("http://" + address + ":8888/app/index-app.html");
		// Exposes this activity's @JavascriptInterface methods to page script under the name
		// openSetting.
		webview.addJavascriptInterface(this, "openSetting");
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				// Links on the same host, compared case-insensitively, stay in the WebView. Others
				// go to any app that handles ACTION_VIEW and are dropped if there is none.
				// Returning true means the WebView never loads them on its own.
				if (address != null && address.equalsIgnoreCase(uri.getHost())) {
					view.loadUrl(url);
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Any load error sends the user to Wi-Fi settings and closes this screen.
				openWifiSetting();
				finish();
			}
		});
	}

	@JavascriptInterface
	public void openWifiSetting() {
		Intent wifiSettingsIntent = new Intent(
				android.provider.Settings.ACTION_WIFI_SETTINGS);
		startActivity(wifiSettingsIntent);
	}

}
