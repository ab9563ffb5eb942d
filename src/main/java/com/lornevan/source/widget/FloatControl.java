/*
 * Builds and wires the four floating overlays for one activity (button, settings menu, drawing
 * canvas and the color and size panel) and switches among them. A single instance per activity is
 * kept through getInstance. Each component receives the activity, and all but the button also
 * receive this controller, so they can reach one another through the getters. The show methods
 * decide which overlay is visible by hiding the others before showing one.
 */
package com.lornevan.source.widget;

import android.app.Activity;
import android.util.Log;
import android.view.View;

public class FloatControl {
	final String TAG = "FloatControl";
	/**
	 * Shared across calls to getInstance and replaced when a different activity asks.
	 */
	private static FloatControl floatControl;
	private Activity activity;
	private FloatCanvas floatCanvas;
	private FloatButton floatButton;
	private FloatSettingInterface floatSettingInterface;
	private FloatColorAndSizeInterface floatColorAndSize;
	
	/**
	 * A new instance is created whenever the given activity differs from the one currently held;
	 * the old instance's overlays are removed first.
	 */
	public static FloatControl getInstance(Activity cx) {
		if (floatControl == null || floatControl.activity != cx) {
			if (floatControl != null) {
				floatControl.exitFloat();
			}
			floatControl = new FloatControl(cx);
		}
		return floatControl;
	}
	public void exitFloat(){
		floatButton.hide();
		floatSettingInterface.hide();
		// Every overlay is hidden, and the canvas's lines are cancelled before the canvas itself
		// is hidden.
		floatCanvas.cancelAllLine();
		
		floatCanvas.hide();
		floatColorAndSize.hide();
	}
	private FloatControl(Activity cx) {
		activity = cx;
		
		floatButton = new FloatButton(cx);
		floatSettingInterface = new FloatSettingInterface(cx,this);
		floatCanvas = new FloatCanvas(cx,this);
		// Built last; its constructor reads the stored size and color at once through the
		// activity's application.
		floatColorAndSize = new FloatColorAndSizeInterface(cx,this);
		initEvents();
	}

	private void initEvents() {
		 //点击悬浮按钮事件，点击悬浮按钮后，弹出工具菜单
		floatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is hidden first so that only the menu is visible, and the menu opens
				// at the button's position.
				floatButton.hide();//隐藏悬浮按钮			
				floatSettingInterface.show(floatButton.getModel(),floatButton.getFloatButtonPosition());// 显示工具菜单

			}
		});
	}
	//显示笔刷和颜色选择界面
	public void showInterfaceOfColorSize() {
		floatButton.hide();			
		floatCanvas.hide();//隐藏画笔			
		floatSettingInterface.hide();			
		floatColorAndSize.show();
	}
	 //显示悬浮按钮
	public void showFloatButton(){
		Log.i(TAG, "showFloatButton-> floatButton.getModel():"+floatButton.getModel());
		// The canvas stays visible only in MODEL_PAINT; in any other model it is hidden before the
		// button reappears.
		if (floatButton.getModel() == FloatButton.MODEL_PAINT) {
			floatCanvas.show();
		}else{
			floatCanvas.hide();//隐藏画笔
		}
		
		floatButton.show();//显示悬浮按钮
	}
	
	public FloatColorAndSizeInterface getFloatColorAndSize() {
		return floatColorAndSize;
	}

	public void setFloatColorAndSize(FloatColorAndSizeInterface floatColorAndSize) {
		this.floatColorAndSize = floatColorAndSize;
	}

	public FloatButton getFloatButton() {
		return floatButton;
	}

	public void setFloatButton(FloatButton floatButton) {
		this.floatButton = floatButton;
	}

	public FloatSettingInterface getFloatSettingInterface() {
		return floatSettingInterface;
	}

	public void setFloatSettingInterface(FloatSettingInterface floatSettingInterface) {
		this.floatSettingInterface = floatSettingInterface;
	}

	public FloatCanvas getFloatCanvas() {
		return floatCanvas;
	}

	public void setFloatCanvas(FloatCanvas floatCanvas) {
		this.floatCanvas = floatCanvas;
	}
}
