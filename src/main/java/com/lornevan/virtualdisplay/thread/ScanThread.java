/*
 * Watches for an Android device attached over adb and starts a native agent on it, sleeping a
 * second between ticks. Each tick calls deal, which first requires a local adb process running as
 * root. For a device not yet handled, deal pushes the arm or x86 agent binaries into
 * /data/local/tmp/imi, stops any old agent and launches the variant that matches the device's SDK
 * level. current_device records a started device, so later ticks whose serial equals it do
 * nothing. start, suspend and stop control the loop through myThread and threadSuspended, and all
 * shell work goes through ShellUtils.
 */
package com.lornevan.virtualdisplay.thread;

import android.util.Log;

import com.lornevan.virtualdisplay.Constants;
import com.lornevan.virtualdisplay.util.CPUTool;
import com.lornevan.virtualdisplay.util.ShellUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class ScanThread implements Runnable {
	final String TAG = "=ScanThread=";
	private static ScanThread INSTANCE = null;


	private Thread myThread;

	/**
	 * Read by the worker and toggled by suspend; it is volatile so the worker sees the change
	 * without taking the lock.
	 */
	private volatile boolean threadSuspended;

	private long interval = 1000;
	

	
	public static ScanThread getInstance(){
		if( INSTANCE == null )
		{
			INSTANCE=new ScanThread();
		}
		return INSTANCE;
	}
	
	
	public void start() {
		threadSuspended = false;
		myThread = new Thread(this, "ScanThread");
		myThread.start();
		scanSerialNumber  = "";
		serialNumber = "";
	}


	public void run() {
		Thread thisThread = Thread.currentThread();
		// The loop lives only while myThread still points at this thread; stop clears it, and the
		// interrupt wakes a sleep or wait so this check runs again.
		while (myThread == thisThread) {
			try {
				Thread.sleep(interval);
				deal();
				synchronized (this) {
					// Blocks after a tick while suspended; the notify in suspend wakes it when the
					// flag flips back.
					while (threadSuspended && myThread == thisThread)
						wait();
				}
			}
			catch (InterruptedException ELocal) {
				Log.e(TAG , thisThread.getName() + " is interrupted by InterruptedException." ,ELocal);
			}
		}
	}


	public void stop() {
		if(myThread != null){
		  suspend();
		  Thread moribund = myThread;
		  myThread = null;
		  moribund.interrupt();
		}

	}

	public synchronized void suspend() {
		// Toggles rather than sets, so each call flips between paused and running.
		threadSuspended = !threadSuspended;
		if (!threadSuspended)
			notify();
	}

	private void deal() {
		boolean suRes = checkADBRoot();
		if(!suRes){
			Log.i(TAG, "adb is not root");
			return;
		}
		scanDevice();
		// An empty serial forgets the handled device, so the same device is set up again once it
		// reappears.
		if( serialNumber.equals("")  ){
			current_device = "";
			Log.i(TAG,  "Scan devices result is null" );
			return ;
		}else{
			if(serialNumber.equals(current_device)){
				Log.i(TAG,  "device is deal" );
			}else{
				current_device = "";
				boolean cpuType = CPUTool.checkIfCPUx86();
				pushFile(cpuType);
				if(startCprocess()){
					current_device = scanSerialNumber;
				}
			}
		}
	}

	
	private boolean startCprocess(){
		boolean result = false;
		try {
			// Any agent left running is asked to exit or is killed before a new one starts;
			// failures here are ignored.
			cleanCProcess(false);
		} catch (IOException e) {
		}
		try {


			String sdkVersion = "";
			if(sdkVersion.equals(""))
			sdkVersion = getSystemParam("ro.build.version.sdk");
			int i = 0;
			// Makes up to three more tries, 200 ms apart, if build.prop yielded nothing.
			while(i++ < 3 && sdkVersion.equals("")){
				sdkVersion = getSystemParam("ro.build.version.sdk");
				Thread.sleep(200);
			}

		    Log.i(TAG, "scan device ["+serialNumber+"] remote sdk version : " + sdkVersion);

			String processName = "mobileagent";
			try{
				  Integer.parseInt(sdkVersion);
			}catch (Exception e){
				Log.i(TAG, "get sdk version error ,", e);
				return result;
			}

			// Example: SDK 28 selects mobileagent_pie, while SDK 19 keeps mobileagent.
			if(Integer.parseInt(sdkVersion) > 19){
				processName = processName+"_pie";
			}

			String agentFile = "/data/local/tmp/imi/"+processName;
			runCProcessThread(agentFile+"&");
			// ps on the device decides success; runCProcessThread has already waited a second for
			// the agent to appear.
			result = getRunStatus(agentFile);

		} catch (Exception e) {
			Log.i(TAG, "start c process error ", e);
			e.printStackTrace();
		}
		Log.i(TAG, "scan device ["+serialNumber+"] ,start c process result : " + result);
		return result;
	}


	private Thread runCThread = null;
	/**
	 * Passed to ShellUtils for the launch and kill commands.
	 */
	private static int timeOut = 3000;
	
	public boolean getRunStatus(String processName){
				String command = "adb -s "+serialNumber+" shell ps ";
				
				    String commandResult[] =	ShellUtils.execCommand(new String[]{ command}, false).successMsgStrs; 

				    boolean result = false;
					// This is a substring match, so the plain mobileagent path in checkCProcess
					// also matches a running mobileagent_pie.
					for (int i = 0; i < commandResult.length; i++) {
					    String s =commandResult[i];
					    if(s.contains(processName)){
					    	result = true;
					    	break;
					    }
					}

				  return result;
	}
	
	
	public void runCProcessThread(final String packageName){
		
		// A previous launcher thread is interrupted and dropped before a new one starts.
		if(runCThread != null){
			try {
				runCThread.interrupt();
			} catch (Exception e1) {		} 
			runCThread = null;
		}
		
		runCThread = new Thread(){
			public void run() {
				String s[] = new String[]{};
				try {
					 s = ShellUtils.execCommand(
			                    new String[] { "adb -s "+ serialNumber +" shell "+packageName+"&" },timeOut).successMsgStrs;
				}catch (IOException e11) {
					e11.printStackTrace();
				}
				
				
				/**
				 * 输出
				 */
				Log.i(TAG, "scan device ["+serialNumber+"] ,start c process result : " + Arrays.toString(s));
				runCThread = null;
			};
		};
		// Daemon, so this thread does not keep the JVM running.
		runCThread.setDaemon(true);
		runCThread.start();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {}
	}


	private String serialNumber = "";
	/**
	 * 获取手机属性值
	 */
	public synchronized String getSystemParam(String pro){
		    String value = "";
		    String[] strs = ShellUtils.execCommand(
	                    new String[] { "adb -s " + serialNumber + "  shell cat /system/build.prop " },
	                    false).successMsgStrs;
		    if( strs != null && strs.length > 0){
		    	// Every line containing the key overwrites value with the text after the first
		    	// '=', so the last match wins; for example, ro.build.version.sdk=28 yields 28.
		    	for( String s : strs ){
		    		 int index = s.indexOf( pro );
		    		 if( index != -1 ){
		    			 value = s.split("=")[1].trim();
		    		 }
		    	}
		    }
		    Log.i(TAG, "getSystemParam result:" + value);
		    return value;
	}
	
	private String current_device = "";
	private String scanSerialNumber = "";
	
	
	/**
	 * 推送文件
	 * @param x86
	 */
	private boolean pushFile(boolean x86){
		ShellUtils.execCommand("adb -s "+scanSerialNumber+" shell mkdir /data/local/tmp/imi");
		ShellUtils.execCommand("adb -s "+scanSerialNumber+" push "+ Constants.APP_PROCESS_NAME + "/5.0/" + (x86 ? "x86" : "arm")+"/ /data/local/tmp/imi/");
		ShellUtils.execCommand("adb -s "+scanSerialNumber+" shell chmod 755 /data/local/tmp/imi/*");
		return true;
	}

	/**
	 * 通过 ps 查看 adb 是否以 root 身份运行
	 */
	private boolean checkADBRoot(){
		    boolean result = false;
	   
	       String s2[] = ShellUtils.execCommand("ps |  grep adb").successMsgStrs; 
	     for(String s : s2){
	    	 // Accepts a root-owned adb line and excludes lines for adbd.
	    	 if(s.contains("adb") && s.contains("root") && !s.contains("adbd")){
	    		return true;
	    	 }
	     }
	       return result;
	}

	/**
	 * 获得正常的序号
	 */
	private String scanDevice() {
		String serialNumber = "";
		String[] results = ShellUtils.execCommand("adb devices").successMsgStrs;
		for (String result : results) {
			// The header 'List of devices attached' contains devices and is skipped. A line
			// 'ABC123 device' becomes ABC123, emulators are skipped, and the first match ends the
			// loop.
			if (result.indexOf("devices") == -1 && result.indexOf("device") != -1 && !result.contains("emulator")) {
				serialNumber = result.replace("device", "").trim();
				break;
			} else if (result.trim().indexOf("unauthorized") != -1) {
				Log.d(TAG, "scan device ["+result+"] status unauthorized ");
			} else if(result.trim().indexOf("offline") != -1){
				Log.d(TAG, "scan device ["+result+"] status offline ");
			}
		}
		return serialNumber;
	}

	/**
	 * 清理c进程
	 * 先用信号12，再用信号15，最后用信号9 清理进程
	 *
	 */
	private boolean cleanCProcess(boolean isRoot) throws IOException {
		Socket socket = null;
		// 通过 adb 转发端口
		ShellUtils.execCommand(
				new String[] { "adb -s " + serialNumber + "  forward tcp:16002  tcp:6665" },
				false);
		// 通过 socket 通知 c 进程退出
		try {
			// Local port 16002 was forwarded to device port 6665 just above, so this connects to
			// the agent and sends it the exit request.
			socket = new Socket("127.0.0.1", 16002);
			OutputStream out = socket.getOutputStream();
			out.write("exit_ma".getBytes());
			out.flush();
			Log.i(TAG, "scan device ["+serialNumber+"] ,socket clean C process success");
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "scan device ["+serialNumber+"] ,socket clean C process failure" , e);
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		try {
            // Gives the agent time to exit before ps is read.
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
		/**
		 * 用ps查找 c进程，通过信号清理c进程
		 */
		String[] psResults = ShellUtils.execCommand(
                new String[] { "adb -s " + serialNumber + " shell ps | grep mobileagent"  },
                false).successMsgStrs;
		Log.i(TAG, "scan device ["+serialNumber+"] ,find C process results :" + Arrays.toString(psResults));
		for (String psResult : psResults) {
			//正常结构应该是：root 2861 2774 1152 776 c0033000 6f0bbfd4 S /data/local/tmp/imi/mobileagent
			String[] psSplits = psResult.split(" ");
			Log.i(TAG, "scan device ["+serialNumber+"] ,command clean C process ,ps result :" + Arrays.toString(psSplits));
			// index counts non-blank tokens starting from 2. With 'root 2861 2774 ...', root makes
			// it 2 and fails parsing, while 2861 makes it 3 and is the PID that gets killed. Later
			// numbers push index past 3 and are ignored.
			int index = 1;
			for (String temp : psSplits) {
				if (!temp.trim().equals("")) {
					index++;
					try{
						Integer.parseInt(temp);
					}catch (Exception e){
						continue;
					}
					if(index == 3 ){
						String[] killResult ;
						// 先用信号12 清理进程
						if(isRoot){
							killResult = ShellUtils.execCommand(
									new String[] {"adb -s " + serialNumber + " shell","su", "kill -12 " + temp},timeOut).successMsgStrs; // 发送信号
						}else{
							killResult = ShellUtils.execCommand(
									new String[] {"adb -s " + serialNumber + " shell kill -12 " + temp},timeOut).successMsgStrs; // 发送信号
						}

						Log.i(TAG, "scan device ["+serialNumber+"] ,command clean C process pid:["+temp+"] result[12] : "+ Arrays.toString(killResult));
						// Signals escalate from 12 to 15 to 9, each sent only while ps still shows
						// an agent.
						if (checkCProcess()) {
							//还存在c进程
							if(isRoot){
								killResult = ShellUtils.execCommand(
									new String[] {"adb  -s " + serialNumber + " shell","su", "kill -15 " + temp},timeOut).successMsgStrs; // 发送信号
							}else {
								killResult = ShellUtils.execCommand(
										new String[] {"adb -s " + serialNumber + " shell kill -15 " + temp},timeOut).successMsgStrs; // 发送信号
							}
							Log.i(TAG, "scan device ["+serialNumber+"] ,command clean C process pid:["+temp+"] result[15] : "+ Arrays.toString(killResult));
							if (checkCProcess()) {
								if(isRoot){
									killResult = ShellUtils.execCommand(
										new String[] {"adb  -s " + serialNumber + " shell","su", "kill -9 " + temp},timeOut).successMsgStrs; // 发送信号
								}else{
									killResult = ShellUtils.execCommand(
											new String[] {"adb -s " + serialNumber + " shell kill -9 " + temp},timeOut).successMsgStrs; // 发送信号
								}
								Log.i(TAG, "scan device ["+serialNumber+"] ,command clean C process pid:["+temp+"] result[9] : "+ Arrays.toString(killResult));
							}
						}
					}
				}
			}
		}

		// True means an agent is still listed after the cleanup.
		return checkCProcess();
	}

	/**
	 * 验证C进程是否清理干净
	 */
	public boolean checkCProcess() {
		 String processName ="/data/local/tmp/imi/mobileagent";
		 return getRunStatus(processName);
	}

}
