/*
 * Builds and parses int-framed control messages sent through a ControlMsgClient, as a lazily
 * created singleton that needs setCmc and setContext before messages flow. A 107 register reply is
 * decoded through JNIUtil and answered with a 108 message carrying JNIUtil.getReply's result,
 * followed by a 103 login. A 104 login reply starts a daemon thread that sends a 105 heartbeat
 * every five seconds while the client is connected, then broadcasts an intent.
 */
package com.lornevan.source.msg;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lornevan.mina.common.ControlDataStructure;
import com.lornevan.mina.common.DataStructureManage;
import com.lornevan.mina.msg.ControlMsgClient;
import com.lornevan.st.jni.JNIUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.mina.core.buffer.IoBuffer;

public class MsgProtocol {
	private static final String TAG = "MsgProtocol";
	
	private Context context;
	private ControlMsgClient cmc;
	private static MsgProtocol INSTANCE = null;

	/**
	 * The first call creates the instance and later calls return it, so the client and context set
	 * on it are shared by all callers.
	 */
	public static MsgProtocol getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new MsgProtocol();
		} 
		return INSTANCE;
	}
	
	public void sendHeartbeat(){
		ControlDataStructure ds = DataStructureManage.getControlDataStructure();
		ds.getData().putInt(105);
		ds.getData().putInt(0);
		ds.getData().flip();
		cmc.sendMsg(ds);
	}
	
	public void receiveHeartbeat(){
		ControlDataStructure ds = DataStructureManage.getControlDataStructure();
		ds.getData().putInt(105);
		ds.getData().putInt(0);
		ds.getData().flip();
		cmc.sendMsg(ds);
	}
	
	public void setCmc(ControlMsgClient cmc) {
		this.cmc = cmc;
	}
	
	public void receiveRigestMsg(ControlDataStructure ds){
		// After the command int comes a status int, then a length int, then that many bytes, which
		// JNIUtil turns into text.
		int status = ds.getData().getInt();
		int dataLen = ds.getData().getInt();
		byte[] datas = new byte[dataLen];
		ds.getData().get(datas);
		JNIUtil jni = new JNIUtil();
		String registerInfo = jni.getString(datas, datas.length);
		if(!registerInfo.equals("")){
			// The text is read as newline-separated key=value lines, and a line whose key is
			// SESSIONID in any case has its value logged, e.g. "SessionId=abc" logs abc.
			String[] strs = registerInfo.split("\n");
			for(String s : strs){
				String k = s.split("=")[0];
				if(k.equalsIgnoreCase("SESSIONID")){
					String sessionID = s.split("=")[1];
					
					Log.i(TAG, "Register device session id :"+ sessionID);
					
				}
			}
			int sum = jni.getReply(registerInfo.getBytes(), registerInfo.getBytes().length);
			// The register answer goes out before the login request, so the peer receives 108 and
			// then 103.
			sendRegistMsg(sum);
			sendLoginMsg();
			
		}else
			Log.i(TAG,"Register message is null");
	}
	
	private void sendRegistMsg(int sum){
		ControlDataStructure ds = DataStructureManage.getControlDataStructure();
		ds.getData().putInt(108);
		ds.getData().putInt(sum);
		ds.getData().putInt(4);
		ds.getData().putInt(5);
		ds.getData().flip();
		cmc.sendMsg(ds);
	}
	
	private void sendLoginMsg(){
		ControlDataStructure ds = DataStructureManage.getControlDataStructure();
		ds.getData().putInt(103);
		ds.getData().putInt(0);
		// 48 is the payload length that follows: the 16-byte zero-padded buffer holding the user
		// name plus the 32 hex characters of the MD5 password.
		ds.getData().putInt(48);
		String userName = "ma_uuid";
		String password = "000000";
		IoBuffer bf = IoBuffer.allocate(16);
		bf.put(userName.getBytes());
		bf.flip();
		ds.getData().put(bf.array());
		password = getMD5Str(password);
		ds.getData().put(password.getBytes());
		ds.getData().flip();
		cmc.sendMsg(ds);
		
	}
	
	public void receiveLoginMsg(ControlDataStructure ds){
		int code = ds.getData().getInt();
		ControlDataStructure cds = DataStructureManage.getControlDataStructure();
		cds.getData().putInt(104);
		cds.getData().putInt(code);
		cds.getData().flip();
		DataStructureManage.reUse(cds);
		heartbeatThread();
		
		Intent i = new Intent("broadcast.msg.init.jni");
		context.sendBroadcast(i);
	}
	
	  public static String getMD5Str(String str)  
	    {  
	        MessageDigest messageDigest = null;  
	          
	        try  
	        {  
	            messageDigest = MessageDigest.getInstance("MD5");  
	  
	            messageDigest.reset();  
	  
	            messageDigest.update(str.getBytes("UTF-8"));  
	        }  
	        catch (NoSuchAlgorithmException e)  
	        {  
	            System.out.println("NoSuchAlgorithmException caught!");  
	        }  
	        catch (UnsupportedEncodingException e)  
	        {  
	            e.printStackTrace();  
	        }  
	          
	        // Each digest byte becomes two lowercase hex characters, with a leading zero for
	        // values below 0x10, e.g. 0x0a gives "0a", so 16 bytes give 32 characters.
	        byte[] byteArray = messageDigest.digest();  
	          
	        StringBuffer md5StrBuff = new StringBuffer();  
	          
	        for (int i = 0; i < byteArray.length; i++)  
	        {              
	            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)  
	            {  
	                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));  
	            }  
	            else  
	            {  
	                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));  
	            }  
	        }  
	          
	        return md5StrBuff.toString();  
	    }  
	
	public void heartbeatThread(){
		Thread thread = new Thread(){
			MsgProtocol mp = MsgProtocol.getInstance();
			@Override
			public void run() {
				// Connection state is checked once per five-second cycle. An interrupt only cuts
				// one sleep short, because it is caught and the loop goes on.
				while(cmc.isConnect()){
					mp.sendHeartbeat();
					try {
						Thread.sleep(5000L);
					} catch (InterruptedException e) {
					}
				}
		 }
		};
		thread.setDaemon(true);
		thread.setName("heartbeatThread");
		thread.start();
	 }
	
	public void setContext(Context context) {
		this.context = context;
	}
}
