/*
 * Full-screen guide screen without a title bar, showing a picture, an online help link, a "don't
 * show again" checkbox and a close button. The picture and the help page are chosen by the default
 * locale: a Chinese locale keeps the layout's image and opens the Chinese page, and any other
 * locale swaps in the English image and page. Every checkbox change is written straight into the
 * application's shared preferences under KEY_SHARED_NO_SHOW_DIALOG. The lifecycle overrides only
 * log.
 */
package com.lornevan.source.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;

import java.util.Locale;

public class ActivityLockGuild extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because requesting a window feature after the content is
		// set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.lock_app_guild_layout);

		// 根据不同的语言使用不同的图片。
		final Locale loc = Locale.getDefault();
		// Formatted as language, a hyphen, then country, for example "zh-CN" for Chinese in China.
		final String lang = String.format("%s-%s", loc.getLanguage(),
				loc.getCountry());
		if (lang.startsWith("zh_") || lang.startsWith("zh-")) {
			// 当前语言是中文。
		} else {
			ImageView imageView = (ImageView) findViewById(R.id.image_pic);
			imageView.setImageResource(R.drawable.img_lock_en);
		}

		// 查看帮助文档。
		TextView viewDocument = (TextView) findViewById(R.id.btn_view_document);
		viewDocument.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String url;
				if (lang.startsWith("zh_") || lang.startsWith("zh-")) {
					// 当前语言是中文。
					url = "http://www.docs-host.example/tcds/qa/?u=13";
				} else {
					url = "http://www.docs-host.example/en/tcdisplay/qa/?u=13";
				}
				Uri uri = Uri.parse(url);
				// ACTION_VIEW on an http URI passes the page to whatever browser the system
				// resolves.
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		// 下一次不再提示。
		CheckBox checkbox = (CheckBox) findViewById(R.id.checkbox_no_show);
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				MainApplication application = (MainApplication) getApplication();
				SharedPreferences.Editor editor = application.preferences.edit();
				editor.putBoolean("KEY_SHARED_NO_SHOW_DIALOG", isChecked);
				// commit writes synchronously, so the flag is stored before the screen can be
				// closed.
				editor.commit();
			}
		});

		// 关闭。
		Button btnClose = (Button) findViewById(R.id.close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i("ActivityLockGuild", "onPause()");
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.i("ActivityLockGuild", "onRestart()");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("ActivityLockGuild", "onResume(): " + this);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i("ActivityLockGuild", "onStart()");
	}
}
