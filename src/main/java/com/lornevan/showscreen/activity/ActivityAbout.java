/*
 * Shows the about screen: the app version reformatted from the package version name, website and
 * info texts chosen by the application's international setting, and a back control that closes the
 * screen. Three taps on the icon within one second of the first tap toggle the static debug flag
 * in AppState and the static test flag in ActivityAccountManager. A toast then shows the new debug
 * value.
 */
package com.lornevan.showscreen.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.projector.settings.ToastRunnable;
import app.state.AppState;

import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;

public class ActivityAbout extends Activity{

	public String logTag="ActivityMain";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.activity_about);

		((LinearLayout)findViewById(R.id.top_back)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// Three quick taps on the icon toggle the debug and test flags
		((ImageView)findViewById(R.id.icon_sigma)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap starts a new count when none is running or when a second or more has
				// passed since the first tap of the count; lastClickTime is set only on that first
				// tap. Taps at 0, 400 and 900 ms toggle the flags, while taps at 0, 600 and 1100
				// ms start over at the third tap.
				if (clickCount == 0 || (System.currentTimeMillis() - lastClickTime) >= 1000) {
					clickCount = 1;
					lastClickTime = System.currentTimeMillis();
				} else {
					clickCount++;
					if (clickCount >= 3) {
						clickCount = 0;
						// Both flags are static, so the change lasts for the process;
						// ActivityAccountManager reads flagTest when it builds its page URL.
						AppState.debug = !AppState.debug;
						ActivityAccountManager.flagTest = !ActivityAccountManager.flagTest;
						Log.i(logTag, new StringBuilder().append("###Change values: DEBUG ").append(AppState.debug)
								.append(", FLAG_TEST ").append(ActivityAccountManager.flagTest).toString());
						String text = new StringBuilder().append("Change DEBUG value: ").append(AppState.debug).toString();
						// The toast is queued on the main looper and shown after this click
						// handler returns.
						new Handler(Looper.getMainLooper()).post(new ToastRunnable(ActivityAbout.this, text));
					}
				}
			}
		});

		TextView tv = (TextView)findViewById(R.id.version);
		PackageManager pm = getPackageManager();
		// If the package lookup fails the version stays empty, split yields one element, and no
		// reformatting happens.
		String version = "";
		try {
			version = pm.getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String[] strVer = version.split("\\.");
		String text = "";
		String update = "";
		if (strVer.length >= 4) {
			for (int i = 0; i < strVer.length; i++) {
				if (i < 2) {
					text = new StringBuilder(text).append(strVer[i]).append(".").toString();
				} else {
					update = new StringBuilder(update)
							.append(update.equals("") && strVer[i].length() < 2 ? "0" : "")
							.append(strVer[i]).toString();
				}
			}
		}
		if (text.length() > 0) {
			version = text.substring(0, text.length() - 1) + " (Update " + update + ")";
		}
		tv.setText(getString(R.string.about_version, version));

		TextView website = (TextView)findViewById(R.id.official_website);
		TextView info1 = (TextView)findViewById(R.id.about_info1);
		TextView info2 = (TextView)findViewById(R.id.about_info2);

		// The international variant also hides the case_number view; the other variant leaves it
		// as laid out.
		if (((MainApplication)getApplication()).international) {
			findViewById(R.id.case_number).setVisibility(View.GONE);
			website.setText(R.string.text_official_website_tg_international);
			info1.setText(R.string.tc_menu_about_info1_international);
			info2.setText(R.string.tc_menu_about_info2_international);
		} else {
			website.setText(R.string.text_official_website_tg);
			info1.setText(R.string.tc_menu_about_info1);
			info2.setText(R.string.tc_menu_about_info2);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key code 4 is KEYCODE_BACK, which closes the screen like the back control.
		if(keyCode==4){
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * State of the triple-tap detector on the icon, kept between clicks and reset to 0 after each
	 * toggle.
	 */
	public int clickCount = 0;
	public long lastClickTime;
}
