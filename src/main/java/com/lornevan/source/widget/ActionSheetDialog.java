/*
 * Builds a device-list sheet anchored at the bottom of the screen. builder() must run first,
 * because it inflates the layout, finds every view and creates the Dialog, and the other methods
 * use those fields. setSheetItem turns maps into SheetItem entries whose click broadcasts a
 * connect intent, and show() rebuilds one row per entry before showing the dialog. The sheet also
 * has a scan row that opens CaptureActivity after a camera permission check and a button that
 * opens USBShareDialog. setDeviceListShow switches between the device list and the load and guide
 * layouts.
 */
package com.lornevan.source.widget;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lornevan.projector_source.R;
import com.lornevan.source.tcds.CaptureActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActionSheetDialog {
	/**
	 * Request code sent with the camera permission request from the scan row.
	 */
	public static final int REQ_CODE_PERMISSION = 1;
	private Display display;
	private Dialog dialog;
	private TextView txt_title;
	private TextView txt_cancel;
	private LinearLayout lLayout_content;
	private ScrollView sLayout_content;
	private boolean showTitle = false;
	private List<SheetItem> sheetItemList = new ArrayList<ActionSheetDialog.SheetItem>();
	private String selectDeviceName;
	private Context context;
	private LinearLayout load_layout;
	private LinearLayout guild_layout;
	private LinearLayout scan_layout;
	private ImageButton goto_usb_settings;

	public ActionSheetDialog(Context context) {
		this.context = context;
		WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();
	}

	/**
	 * Returns this so that calls can be chained, e.g. new
	 * ActionSheetDialog(ctx).builder().setTitle(t).
	 */
	public ActionSheetDialog builder() {
		// 获取Dialog布局

		View view = LayoutInflater.from(context).inflate(R.layout.view_actionsheet, null);
		// 设置Dialog最小宽度为屏幕宽度
		view.setMinimumWidth(display.getWidth());
		// 获取自定义Dialog布局中的控件
		sLayout_content = (ScrollView) view.findViewById(R.id.sLayout_content);
		lLayout_content = (LinearLayout) view.findViewById(R.id.lLayout_content);
		load_layout = (LinearLayout) view.findViewById(R.id.load_linearlayout_id);
		guild_layout = (LinearLayout) view.findViewById(R.id.guild_layout);
		scan_layout = (LinearLayout) view.findViewById(R.id.scan_layout_id);
		goto_usb_settings = (ImageButton) view.findViewById(R.id.goto_usb_settings);
		goto_usb_settings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				USBShareDialog dialog = new USBShareDialog(context);
				dialog.show();
			}
		});
		scan_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT >= 23) {
					if (ContextCompat.checkSelfPermission(context,
							Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
						// context must be an Activity here or the cast throws; this branch only
						// requests the permission and does not start the capture screen.
						ActivityCompat.requestPermissions((Activity) context, new String[] { Manifest.permission.CAMERA },
								REQ_CODE_PERMISSION);
					} else {
						startCaptureActivityForResult();
					}
				} else {
					startCaptureActivityForResult();
				}

			}
		});
		txt_title = (TextView) view.findViewById(R.id.txt_title);
		txt_cancel = (TextView) view.findViewById(R.id.txt_cancel);
		txt_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// 定义Dialog布局和参数
		dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
		dialog.setContentView(view);
		Window dialogWindow = dialog.getWindow();
		// Bottom-left gravity with x and y offsets of 0 keeps the sheet flush with the screen's
		// bottom-left corner.
		dialogWindow.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.x = 0;
		lp.y = 0;
		dialogWindow.setAttributes(lp);

		return this;
	}

	/**
	 * Only false has an effect, dismissing the dialog; true does nothing.
	 */
	public void showDialog(boolean flag) {
		if (!flag) {
			dialog.dismiss();
		}

	}

	/**
	 * The scanner options travel in a bundle under SETTING_BUNDLE: beep and vibration on, exposure
	 * off, both mode bytes 0.
	 */
	private void startCaptureActivityForResult() {
		Intent intent = new Intent(context, CaptureActivity.class);

		Bundle bundle = new Bundle();
		bundle.putBoolean("NEED_BEEP", true);
		bundle.putBoolean("NEED_VIBRATION", true);
		bundle.putBoolean("NEED_EXPOSURE", false);
		bundle.putByte("FLASHLIGHT_MODE", (byte) 0);
		bundle.putByte("ORIENTATION_MODE", (byte) 0);
		intent.putExtra("SETTING_BUNDLE", bundle);

		context.startActivity(intent);
	}

	public ActionSheetDialog setTitle(String title) {
		showTitle = true;
		// Needs builder() first, since txt_title is created there.
		txt_title.setText(title);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	/**
	 * Static, so one click throttle is shared by every ActionSheetDialog instance.
	 */
	private static long lastClickTime;

	private static final int MIN_CLICK_DELAY_TIME = 1000;

	// Returns true when at least MIN_CLICK_DELAY_TIME ms have passed since the last click
	public static boolean isFastClick() {
		boolean flag = false;
		long curClickTime = System.currentTimeMillis();
		// Example: clicks at 4500 and 5000 ms are 500 ms apart, so the second returns false.
		// lastClickTime still moves to 5000, so a steady run of clicks less than 1000 ms apart
		// keeps returning false. The very first click passes through the zero check.
		if ((curClickTime - lastClickTime) >= MIN_CLICK_DELAY_TIME
				|| lastClickTime == 0) {
			flag = true;
		}
		lastClickTime = curClickTime;
		return flag;
	}

	/**
	 * Replaces the stored items and switches to the list view but adds no rows; show() builds
	 * them. Each map needs String values under name, address, width and height and an Integer
	 * under type; a missing type throws when unboxed.
	 */
	public ActionSheetDialog setSheetItem(List<Map<String, Object>> itemList) {
		setDeviceListShow(true);
		if (sheetItemList == null) {
			sheetItemList = new ArrayList<SheetItem>();
		} else {
			sheetItemList.clear();
		}

		for (Map<String, Object> map : itemList) {
			sheetItemList.add(new SheetItem((String) map.get("name"), (String) map.get("address"), (String) map.get("width"),
					(String) map.get("height"), (int) map.get("type"), new OnSheetItemClickListener() {

						@Override
						public void onClick(final String name, final String address, final String width, final String height) {
							// A click within 1000 ms of the previous one is ignored.
							if (isFastClick()) {
								Intent intent = new Intent("broadcast.msg.tcds.notice.connect");
								intent.putExtra("address", address);
								intent.putExtra("name", name);
								intent.putExtra("width", width);
								intent.putExtra("height", height);
								// Set before the broadcast so that getSelecltDeviceName returns
								// the device just chosen.
								selectDeviceName = name;
								context.sendBroadcast(intent);
							}

						}
					}));
		}
		return this;
	}

	public void setDeviceListShow(boolean flag) {
		if (flag) {
			load_layout.setVisibility(View.GONE);
			guild_layout.setVisibility(View.GONE);
			sLayout_content.setVisibility(View.VISIBLE);
		} else {
			load_layout.setVisibility(View.VISIBLE);
			guild_layout.setVisibility(View.VISIBLE);
			sLayout_content.setVisibility(View.GONE);
		}
	}

	// 设置条目布局
	public void setSheetItems() {
		// A null or empty list returns before removeAllViews, so rows already shown stay in place.
		if (sheetItemList == null || sheetItemList.size() <= 0) {
			return;
		}
		int size = sheetItemList.size();
		// 添加条目过多的时候控制高度
		if (size >= 7) {
			LayoutParams params = (LayoutParams) sLayout_content.getLayoutParams();
			params.height = display.getHeight() / 2;
			sLayout_content.setLayoutParams(params);
		}
		// 循环添加条目
		lLayout_content.removeAllViews();
		for (int i = 1; i <= size; i++) {
			SheetItem sheetItem = sheetItemList.get(i - 1);
			final String name = sheetItem.name;
			final String address = sheetItem.address;
			final String width = sheetItem.width;
			final String height = sheetItem.height;
			final int type = sheetItem.type;

			String strItem = sheetItem.name;
			final OnSheetItemClickListener listener = sheetItem.itemClickListener;
			
			View v1 = LayoutInflater.from(context).inflate(R.layout.qrdevicelist, null);
			TextView dnameView = (TextView) v1.findViewById(R.id.text_id);
			ImageView usb_iv = (ImageView)v1.findViewById(R.id.usb_iv);
			// Example: a 30-character name shows as its first 22 characters plus "...", 25
			// characters in all.
			if (strItem.length()>22){
				strItem=strItem.substring(0, 22) +"...";
			}
			dnameView.setText(strItem);
			// Type 2 gets usb_pic_3 and every other type gets usb_pic_5; the icon is visible in
			// both cases.
			if (type==2){
				usb_iv.setVisibility(View.VISIBLE);
				usb_iv.setBackgroundResource(R.drawable.usb_pic_3);
			}else{
				usb_iv.setVisibility(View.VISIBLE);
				usb_iv.setBackgroundResource(R.drawable.usb_pic_5);
			}
			
			View click_id = v1.findViewById(R.id.click_layout_id);
			click_id.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the item's captured values to that item's listener, which for
					// setSheetItem entries is the throttled broadcast.
					listener.onClick(name, address, width, height);
				}
			});
			lLayout_content.addView(v1);
		}
	}

	public void show() {
		setSheetItems();
		dialog.show();
	}

	public String getSelecltDeviceName() {
		return selectDeviceName;
	}

	public void setSelectDeviceName(String name) {
		selectDeviceName = name;
	}

	public List<SheetItem> getSheetItemList() {
		return sheetItemList;
	}

	/**
	 * One device row; width and height are kept as text and passed unchanged to the connect
	 * broadcast.
	 */
	public class SheetItem {
		public int type;
		public String name;
		public String address;
		public String width;
		public String height;
		SheetItemColor color;
		OnSheetItemClickListener itemClickListener;

		public SheetItem(String name, String address, String width, String height, int type,
				OnSheetItemClickListener itemClickListener) {
			super();
			this.name = name;
			this.address = address;
			this.width = width;
			this.height = height;
			this.color = color;
			this.type = type;
			this.itemClickListener = itemClickListener;
		}

	}

	public enum SheetItemColor {
		/**
		 * Each constant holds a hex color string, which getName returns in place of the constant's
		 * own name.
		 */
		Blue("#037BFF"), Red("#FD4A2E"), BLACK("#666666");

		private String name;

		private SheetItemColor(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	public interface OnSheetItemClickListener {
		void onClick(String name, String address, String width, String height);
	}
}
