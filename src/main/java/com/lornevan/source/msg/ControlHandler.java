/*
 * Logs the lifecycle events of an Apache MINA session and closes the session on any exception.
 * Each received ControlDataStructure is routed by its leading int command to the shared
 * MsgProtocol instance, then returned to DataStructureManage for reuse.
 */
package com.lornevan.source.msg;

import android.util.Log;

import com.lornevan.mina.common.ControlDataStructure;
import com.lornevan.mina.common.DataStructureManage;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

public class ControlHandler extends IoHandlerAdapter {
	private static final String TAG = "ControlHandler";
	
	private MsgProtocol mp = MsgProtocol.getInstance();
	
	@Override
	public void sessionOpened(IoSession session) throws Exception {
		Log.i(TAG, "sessionOpened: " + session.getRemoteAddress());
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		Log.e(TAG, "exceptionCaught: " + session.getRemoteAddress(), cause);
		session.close(true);
	}

	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		ControlDataStructure ds = (ControlDataStructure) message;
		// Reading the command moves the buffer position past its four bytes, so the MsgProtocol
		// handlers start at the field that follows it.
		int command = ds.getData().getInt();
		switch(command){
		case 104:
			mp.receiveLoginMsg(ds);
			break;
		case 107:
			mp.receiveRigestMsg(ds);
			break;
		}
		// Runs for every message, so codes other than 104 and 107 are released without any other
		// action.
		DataStructureManage.reUse(ds);
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		Log.i(TAG, "sessionClosed: " + session.getRemoteAddress());
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		Log.i(TAG, "sessionCreated: " + session.getRemoteAddress());
	}
}
