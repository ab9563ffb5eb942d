/*
 * Shows a screen with three buttons, each of which sends a broadcast carrying a fixed action
 * string. The strings are "broadcast.msg.connect", "broadcast.msg.disconnect" and
 * "broadcast.msg.close.server". None of the intents carries extras or a target component, so any
 * effect depends entirely on receivers registered elsewhere for those exact actions.
 */
package com.lornevan.source;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.lornevan.projector_source.R;

public class UdpSendActivity extends  Activity {
	
	public Button startButton;
	
	static {  
		Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {

				}
		};  
    }	
	
	public Button sendButton;
	public Button closeButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.udp_imi);	
		Log.i("------UdpSendActivity---","start CrashHandler...");
		
		sendButton = (Button)this.findViewById(R.id.send_button);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This action must match, character for character, the one a receiver registered,
				// or nothing happens.
				Intent intent=new Intent("broadcast.msg.disconnect");
				UdpSendActivity.this.sendBroadcast(intent);
			}
		});
		
		closeButton = (Button)this.findViewById(R.id.close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent("broadcast.msg.close.server");
				UdpSendActivity.this.sendBroadcast(intent);
			}
		});
		
        startButton = (Button)this.findViewById(R.id.start_button);
        startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Broadcasts are asynchronous, so the click returns at once, and the activity gets
				// no confirmation that a connection started.
				Intent intent=new Intent("broadcast.msg.connect");
				UdpSendActivity.this.sendBroadcast(intent);
			}
        });
	}
	@Override
	public void onDestroy() {
		super.onDestroy();

	}
}
