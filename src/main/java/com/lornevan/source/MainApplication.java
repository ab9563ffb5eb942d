/*
 * Holds process-wide setup and persistent order storage. onCreate creates a shared cached thread
 * pool and reads INTERNATIONAL and SERVER_HOST from the bundled settings.properties. It then
 * resets three codec preference values, starts BackService and MultiCastSinkService, launches an
 * AccountStatusThread, and starts the AbnormalOrderThread worker only when international is true.
 * Client orders are read and removed one preference key per token under orderLock. Failure orders
 * live in a single JSON object under KEY_FAILURE_ORDERS, and each read-modify-write of it runs
 * under failureOrderLock so concurrent updates don't lose entries.
 */
package com.lornevan.source;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import app.projection.capture.RecorderListener;
import app.billing.AbnormalOrderThread;
import app.billing.data.PurchaseInfo;
import network.account.AccountStatusThread;
import app.util.device.info.settings.DeviceInfo;

import com.lornevan.multidevice.sink.service.MultiCastSinkService;
import com.lornevan.source.service.BackService;

import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MainApplication extends Application {

	public RecorderListener deviceBridge;
	
	public String lastDevice;
	
	/**
	 * Stays true only if settings.properties cannot be opened; once it opens, any value other than
	 * exactly "true", including a missing key or a failed load, sets this to false.
	 */
	public boolean international = true;
	
	/**
	 * These single-byte arrays serve only as monitor objects for the synchronized blocks below.
	 */
	public byte[] orderLock = new byte[]{0};
	public byte[] failureOrderLock = new byte[]{0};
	public SharedPreferences preferences;
	/**
	 * Shared editor used by the order methods; saveAccount replaces it with a fresh one.
	 */
	public SharedPreferences.Editor editor;
	public AbnormalOrderThread workerThread;
	public final byte[] threadLock = new byte[]{0};
	public int lastState = -1;
	/** Account level: -1 unknown, 0 not logged in, 1 logged in, 2 VIP. */
	public int retryCount = -1;
	/**
	 * Static and null until onCreate runs.
	 */
	public static ExecutorService threadPool;
	/** SERVER_HOST of settings.properties (scheme://host:port), or null: see app.util.DeviceInfo.serverUrl */
	public static String serverHost;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.i("MainApplication", "onCreate()");
		
		threadPool = Executors.newCachedThreadPool();
		
		try {
			InputStream in = getAssets().open("settings.properties");
			String intv;
			// Read the INTERNATIONAL flag from the bundled settings
			synchronized (DeviceInfo.class) {
				intv = null;
				Properties properties = new Properties();
				try {
					properties.load(in);
					intv = properties.getProperty("INTERNATIONAL");
					serverHost = properties.getProperty("SERVER_HOST");
					in.close();
				} catch (Exception e) {
					Log.e("MainApplication", "", e);
				}
				// A missing key or a failed load leaves intv null; replacing it with "" lets the
				// equals check below run and select false.
				if( intv == null ) {
					intv = "";
				}
			}
			Log.i("MainApplication", "Setting attribute: international " + intv);
			if( intv.equals("true") ) {
				international = true;
			}
			else {
				international = false;
			}
		} catch (Exception e1) {
			Log.e("MainApplication", "Get international value:", e1);
		}
		
		//Preferences parameters initialize
		preferences = getSharedPreferences("td_preferences", Context.MODE_PRIVATE);
		editor = preferences.edit();
		// All three values are overwritten with 0 on every process start, whatever was stored
		// before.
		editor.putInt("encoder", 0).commit();
		editor.putInt("decoder", 0).commit();
		editor.putInt("render", 0).commit();
		editor.commit();
		
		// From Android O, startForegroundService is used, which obliges each started service to
		// call startForeground soon after it starts.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			Intent intent = new Intent(getApplicationContext(), BackService.class);
			startForegroundService(intent);	
			Intent tmpIntent = new Intent(getApplicationContext(), MultiCastSinkService.class);
			startForegroundService(tmpIntent);	
		} else {
			Intent intent = new Intent(getApplicationContext(), BackService.class);
			startService(intent);
			Intent tmpIntent = new Intent(getApplicationContext(), MultiCastSinkService.class);
			startService(tmpIntent);
		}
		
		new AccountStatusThread(this).start();
		
		// ensureWorkerThread can also be called later to restart the worker if it has ended.
		if( international ) {
			ensureWorkerThread();
		}
	}
	
	/**
	 * Adds or replaces the order_token entry in the stored JSON map with pi's string form and
	 * returns the commit result. For example, stored {"a":…} plus token "b" becomes {"a":…,"b":…},
	 * while a repeated token overwrites its earlier value. Any parse failure or a null pi is
	 * caught, logged, and returns false.
	 */
	public boolean recordFailureOrder(String order_token, PurchaseInfo pi) {
		synchronized (failureOrderLock) {
			try {
				JSONObject orders = null;
				String s = preferences.getString("KEY_FAILURE_ORDERS", "");
				if( !s.equals("") ) {
					orders = new JSONObject(s);
				}
				else {
					orders = new JSONObject();
				}
				orders.put(order_token, pi.toString());
				
				editor.putString("KEY_FAILURE_ORDERS", orders.toString());
				return editor.commit();
			} catch (Exception e) {
				Log.e("MainApplication", "recodeAbnormalOrder", e);
			}
		}
		return false;
	}

	/**
	 * Each client order is stored directly under its token as the preference key; returns null
	 * when the key is absent or its JSON does not parse.
	 */
	public PurchaseInfo getClientOrder(String order_token) {
		synchronized (orderLock) {
			PurchaseInfo pi = null;
			String s = preferences.getString(order_token, "");
			if( !s.equals("") ) {
				try {
					pi = new PurchaseInfo(s);
				} catch (JSONException e) {
					Log.e("MainApplication", "getClientOrder:", e);
				}
			}
			return pi;
		}
	}
	
	/**
	 * Returns null when no failure map is stored, the token is not in it, or parsing fails.
	 */
	public PurchaseInfo getFailureOrder(String order_token) {
		synchronized (failureOrderLock) {
			try {
				JSONObject orders = null;
				String s = preferences.getString("KEY_FAILURE_ORDERS", "");
				if( !s.equals("") ) {
					orders = new JSONObject(s);
				}
				
				if( orders != null && orders.has(order_token) ) {
					String po = orders.getString(order_token);
					return new PurchaseInfo(po);
				}
			} catch (Exception e) {
				Log.e("MainApplication", "getFailureOrder:", e);
			}
		}
		
		return null;
	}
	
	/**
	 * The result is the commit outcome, which is not an indication that the key existed.
	 */
	public boolean removeOrder(String order_token) {
		synchronized (orderLock) {
			editor.remove(order_token);
			return editor.commit();
		}
	}
	
	/**
	 * Returns the removed entry's stored string, or null when there is no map, the token is
	 * absent, or an error occurs; the map is rewritten only when an entry was actually removed.
	 */
	public String removeFailureOrder(String order_token) {
		synchronized (failureOrderLock) {
			String retStr = null;
			try {
				JSONObject orders = null;
				String s = preferences.getString("KEY_FAILURE_ORDERS", "");
				if( !s.equals("") ) {
					orders = new JSONObject(s);
				}
				if( orders != null ) {
					Object orderSave = orders.remove(order_token);
					if( orderSave != null ) {
						retStr = orderSave.toString();
						editor.putString("KEY_FAILURE_ORDERS", orders.toString());
						editor.commit();
					}
				}
				else {
					return null;
				}
			} catch (Exception e) {
				Log.e("MainApplication", "removeFailureOrder:", e);
				return null;
			}
			
			return retStr;
		}
	}
	
	public void saveAccount(String accountName, String accountToken) {
		// A fresh editor replaces the shared field before this edit.
		editor = preferences.edit();
		// A null name clears both the name and the token; otherwise both are stored together.
		if (accountName == null) {
			editor.remove("ACCOUNT_NAME");
			editor.remove("ACCOUNT_TOKEN");
		} else {
			editor.putString("ACCOUNT_NAME", accountName);
			editor.putString("ACCOUNT_TOKEN", accountToken);
		}

		editor.commit();
	}
	
	/**
	 * Under threadLock, so concurrent callers cannot start two workers. A new worker replaces one
	 * that is missing, finished, or flagged as interrupted, and it is made a daemon so it does not
	 * keep the process alive.
	 */
	public void ensureWorkerThread() {
		synchronized (threadLock) {
			if( workerThread == null || !workerThread.isAlive() || workerThread.isInterrupted() ) {
				workerThread = new AbnormalOrderThread(this);
				workerThread.setDaemon(true);
				workerThread.start();
			}
		}
	}
	
}
