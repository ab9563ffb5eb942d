/*
 * Fault report screen in which the activity itself is the click listener for the back label, the
 * back image button and the send button, dispatching on view id. Both back controls open
 * AboutSetActivity through AppUtil.openActivity. A Handler maps status messages onto the send
 * button and toasts: code 1 disables the button and shows a loading label, code 2 restores it, and
 * code 3 shows a result toast chosen by arg1.
 */
package com.lornevan.source.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import core.projector.source.util.AppUtil;

import com.lornevan.projector_source.R;

public class
FaultDiagnosisActivity extends Activity implements
		View.OnClickListener {
	public TextView backView;
	public ImageButton backImageBtn;

	public Button sendBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fault_diagnosis_activity);

		// 赋值对象
		backView = (TextView) findViewById(R.id.fault_report_back);
		backView.setOnClickListener(this); // 添加监听器

		sendBtn = (Button) findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(this);
		backImageBtn = (ImageButton) findViewById(R.id.fault_report_back_imagebtn);
		backImageBtn.setOnClickListener(this); // 添加监听器

		EditText et1 = (EditText) findViewById(R.id.otherText);
		EditText et2 = (EditText) findViewById(R.id.emailText);
		CheckBox cb1 = (CheckBox) findViewById(R.id.checkbox1);
		CheckBox cb2 = (CheckBox) findViewById(R.id.checkbox2);
		CheckBox cb3 = (CheckBox) findViewById(R.id.checkbox3);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// Falls through, so either back control takes the same path.
		case R.id.fault_report_back:
		case R.id.fault_report_back_imagebtn:
			AppUtil.openActivity(this, AboutSetActivity.class);
			break;
		case R.id.sendBtn:
			break;
		}
	}

	/**
	 * Created on the main thread, so messages posted from any thread are handled where the button
	 * may be changed.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1: // sending started
				// Keeps the button disabled until a code 2 message re-enables it, which blocks a
				// second send meanwhile.
				sendBtn.setEnabled(false);
				sendBtn.setText(R.string.fault_report_btn_loading);
				break;
			case 2: // sending finished
				sendBtn.setEnabled(true);
				sendBtn.setText(R.string.fault_diagnosis_btn);
				break;
			case 3: // report result, status in arg1
				// An arg1 of 0 means error, 1 success and 2 the null-info case; any other value
				// shows no toast.
				switch (msg.arg1) {
				case 2:
					Toast.makeText(FaultDiagnosisActivity.this,
							getText(R.string.fault_report_result_info_null), Toast.LENGTH_SHORT)
							.show();
					break;
				case 0:
					Toast.makeText(FaultDiagnosisActivity.this,
							getText(R.string.fault_report_result_info_error),
							Toast.LENGTH_SHORT).show();
					break;
				case 1:
					Toast.makeText(FaultDiagnosisActivity.this,
							getText(R.string.fault_report_result_info_success),
							Toast.LENGTH_SHORT).show();
					break;
				}
				break;
			}
		}
	};
}
