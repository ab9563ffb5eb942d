/*
 * Screen for choosing the stream encoding (H264 or SFC), with two test actions: broadcasting a
 * connect request for a typed IP, and uploading a fixed local video file over FTP to a typed host.
 * The chosen row index is stored as "quality" in td_preferences. When the activity was started
 * with the "connect" extra, a change also broadcasts broadcast.msg.quality.onchange and closes the
 * screen. The upload reports its status through the handler, and progress broadcasts reach the
 * same handler through ProgressReceiver.
 */
package com.lornevan.source.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import core.projector.source.adapter.DensityListAdapter;
import core.projector.source.util.ActivityStack;
import core.projector.source.util.FtpUtil;

import com.lornevan.projector_source.R;
import com.lornevan.source.utils.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * @info 画质设置页面
 */
public class DensitySetActivity extends Activity {
	public EditText testConnectIp;
	public ListView listView;
	public SharedPreferences prefs;

	/**
	 * Created on the main thread along with the activity, so worker-thread messages are handled
	 * where views may be touched. The message codes are: 1 upload started, 2 connect failed, 3
	 * upload error with the cause in obj, and 4 progress in obj, shown with a percent sign in
	 * ftpProgress.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(DensitySetActivity.this, "开始上传！", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(DensitySetActivity.this, "连接失败！", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(DensitySetActivity.this, "上传失败！:"+msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 4:
				TextView tv = (TextView)findViewById(R.id.ftpProgress);
				if(msg.obj != null) {
					tv.setText(msg.obj.toString()+"%");
				}
				break;
			}
		};
	};
	
	public EditText ftpIpEdit;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.density_set_activity);
		prefs= getSharedPreferences("td_preferences", 0);
		// Read once here and captured by the list click listener below; when it is true, choosing
		// a quality also broadcasts and closes the screen.
		boolean connect = getIntent().getBooleanExtra("connect", false);
		
		ActivityStack.getInstance().activities.add(this);
		ImageButton backbtn = (ImageButton) findViewById(R.id.back_btn);

		backbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DensitySetActivity.this.finish();
			}
		});

		Button btn = (Button) findViewById(R.id.test_connect_id);
		testConnectIp = (EditText) findViewById(R.id.test_connect_ip);

		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hands the typed address to any receiver of this action and closes the screen
				// without waiting for a result.
				Intent intent = new Intent(
						"broadcast.msg.screen.connecting");
				intent.putExtra("test_connect_ip",
						testConnectIp.getText().toString());
				sendBroadcast(intent);
				DensitySetActivity.this.finish();
			}
		});
		
		IntentFilter filter = new IntentFilter("ftp.upload.progress");
		// From Android 13 the receiver can be marked not exported; on older versions the sender
		// permission from Constants limits who can deliver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, Constants.RECEIVER_PERMISSION, null);
		}
		ftpIpEdit = (EditText) findViewById(R.id.ftpIpEditText);
		findViewById(R.id.ftpUploadBtn).setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(DensitySetActivity.this, ftpIpEdit.getText(), Toast.LENGTH_SHORT).show();
				// Network work must stay off the main thread; results come back only as handler
				// messages.
				new Thread(new Runnable(){

					@Override
					public void run() {
						try{
							boolean flg = FtpUtil.connect("/sdcard",ftpIpEdit.getText().toString(), 12023, "", "");
							if(flg){
								handler.obtainMessage(1).sendToTarget();
								File file = new File("/sdcard/test.mp4");
								// The upload goes through FtpUtil.client and runs only after
								// connect returned true.
								FtpUtil.upload("", file, FtpUtil.client,DensitySetActivity.this,ftpIpEdit.getText().toString());
							}else{
								handler.obtainMessage(2).sendToTarget();
							}
						}catch(Exception e){
							e.printStackTrace();
							handler.obtainMessage(3,e.getCause()).sendToTarget();
						}
					}
					
				}).start();
			}
		});
		

		listView = (ListView) findViewById(R.id.list_density_view);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		Map<String, Object> map;
		map = new HashMap<String, Object>();
		map.put("name", "H264");
		map.put("desc", getText(R.string.high_definition_desc));
		items.add(map);
		
		map = new HashMap<String, Object>();
		map.put("name", "SFC");
		map.put("desc", "备用");
		items.add(map);
		
		DensityListAdapter adapter = new DensityListAdapter(this, items);

		 listView.setAdapter(adapter);
		 
		 // The stored index matches the list position (0 is H264, 1 is SFC), so the default of 0
		 // checks H264 on first run.
		 int i = prefs.getInt("quality", 0);
		 listView.setItemChecked(i, true);
		 
		 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 @Override
			 public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			 long arg3) {
				 SharedPreferences.Editor editor = prefs.edit();
				 // The position is stored unchanged; for example, tapping SFC stores 1.
				 switch(position) {
				 case 0:
					 editor.putInt("quality", 0);
					 break;
				 case 1:
					 editor.putInt("quality", 1);
					 break;
				 }
				 editor.commit();
				 
				 if(connect) {
					 //发送广播
					 Intent intent = new Intent("broadcast.msg.quality.onchange");
					 sendBroadcast(intent);
					 DensitySetActivity.this.finish();
				 }
			 }
		 });
	}

	public class ProgressReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();

			// progress falls back to 0 when the extra is missing and travels boxed as a Long in
			// msg.obj to the handler's case 4.
			if ("ftp.upload.progress".equals(actionName)) {
				long progress = intent.getLongExtra("progress", 0);
				Log.i("progress", progress+"");
				handler.obtainMessage(4,progress).sendToTarget();
			}
		}
	};
	public ProgressReceiver receiver =  new ProgressReceiver();
	@Override
	public void onDestroy() {
		ActivityStack.getInstance().activities.remove(this);
		// receiver is assigned at construction and registered in onCreate, so it is unregistered
		// here.
		if(receiver!=null){
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
}
