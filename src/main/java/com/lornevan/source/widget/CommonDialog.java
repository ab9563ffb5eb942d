/*
 * Shows a confirm dialog for a download. The content text comes from a constructor, and the views
 * are looked up in onCreate, so the view getters and setProgress only work once the dialog has
 * first been shown. Pressing submit broadcasts "broadcast.msg.download.start" and turns the dialog
 * into a progress view that stays open and is updated through setProgress. Pressing cancel
 * notifies the optional OnCloseListener with confirm false, then dismisses.
 */
package com.lornevan.source.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornevan.projector_source.R;

public class CommonDialog extends Dialog implements android.view.View.OnClickListener {
	// 内容
	private String content;
	private Context mContext;
	private OnCloseListener listener;
	private TextView contentTxt;
	private TextView progressTxt;
	private Button submitBtn;
	private Button cancelBtn;
	// 确定文字和取消文字的显示内容
	private String positiveName, negativeName;

	// 提示框标题
	private String title;

	/**
	 * Null until onCreate has run.
	 */
	public TextView getContentTxt() {
		return contentTxt;
	}

	public void setContentTxt(TextView contentTxt) {
		this.contentTxt = contentTxt;
	}

	public Button getSubmitBtn() {
		return submitBtn;
	}

	public void setSubmitTxt(Button submitBtn) {
		// Replaces only the stored reference; the click listener set in initView stays on the
		// button found there.
		this.submitBtn = submitBtn;
	}

	private View dialog_divider;
	private LinearLayout dialog_ll_bottom;

	public CommonDialog(Context context) {
		super(context, R.style.MyDialog);
		mContext = context;
	}

	public CommonDialog(Context context, int theme, String content) {
		super(context, theme);
		this.mContext = context;
		this.content = content;
	}

	/**
	 * Only this constructor sets the close listener; with the others, cancel just dismisses.
	 */
	public CommonDialog(Context context, int theme, String content, OnCloseListener listener) {
		super(context, theme);
		this.mContext = context;
		this.content = content;
		this.listener = listener;
	}

	protected CommonDialog(Context context, boolean canCancel, DialogInterface.OnCancelListener cancelListener) {
		// canCancel and cancelListener go to Dialog; no content is set, so the text view keeps its
		// layout text.
		super(context, canCancel, cancelListener);
		mContext = context;
	}

	/**
	 * 设置对话框标题
	 */
	public CommonDialog setTitle(String title) {
		this.title = title;
		return this;
	}

	/**
	 * 设置确定按钮的文字和显示内容
	 */
	public CommonDialog setPositiveButton(String name) {
		this.positiveName = name;
		return this;
	}

	/**
	 * 设置取消按钮的文字和显示内容
	 */
	public CommonDialog setNegativeButton(String name) {
		this.negativeName = name;
		return this;
	}

	public interface OnCloseListener {
		void onClick(Dialog dialog, boolean confirm);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_commom);
		// A touch outside the dialog does not close it.
		setCanceledOnTouchOutside(false);
		initView();
	}

	private void initView() {
		contentTxt = (TextView) findViewById(R.id.updateinfo);
		// With null content the layout's own text stays.
		if (content != null) {
			contentTxt.setText(content);
		}
		progressTxt = (TextView) findViewById(R.id.updateProgress);
		submitBtn = (Button) findViewById(R.id.submit);
		submitBtn.setOnClickListener(this);
		cancelBtn = (Button) findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(this);
		dialog_divider = findViewById(R.id.dialog_divider);
		dialog_ll_bottom = (LinearLayout) findViewById(R.id.dialog_ll_bottom);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit:
			// Start the download and switch the dialog to progress display
			Intent i = new Intent("broadcast.msg.download.start");
			mContext.sendBroadcast(i);
			contentTxt.setText(mContext.getResources().getString(R.string.updateinfo));
			// Both buttons are hidden, so the dialog can no longer be closed from them, and the
			// listener is not told about the confirm.
			dialog_ll_bottom.setVisibility(View.INVISIBLE);
			dialog_divider.setVisibility(View.INVISIBLE);
			contentTxt.setVisibility(View.INVISIBLE);
			progressTxt.setVisibility(View.VISIBLE);
			progressTxt.setText(mContext.getResources().getString(R.string.updateinfo));
			break;

		case R.id.cancel:
			if (listener != null) {
				listener.onClick(this, false);
			}
			// The listener runs before dismiss, while the dialog is still showing.
			this.dismiss();
			break;

		default:
			break;
		}
	}

	public void setProgress(String str) {
		// Fails with a null reference if called before onCreate, because progressTxt is only found
		// there.
		progressTxt.setText(str);
	}
}
