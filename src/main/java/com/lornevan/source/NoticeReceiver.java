/*
 * Opens GuideActivity when it receives the "action.msg.broadcast.startguide" broadcast and does
 * nothing for any other action.
 */
package com.lornevan.source;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NoticeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String broadcastAction = intent.getAction();
		//收到广播action
		if(broadcastAction.equals("action.msg.broadcast.startguide")){
			Intent guideIntent = new Intent(context, GuideActivity.class);
			// A receiver's context has no activity task, so NEW_TASK is required to start an
			// activity from it.
			guideIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(guideIntent);
		}
		
	}
	
	
}
