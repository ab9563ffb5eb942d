/*
 * Shows a full-screen overlay window with four brush-size buttons and six color buttons, and
 * stores the chosen size and color as ints in the application's shared preferences under
 * "key_paint_size" and "key_paint_color". On construction the layout is inflated, every button
 * sends its clicks to onClick, and initStatus reads the stored values to mark the current choice.
 * A click writes the new value first and then re-marks its row, so the stored preference and the
 * images stay in step. show and hide add and remove the one inflated view through the
 * WindowManager, guarded by the show flag. The close button hands control back to the settings
 * menu reached through the FloatControl.
 */
package com.lornevan.source.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;
import com.lornevan.source.utils.Constants;

public class FloatColorAndSizeInterface implements View.OnClickListener {
	/**
	 * The single inflated panel; it is added to and removed from the window manager as a whole and
	 * is never inflated again.
	 */
	View viewOfColorAndSize;
	/**
	 * True while the panel is attached to the window manager; show and hide check it so the view
	 * is not added twice or removed when absent.
	 */
	boolean show = false;
	ImageView btnClose;
	MyImageView paintSizeSmall;
	MyImageView paintSizeMiddle;
	MyImageView paintSizeBig;
	MyImageView paintSizeSupperBig;
	MyImageView paintColorRed;
	MyImageView paintColorYellow;
	MyImageView paintColorWhite;
	MyImageView paintColorPink;
	MyImageView paintColorGreen;
	MyImageView paintColorBlue;
	FloatControl floatControl;
	Activity activity;
	/**
	 * Null until the first show; after that the same layout params are reused for every later
	 * addView.
	 */
	WindowManager.LayoutParams paramsColorAndSize;

	public FloatColorAndSizeInterface(Activity ctx, FloatControl floatControl) {
		activity = ctx;
		this.floatControl = floatControl;
		// Order matters: initStatus calls changeBitmap on the buttons, so the views must be looked
		// up first.
		initCommopent();
		initStatus();
	}

	public void initCommopent() {
		// Inflated with a null parent because it becomes the root of its own overlay window, not
		// part of the activity's layout.
		viewOfColorAndSize = LayoutInflater.from(activity).inflate(R.layout.paint_brush_color_size, null);
		btnClose = (ImageView) viewOfColorAndSize.findViewById(R.id.btn_close);

		paintSizeSmall = (MyImageView) viewOfColorAndSize.findViewById(R.id.paint_size_1);
		paintSizeMiddle = (MyImageView) viewOfColorAndSize.findViewById(R.id.paint_size_2);
		paintSizeBig = (MyImageView) viewOfColorAndSize.findViewById(R.id.paint_size_3);
		paintSizeSupperBig = (MyImageView) viewOfColorAndSize.findViewById(R.id.paint_size_4);

		paintColorRed = (MyImageView) viewOfColorAndSize.findViewById(R.id.paint_color_red);
		paintColorYellow = (MyImageView) viewOfColorAndSize.findViewById(R.id.paint_color_yellow);
		paintColorWhite = (MyImageView) viewOfColorAndSize.findViewById(R.id.paint_color_white);
		paintColorPink = (MyImageView) viewOfColorAndSize.findViewById(R.id.paint_color_pink);
		paintColorGreen = (MyImageView) viewOfColorAndSize.findViewById(R.id.paint_color_green);
		paintColorBlue = (MyImageView) viewOfColorAndSize.findViewById(R.id.paint_color_blue);

		btnClose.setOnClickListener(this);
		paintSizeSmall.setOnClickListener(this);
		paintSizeMiddle.setOnClickListener(this);
		paintSizeBig.setOnClickListener(this);
		paintSizeSupperBig.setOnClickListener(this);
		paintColorRed.setOnClickListener(this);
		paintColorYellow.setOnClickListener(this);
		paintColorWhite.setOnClickListener(this);
		paintColorPink.setOnClickListener(this);
		paintColorGreen.setOnClickListener(this);
		paintColorBlue.setOnClickListener(this);
	}

	private void initStatus() {
		// Switching on the stored int requires the Constants values to be compile-time constants;
		// a stored value that matches no case leaves all four size images unchanged.
		switch (getPaintSize()) {
		case Constants.PREFERENCES_VALUE_PAINT_SIZE_SMALL:
			// Exactly one argument uses an _s drawable, in the position of the stored size; here
			// that is the first position.
			setSellectedSizBitmap(R.drawable.graf_brush01_s, R.drawable.graf_brush02, R.drawable.graf_brush03, R.drawable.graf_brush04);
			break;
		case Constants.PREFERENCES_VALUE_PAINT_SIZE_MIDDLE:
			setSellectedSizBitmap(R.drawable.graf_brush01, R.drawable.graf_brush02_s, R.drawable.graf_brush03, R.drawable.graf_brush04);
			break;
		case Constants.PREFERENCES_VALUE_PAINT_SIZE_MAX:
			setSellectedSizBitmap(R.drawable.graf_brush01, R.drawable.graf_brush02, R.drawable.graf_brush03_s, R.drawable.graf_brush04);

			break;
		case Constants.PREFERENCES_VALUE_PAINT_SIZE_XMAX:
			setSellectedSizBitmap(R.drawable.graf_brush01, R.drawable.graf_brush02, R.drawable.graf_brush03, R.drawable.graf_brush04_s);
			break;
		}

		// The six colors follow the same pattern; if the stored color matches none of them, no
		// color image is changed.
		int color = getPaintColor();
		if (color == Constants.PREFERENCES_VALUE_PAINT_COLOR_RED) {
			setSellectedeColorBitmap(R.drawable.graf_color_01_s, R.drawable.graf_color_02, R.drawable.graf_color_03, R.drawable.graf_color_04,
					R.drawable.graf_color_05, R.drawable.graf_color_06);
		} else if (color == Constants.PREFERENCES_VALUE_PAINT_COLOR_YELLOW) {
			setSellectedeColorBitmap(R.drawable.graf_color_01, R.drawable.graf_color_02_s, R.drawable.graf_color_03, R.drawable.graf_color_04,
					R.drawable.graf_color_05, R.drawable.graf_color_06);
		} else if (color == Constants.PREFERENCES_VALUE_PAINT_COLOR_WHITE) {
			setSellectedeColorBitmap(R.drawable.graf_color_01, R.drawable.graf_color_02, R.drawable.graf_color_03_s, R.drawable.graf_color_04,
					R.drawable.graf_color_05, R.drawable.graf_color_06);
		} else if (color == Constants.PREFERENCES_VALUE_PAINT_COLOR_PINK) {
			setSellectedeColorBitmap(R.drawable.graf_color_01, R.drawable.graf_color_02, R.drawable.graf_color_03, R.drawable.graf_color_04_s,
					R.drawable.graf_color_05, R.drawable.graf_color_06);
		} else if (color == Constants.PREFERENCES_VALUE_PAINT_COLOR_GREEN) {
			setSellectedeColorBitmap(R.drawable.graf_color_01, R.drawable.graf_color_02, R.drawable.graf_color_03, R.drawable.graf_color_04,
					R.drawable.graf_color_05_s, R.drawable.graf_color_06);
		} else if (color == Constants.PREFERENCES_VALUE_PAINT_COLOR_BLUE) {
			setSellectedeColorBitmap(R.drawable.graf_color_01, R.drawable.graf_color_02, R.drawable.graf_color_03, R.drawable.graf_color_04,
					R.drawable.graf_color_05, R.drawable.graf_color_06_s);
		}
	}

	/**
	 * Arguments are positional: the four resource ids go to the small, middle, big and largest
	 * buttons in that order, so a caller selects one button by passing its _s drawable in that
	 * slot.
	 */
	private void setSellectedSizBitmap(int resIdsmall, int resIdmiddle, int resIdbig, int resIdsupperBig) {
		paintSizeSmall.changeBitmap(resIdsmall);
		paintSizeMiddle.changeBitmap(resIdmiddle);
		paintSizeBig.changeBitmap(resIdbig);
		paintSizeSupperBig.changeBitmap(resIdsupperBig);
	}

	/**
	 * Six positional ids in the order red, yellow, white, pink, green, blue, matching the else-if
	 * chain in initStatus and the cases in onClick.
	 */
	private void setSellectedeColorBitmap(int resIdsColorRed, int resIdColorYellow, int resIdColorWhite, int resIdColorPink, int resIdColorGreen,
			int resIdColorBlue) {
		paintColorRed.changeBitmap(resIdsColorRed);
		paintColorYellow.changeBitmap(resIdColorYellow);
		paintColorWhite.changeBitmap(resIdColorWhite);
		paintColorPink.changeBitmap(resIdColorPink);
		paintColorGreen.changeBitmap(resIdColorGreen);
		paintColorBlue.changeBitmap(resIdColorBlue);
	}

	/**
	 * Releases each button's image through recycleBitmap and nulls the field; the null checks make
	 * a second call do nothing. After this, initStatus, the selection helpers and onClick must not
	 * run again, since they call the nulled buttons.
	 */
	public void recycleBitmap() {
		if (paintSizeSmall != null) {
			paintSizeSmall.recycleBitmap();
			paintSizeSmall = null;
		}
		if (paintSizeMiddle != null) {
			paintSizeMiddle.recycleBitmap();
			paintSizeMiddle = null;
		}
		if (paintSizeBig != null) {
			paintSizeBig.recycleBitmap();
			paintSizeBig = null;
		}
		if (paintSizeSupperBig != null) {
			paintSizeSupperBig.recycleBitmap();
			paintSizeSupperBig = null;
		}
		if (paintColorRed != null) {
			paintColorRed.recycleBitmap();
			paintColorRed = null;
		}
		if (paintColorYellow != null) {
			paintColorYellow.recycleBitmap();
			paintColorYellow = null;
		}
		if (paintColorWhite != null) {
			paintColorWhite.recycleBitmap();
			paintColorWhite = null;
		}
		if (paintColorPink != null) {
			paintColorPink.recycleBitmap();
			paintColorPink = null;
		}
		if (paintColorGreen != null) {
			paintColorGreen.recycleBitmap();
			paintColorGreen = null;
		}
		if (paintColorBlue != null) {
			paintColorBlue.recycleBitmap();
			paintColorBlue = null;
		}
	}

	public int getPaintSize() {
		MainApplication ma = ((MainApplication) activity.getApplication());
		// Falls back to the small size when nothing has been stored yet, so the first brush is the
		// one marked on a fresh start.
		return ma.preferences.getInt("key_paint_size", Constants.PREFERENCES_VALUE_PAINT_SIZE_SMALL);
	}

	public void savePaintSize(int size) {
		MainApplication ma = ((MainApplication) activity.getApplication());
		SharedPreferences.Editor ed = ma.preferences.edit();
		ed.putInt("key_paint_size", size);
		// commit writes synchronously before returning, so a getPaintSize call right after sees
		// the new value.
		ed.commit();
	}

	public int getPaintColor() {
		MainApplication ma = ((MainApplication) activity.getApplication());
		// Defaults to red when no color has been stored yet.
		return ma.preferences.getInt("key_paint_color", Constants.PREFERENCES_VALUE_PAINT_COLOR_RED);
	}

	public void savePaintColor(int color) {
		MainApplication ma = ((MainApplication) activity.getApplication());
		SharedPreferences.Editor ed = ma.preferences.edit();
		ed.putInt("key_paint_color", color);
		ed.commit();
	}

	public void setCloseBtnListener(View.OnClickListener l) {
		// Replaces this object as the close button's listener, so the default close handling in
		// onClick no longer runs unless the new listener does the same work.
		btnClose.setOnClickListener(l);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_close:
			// The panel is removed first, then the settings menu is reopened with the float
			// button's current model and position.
			hide();
			floatControl.getFloatSettingInterface().show(floatControl.getFloatButton().getModel(), floatControl.getFloatButton().getFloatButtonPosition());
			break;
		case R.id.paint_size_1:
			// Each size and color case saves before updating the images; for example, tapping
			// paint_size_3 stores PREFERENCES_VALUE_PAINT_SIZE_MAX and passes graf_brush03_s in
			// the third slot.
			savePaintSize(Constants.PREFERENCES_VALUE_PAINT_SIZE_SMALL);
			setSellectedSizBitmap(R.drawable.graf_brush01_s, R.drawable.graf_brush02, R.drawable.graf_brush03, R.drawable.graf_brush04);
			break;
		case R.id.paint_size_2:
			savePaintSize(Constants.PREFERENCES_VALUE_PAINT_SIZE_MIDDLE);
			setSellectedSizBitmap(R.drawable.graf_brush01, R.drawable.graf_brush02_s, R.drawable.graf_brush03, R.drawable.graf_brush04);
			break;
		case R.id.paint_size_3:
			savePaintSize(Constants.PREFERENCES_VALUE_PAINT_SIZE_MAX);
			setSellectedSizBitmap(R.drawable.graf_brush01, R.drawable.graf_brush02, R.drawable.graf_brush03_s, R.drawable.graf_brush04);
			break;
		case R.id.paint_size_4:
			savePaintSize(Constants.PREFERENCES_VALUE_PAINT_SIZE_XMAX);
			setSellectedSizBitmap(R.drawable.graf_brush01, R.drawable.graf_brush02, R.drawable.graf_brush03, R.drawable.graf_brush04_s);
			break;

		case R.id.paint_color_red:
			savePaintColor(Constants.PREFERENCES_VALUE_PAINT_COLOR_RED);
			setSellectedeColorBitmap(R.drawable.graf_color_01_s, R.drawable.graf_color_02, R.drawable.graf_color_03, R.drawable.graf_color_04,
					R.drawable.graf_color_05, R.drawable.graf_color_06);
			break;
		case R.id.paint_color_yellow:
			savePaintColor(Constants.PREFERENCES_VALUE_PAINT_COLOR_YELLOW);
			setSellectedeColorBitmap(R.drawable.graf_color_01, R.drawable.graf_color_02_s, R.drawable.graf_color_03, R.drawable.graf_color_04,
					R.drawable.graf_color_05, R.drawable.graf_color_06);
			break;
		case R.id.paint_color_white:
			savePaintColor(Constants.PREFERENCES_VALUE_PAINT_COLOR_WHITE);
			setSellectedeColorBitmap(R.drawable.graf_color_01, R.drawable.graf_color_02, R.drawable.graf_color_03_s, R.drawable.graf_color_04,
					R.drawable.graf_color_05, R.drawable.graf_color_06);
			break;
		case R.id.paint_color_pink:
			savePaintColor(Constants.PREFERENCES_VALUE_PAINT_COLOR_PINK);
			setSellectedeColorBitmap(R.drawable.graf_color_01, R.drawable.graf_color_02, R.drawable.graf_color_03, R.drawable.graf_color_04_s,
					R.drawable.graf_color_05, R.drawable.graf_color_06);
			break;
		case R.id.paint_color_green:
			savePaintColor(Constants.PREFERENCES_VALUE_PAINT_COLOR_GREEN);
			setSellectedeColorBitmap(R.drawable.graf_color_01, R.drawable.graf_color_02, R.drawable.graf_color_03, R.drawable.graf_color_04,
					R.drawable.graf_color_05_s, R.drawable.graf_color_06);
			break;
		case R.id.paint_color_blue:
			savePaintColor(Constants.PREFERENCES_VALUE_PAINT_COLOR_BLUE);
			setSellectedeColorBitmap(R.drawable.graf_color_01, R.drawable.graf_color_02, R.drawable.graf_color_03, R.drawable.graf_color_04,
					R.drawable.graf_color_05, R.drawable.graf_color_06_s);
			break;
		}
	}

	public void hide() {
		if (show) {
			// The flag is reset even when the view is null, so a later show will try to add the
			// view again.
			if (viewOfColorAndSize != null)
				((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).removeView(viewOfColorAndSize);
			show = false;
		}
	}

	public void show() {
		if (!show) {
			// The flag is set before adding. On the first call creatColorAndSizeInterface both
			// builds the params and adds the view, so exactly one of the two branches performs
			// addView.
			show = true;
			if (paramsColorAndSize != null)
				((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).addView(viewOfColorAndSize, paramsColorAndSize);
			else
				creatColorAndSizeInterface();
		}
	}

	public void creatColorAndSizeInterface() {
		paramsColorAndSize = new WindowManager.LayoutParams();
		WindowManager mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// O (26) and up get TYPE_APPLICATION_OVERLAY, N_MR1 (25) gets TYPE_PHONE. KITKAT
			// through N get TYPE_TOAST.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				paramsColorAndSize.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
				paramsColorAndSize.type = WindowManager.LayoutParams.TYPE_PHONE;
			} else {
				paramsColorAndSize.type = WindowManager.LayoutParams.TYPE_TOAST;
			}
		} else {
			// Releases below KITKAT also get TYPE_PHONE.
			paramsColorAndSize.type = WindowManager.LayoutParams.TYPE_PHONE;
		}

		// RGBA_8888 keeps an alpha channel, so translucent parts of the layout stay see-through
		// over what lies beneath.
		paramsColorAndSize.format = PixelFormat.RGBA_8888;
		// The window never takes key focus, so key events go to the windows behind it.
		paramsColorAndSize.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		// MATCH_PARENT in both dimensions makes the overlay cover the whole screen.
		paramsColorAndSize.width = WindowManager.LayoutParams.MATCH_PARENT;
		paramsColorAndSize.height = WindowManager.LayoutParams.MATCH_PARENT;
		mWindowManager.addView(viewOfColorAndSize, paramsColorAndSize);
	}
}
