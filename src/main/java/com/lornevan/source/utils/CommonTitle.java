/*
 * Wires a shared title bar and bottom bar inside an Activity. initTitleLayout finds the title
 * views, keeps them in static fields, and makes the title icon swap a fragment into
 * R.id.main_content, chosen by a flag that names the current screen. setTitle, setDelay,
 * isShowDelay and setDelayIcon act on those stored views, so initTitleLayout must have run for the
 * current layout first. The delay text and the delay icon replace each other when tapped, and the
 * choice is saved as the "delayIcon" preference.
 */
package com.lornevan.source.utils;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevan.projector_source.R;
import com.lornevan.source.activity.AlbumItemFragment;
import com.lornevan.source.activity.AlbumsFragment;
import com.lornevan.source.activity.MainOperationFragment;
import com.lornevan.source.activity.MusicsFragment;
import com.lornevan.source.activity.SourceMainNewActivity;
import com.lornevan.source.activity.VideosFragment;
import com.lornevan.source.activity.filemanager.FileManagerFragment;
import com.lornevan.source.activity.setting.SystemSettingFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonTitle {
	
	/**
	 * Views from the Activity last given to initTitleLayout; each call replaces them, and they are
	 * null before the first call.
	 */
	private static TextView text;
	private static TextView delay;
	private static ImageView delayIcon;
	/**
	 * Read when the icon is clicked, not at setup, and passed to AlbumItemFragment as "imagelist"
	 * for the "photos_show" flag.
	 */
	static PhotoUpImageBucket photoUpImageBucket;
	private static SharedPreferences sharedPreferences;

	public static void initTitleLayout(int layid,String title,final Activity context,final String flag){
		sharedPreferences = context.getSharedPreferences("td_preferences",Context.MODE_PRIVATE);
		text = (TextView) context.findViewById(R.id.common_title_text);
		text.setText(title);
		
		delay = (TextView) context.findViewById(R.id.common_title_delay);
		delayIcon = (ImageView) context.findViewById(R.id.common_title_delayIcon);
		
		// Each view hides itself, shows the other and saves which one is shown, so isShowDelay can
		// restore that choice.
		delay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delay.setVisibility(View.GONE);
				delayIcon.setVisibility(View.VISIBLE);
				sharedPreferences.edit().putBoolean("delayIcon", true).commit();
			}
		});
		delayIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delayIcon.setVisibility(View.GONE);
				delay.setVisibility(View.VISIBLE);
				sharedPreferences.edit().putBoolean("delayIcon", false).commit();
			}
		});
		
		ImageView btn = (ImageView) context.findViewById(R.id.common_title_icon);
		btn.setImageResource(layid);
		// Leads back to the parent of the current screen, e.g. "photos_list" goes to
		// AlbumsFragment and "video_play" to VideosFragment. A flag that matches no case does
		// nothing.
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if("main".equals(flag)){
					changeCurrentFragment(new SystemSettingFragment(), context);
				}else if("photos".equals(flag) || "config".equals(flag)){
					changeCurrentFragment(new MainOperationFragment(), context);
				}else if("configDetail".equals(flag)){
					changeCurrentFragment(new SystemSettingFragment(), context);
				}else if("photos_list".equals(flag)){
					changeCurrentFragment(new AlbumsFragment(), context);
				}else if("photos_show".equals(flag)){
					// Built inline because the fragment needs the bucket in its arguments.
					FragmentManager fm = context.getFragmentManager();
					FragmentTransaction transaction = fm.beginTransaction();
					AlbumItemFragment photos = new AlbumItemFragment();
					Bundle bundle = new Bundle();
					bundle.putSerializable("imagelist", photoUpImageBucket);
					photos.setArguments(bundle);
					transaction.replace(R.id.main_content, photos);
					transaction.commit();
				}else if("video".equals(flag)){
					changeCurrentFragment(new MainOperationFragment(), context);
				}else if("video_play".equals(flag)){
					changeCurrentFragment( new VideosFragment(), context);
				}else if("music".equals(flag)){
					changeCurrentFragment(new MainOperationFragment(), context);
				}else if("music_play".equals(flag)){
					changeCurrentFragment(new MusicsFragment(), context);
				}else if("filemanager".equals(flag)){
					changeCurrentFragment(new MainOperationFragment(), context);
				}else if("filemanager_sdcard".equals(flag) || "file_video".equals(flag) || "file_music".equals(flag) || "file_photo".equals(flag)){
					changeCurrentFragment(new FileManagerFragment(), context);
				}else if("apk".equals(flag) || "zip".equals(flag) || "txt".equals(flag)){
					changeCurrentFragment(new FileManagerFragment(), context);
				}else if(context.getString(R.string.text_air_title).equals(flag)){
					changeCurrentFragment(new MainOperationFragment(), context);
				}else if(context.getString(R.string.text_control_title).equals(flag)){
					changeCurrentFragment(new MainOperationFragment(), context);
				}else if(context.getString(R.string.text_main_activity_share).equals(flag)){
					changeCurrentFragment(new MainOperationFragment(), context);
				}
			}
		});
		
	}

	public static void setPhotoUpImageBucket(PhotoUpImageBucket mphotoUpImageBucket){
		photoUpImageBucket = mphotoUpImageBucket;
	}

	public static void setTitle(String title){
		text.setText(title);
	}
	public static void setDelay(String delay){
		CommonTitle.delay.setText(delay);
	}

	/**
	 * VISIBLE shows the view chosen by the saved preference and makes the other INVISIBLE, which
	 * keeps its space. Any other value is applied to both views.
	 */
	public static void isShowDelay(int type){
		if(type == View.VISIBLE){
			if(sharedPreferences.getBoolean("delayIcon", false)){
				delay.setVisibility(View.INVISIBLE);
				delayIcon.setVisibility(type);
			}else{
				delayIcon.setVisibility(View.INVISIBLE);
				delay.setVisibility(type);
			}
		}else{
			delayIcon.setVisibility(type);
			delay.setVisibility(type);
		}
	}
	
	/**
	 * The null check makes this callable before initTitleLayout; it then returns false.
	 */
	public static boolean getVisibleDelay(){
		if(delay != null && delayIcon != null){
			if(delay.getVisibility() == View.VISIBLE || delayIcon.getVisibility() == View.VISIBLE){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Accepts only a non-empty string of digits, so "85" is used while "-5" and "12ms" are
	 * ignored. Under 20 gives signal_4, 20 to 99 gives signal_3, 100 to 199 gives signal_2, and
	 * 200 or more gives signal_1; for example 85 gives signal_3.
	 */
	public static void setDelayIcon(String delay) {
		if( delay == null){
			return;
		}
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(delay);
		if( "".equals(delay) || !isNum.matches()){
			return;
		}
		int del = Integer.parseInt(delay);
		if (del < 20) {
			delayIcon.setImageResource(R.drawable.signal_4);
		} else if (del >= 20 && del < 100) {
			delayIcon.setImageResource(R.drawable.signal_3);
		} else if (del >= 100 && del < 200) {
			delayIcon.setImageResource(R.drawable.signal_2);
		} else {
			delayIcon.setImageResource(R.drawable.signal_1);
		}
	}

	/**
	 * Replaces the content without adding to the back stack; a null Activity is ignored.
	 */
	public static void changeCurrentFragment(Fragment fg,Activity context){
		if(null != context){
			FragmentManager fm = context.getFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.main_content, fg);
			transaction.commit();
		}
	}
	/**
	 * The views are kept in locals here, unlike initTitleLayout. A click reacts only when the
	 * Activity's class is exactly SourceMainNewActivity, not a subclass, and then shows a short
	 * toast.
	 */
	public static void initBottomLayout(int layid,String title, final Activity context){
		ImageView btn = (ImageView) context.findViewById(R.id.common_bottom_icon);
		btn.setImageResource(layid);
		
		TextView text = (TextView) context.findViewById(R.id.common_bottom_text);
		text.setText(title);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(SourceMainNewActivity.class.equals(context.getClass())){
					Toast.makeText(context, "设置", Toast.LENGTH_SHORT).show();
					return;
				}
			}
		});
	}
}
