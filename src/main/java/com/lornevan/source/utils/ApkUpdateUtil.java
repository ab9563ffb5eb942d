/*
 * Static helpers for an app's self-update flow. Each check method starts a background thread that
 * POSTs a JSON body built from PRODUCT_ID and the installed version name through commonPost, then
 * reports the raw response, or a failure, as a broadcast whose action is one of the BROADCAST_MSG
 * constants. downApk streams a file to disk and broadcasts percentage progress and completion.
 * install passes a downloaded .apk to the system installer after chmodFile. The two unzip methods
 * extract archives and use checkInsideDir to reject entries that resolve outside the output
 * directory.
 */
package com.lornevan.source.utils;

import app.util.DeviceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class ApkUpdateUtil
{
    private static final String TAG = "==ApkUpdateUtil==";

	public static final String APK_ZIP_PATH = "/data/data/com.lornevan.projector_source/update.zip";
	public static final String SKIN_ZIP_PATH = "/data/data/com.lornevan.projector_source/skin.zip";

    /**
     * Compares the language code of the configuration locale, so any locale whose language is "zh"
     * gives true and every other language gives false.
     */
    public static boolean isZh(Context context)
	{
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		return language.endsWith("zh");
	}

	/**
	 * Returns at once; the outcome arrives only as a broadcast. That is CHECKING_RESULT with the
	 * response text under "result", or CHECKING_FAILURE with no extras when any exception occurs.
	 */
	public static void checkUpdate(final Context context)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run() {

				try {
				String url = DeviceInfo.serverUrl(SERVER_URL + "?c=getUpdate");

					JSONObject jsonObject = new JSONObject();
					jsonObject.put("product_id", PRODUCT_ID);
					String versionName = getVersion(context);
				// Drops the last dot-separated part, e.g. "2.3.15" becomes "2.3". A name with no
				// dot makes substring throw, which sends the failure broadcast.
				String newVersion = versionName.substring(0, versionName.lastIndexOf("."));
					jsonObject.put("product_version", newVersion);
					jsonObject.put("language", isZh(context) ? "zh" : "en");
					String result = commonPost(url, jsonObject.toString());

					Intent broadcast = new Intent(BROADCAST_MSG_DOWNLOAD_CHECKING_RESULT);
					broadcast.putExtra("result", result);
					context.sendBroadcast(broadcast);
				} catch (Exception e) {
					Log.e(TAG, "checkUpdate error ..." + e.getMessage());

					Intent broadcast = new Intent(BROADCAST_MSG_DOWNLOAD_CHECKING_FAILURE);
					context.sendBroadcast(broadcast);
				}
			}
		}).start();
	}

	public static final String SERVER_URL = "http://update.vendor.example:8033/";
	
	public static final String SERVER_URL_T = "http://10.11.0.166:8033/";

	private static final String PRODUCT_ID = "32";

	public static final String SKIN_URL = "http://support.vendor.example/td/sink/";

	/**
	 * check sink skin update
	 * 
	 */
	public static void checkSinkSkinUpdate(final Context context) {

		// Posts straight to SKIN_URL, uses the keys productId and version, and sends "cn" rather
		// than "zh". On an exception it only logs, so listeners receive no broadcast.
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {

					String url = SKIN_URL;
					JSONObject jsonObject = new JSONObject();

					jsonObject.put("productId", PRODUCT_ID);
					String versionName = getVersion(context);
					String newVersion = versionName.substring(0,versionName.lastIndexOf("."));
					jsonObject.put("version", newVersion);
					jsonObject.put("language", isZh(context)? "cn" : "en");
					String result = commonPost(url, jsonObject.toString());

					Intent broadcast = new Intent(BROADCAST_MSG_DOWNLOAD_SKIN_RESULT);
					broadcast.putExtra("result", result);
					context.sendBroadcast(broadcast);

				} catch (Exception e) {
					Log.e(TAG, "skin check update failure...." + e.getMessage());
				}
			}
		}).start();

	}
	/**
	 * check sink update and broadcast the update file info
	 * 
	 * @param context
	 * @param version
	 *            unused
	 */

	public static void checkSinkUpdateAndDownload(final Context context,
			final String version) {

		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					String url = DeviceInfo.serverUrl(SERVER_URL + "?c=getFilesInfo");
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("product_id", PRODUCT_ID);
					// This local shadows the parameter and is sent untrimmed, e.g. "2.3.15" rather
					// than "2.3".
					String version = getVersion(context);
					jsonObject.put("version", version);
					String result = commonPost(url, jsonObject.toString());
					Intent broadcast = new Intent(BROADCAST_MSG_DOWNLOAD_GET_UPDATE_FILE_INFO);
					broadcast.putExtra("result", result);
					context.sendBroadcast(broadcast);
				} catch (Exception e) {
					
					Log.e(TAG, "checkSinkUpdateAndDownload error..."+ e.getMessage());
					
					Intent broadcast = new Intent(BROADCAST_MSG_DOWNLOAD_GET_UPDATE_FILE_INFO_FAILURE);
					context.sendBroadcast(broadcast);
				}
			}
		}).start();

	}
	/**
	 * Intent actions that carry results from the worker threads to listeners. Their extras are
	 * "result", "type", "progress" or "filePath".
	 */
	public static final String BROADCAST_MSG_DOWNLOAD_CANCEL = "broadcast.msg.download.cancel";
	public static final String BROADCAST_MSG_DOWNLOAD_CHECKING_FAILURE = "broadcast.msg.download.checking.failure";
	public static final String BROADCAST_MSG_DOWNLOAD_CHECKING_RESULT = "broadcast.msg.download.checking.result";
	public static final String BROADCAST_MSG_DOWNLOAD_GET_UPDATE_FILE_INFO = "broadcast.msg.download.get.update.file.info";
	public static final String BROADCAST_MSG_DOWNLOAD_GET_UPDATE_FILE_INFO_FAILURE = "broadcast.msg.download.get.update.file.info.failure";
	public static final String BROADCAST_MSG_DOWNLOAD_SKIN_RESULT = "broadcast.msg.download.skin.result";
	public static final String BROADCAST_MSG_DOWNLOAD_START = "broadcast.msg.download.start";
	public static final String BROADCAST_MSG_DOWNLOAD_START_INSTALL_APK = "broadcast.msg.download.start.install.apk";
	public static final String BROADCAST_MSG_DOWNLOAD_PROGRESS = "broadcast.msg.download.progress";
	public static final String BROADCAST_MSG_DOWNLOAD_COMPLETE = "broadcast.msg.download.complete";
	public static final String BROADCAST_MSG_DOWNLOAD_COMPLETE2 = "broadcast.msg.download.complete2";
	public static final String BROADCAST_MSG_DOWNLOAD_FAILURE = "broadcast.msg.download.failure";
	public static final String BROADCAST_MSG_DOWNLOAD_UNZIP_FAILURE = "broadcast.msg.download.unzip.failure";
	
	/**
	 * Runs on the calling thread and overwrites filePath. Every broadcast is tagged with type:
	 * PROGRESS after each read, COMPLETE with filePath when the percentage reaches 100, and
	 * FAILURE on any exception.
	 */
	public static void downApk(Context context, String path, String filePath,String type) {
		try {
			File rootDir = Environment.getExternalStorageDirectory();
			System.out.println(rootDir);
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);
			conn.connect();
			// A custom File_Size header takes priority; Content-Length is -1 when the server omits
			// it.
			int fileSize = conn.getHeaderFieldInt("File_Size", conn.getContentLength());
			Log.i(TAG, "file size is: " + fileSize);
			InputStream is = conn.getInputStream();
			File fileD = new File(filePath);
			fileD.createNewFile();
			FileOutputStream fos = null;
			if (fileD.exists()) {
				fos = new FileOutputStream(fileD, false);
			}
			byte[] buffer = new byte[8192];
			int len = 0;
			long total = 0;
			while ((len = is.read(buffer)) > 0) {
				total += len;
				// Computed in long before the cast, e.g. 4096 of 16384 bytes gives 25.
				int progress = (int) (total * 100 / fileSize);
				Intent broadcast = new Intent(BROADCAST_MSG_DOWNLOAD_PROGRESS);
				broadcast.putExtra("type", type);
				broadcast.putExtra("progress", progress);
				context.sendBroadcast(broadcast);
				fos.write(buffer, 0, len);
				// Fires only on a percentage of exactly 100, after that chunk has been written.
				if (progress == 100) {
					Log.i(TAG, "download apk success....");
					broadcast = new Intent(BROADCAST_MSG_DOWNLOAD_COMPLETE);
					broadcast.putExtra("type", type);
					broadcast.putExtra("filePath", filePath);
					context.sendBroadcast(broadcast);
				}
			}
			fos.close();
			is.close();
		} catch (Exception e) {
			Log.e(TAG, "download apk error......");
			Intent broadcast = new Intent(BROADCAST_MSG_DOWNLOAD_FAILURE);
			broadcast.putExtra("type", type);
			context.sendBroadcast(broadcast);
			e.printStackTrace();
		}
    }
	/**
	 * Mode 755 lets other processes, such as the package installer, read a file kept in private
	 * storage. Only names ending in .apk start the VIEW activity. FLAG_ACTIVITY_NEW_TASK allows a
	 * context that is not an Activity.
	 */
	public static void install(Context context, String filePath) {
		Log.i(TAG, "install apk path is :" + filePath);
        File mFile = new File(filePath);
        chmodFile(mFile);
        if (filePath.endsWith(".apk")) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.intent.action.VIEW");
            intent.setDataAndType(Uri.fromFile(mFile), "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
    }
	/**
	 * Lines are joined without their breaks. On an error, whatever was read so far is returned, or
	 * "" if nothing was read.
	 */
	public static String getFromAssets(Context context, String fileName) {
		String result = "";
		try {
			InputStreamReader inputReader = new InputStreamReader(context.getAssets().open(fileName));
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";
			while ((line = bufReader.readLine()) != null) {
				result += line;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Returns "" rather than null when the key is absent or the asset can't be read.
	 */
	public static String readPropertyValudeWithKey(Context context,String filePath,String key){   
	        String value = null;   
	        Properties props = new Properties();   
	        try {  
	                InputStreamReader reader = new InputStreamReader(context.getResources().getAssets().open(filePath));   
	                props.load(reader);   
	                value = props.getProperty(key);
	                reader.close();   
	        } catch (Exception e) {   
	                Log.e("ERROR", e.getMessage());   
	        }  
	            return value==null?"":value;   
	}   
	/**
	 * Blocks, sends jsondata as a UTF-8 body and returns the response lines joined. Only
	 * connecting is limited, to 3 s. Connection, HTTP-status and read errors surface as
	 * IOException.
	 */
	public static String commonPost(String httpUrl,String jsondata) throws IOException
	{
		String result="";
		URL url = new URL(httpUrl);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod("POST"); 
		con.setConnectTimeout(3000);
		con.setDoOutput(true);
		con.setDoInput(true);
		con.setUseCaches(false);
		con.setInstanceFollowRedirects(true);
		con.connect();
		//POST  
		OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream(),"UTF-8");
		out.append(jsondata);   
		out.flush();
		out.close();
		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		String line = "";
		while ((line=in.readLine())!=null){   
		   result += line;   
		}   
		return result;
	}
	/**
	 * Waits for chmod to exit but accepts any exit status and ignores exceptions, so callers
	 * cannot tell whether the mode changed.
	 */
	public static void chmodFile(File file) {
        String[] command = null;
        try {
            command = new String[3];
            command[0] = "chmod";
            command[1] = "755";
            command[2] = file.getCanonicalPath();
            Runtime.getRuntime().exec(command).waitFor();
        } catch (IOException e) {
        } catch (InterruptedException e2) {
        }
    }
	/**
	 * Written by findFile and never reset, so its value carries over between searches.
	 */
	private static String skin_html_path = "";
	/**
	 * Chooses one resolved address at random; with 3 addresses, Math.random()*3 truncates to index
	 * 0, 1 or 2. If resolution fails, a domain equal to DEFAULT_DOMAIN1 falls back to DEFAULT_IP,
	 * and any other domain returns "".
	 */
	public static String getServerIP(String domain) {

		String url = "";
		
		try {
			
			InetAddress[] serverAddress = InetAddress.getAllByName(domain);// 获取所有ip
			int index = (int) (Math.random() * serverAddress.length);
			url = "http://" + serverAddress[index].getHostAddress()
					+ "/upload/public_www/";
			
		} catch (UnknownHostException e) {
			
			Log.i(TAG, domain + e.getMessage());
			
			if (domain.equals(DEFAULT_DOMAIN1))
			{
				url = "http://" + DEFAULT_IP + "/upload/public_www/";
			} 
			else if (domain.equals(DEFAULT_DOMAIN2)) 
			{
				getServerIP(DEFAULT_DOMAIN1);
			}
			
			Log.i(TAG, "getServerIP()" + url);
		}
		
		return url;
	}
	public static final String DEFAULT_DOMAIN1 = "td.vendor.example";
	public static final String DEFAULT_DOMAIN2 = "td.vendor.example";
	
	public static final String DEFAULT_IP = "203.0.113.10";	
	/**
	 * the installed version name
	 * @param context
	 * @return versionName
	 */
	public static String getVersion(Context context) {

		// Returned if the package lookup throws; the check methods then send "1.0".
		String versionName = "1.0.0";
		try {
			// get version name
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),0);
			versionName = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}
	/**
	 * Returns true only if every entry was written. Any exception, including a path rejected by
	 * checkInsideDir, stops the loop and returns false, and entries already extracted stay on
	 * disk. With a non-empty fileName every entry goes to that single name, so the last file entry
	 * overwrites the earlier ones.
	 */
	public static boolean UnZipFolder(String zipFileString, String outPathString,String fileName) {
		try {
			ZipInputStream inZip = new ZipInputStream(new FileInputStream(
					zipFileString));
			ZipEntry zipEntry;
			String szName = "";
			boolean isGetName;
			if ("".equals(fileName) || null == fileName) {
				isGetName = true;
			} else {
				isGetName = false;
			}
			while ((zipEntry = inZip.getNextEntry()) != null) {
				szName = zipEntry.getName();
				if (zipEntry.isDirectory()) {
					// strip the trailing separator from the folder name
					szName = szName.substring(0, szName.length() - 1);
					File folder = new File(outPathString + File.separator
							+ (isGetName?szName:fileName));
					// Checked before mkdirs, so a name resolving outside outPathString, e.g.
					// "../x", aborts before anything is created.
					checkInsideDir(new File(outPathString + File.separator), folder);
					folder.mkdirs();
					chmodFile(folder);
				} else {  
					java.io.File file = new java.io.File(outPathString + File.separator + (isGetName ? szName: fileName));
					checkInsideDir(new File(outPathString + File.separator), file);
					file.createNewFile();
					chmodFile(file);
					// get the output stream of the file
					FileOutputStream out = new FileOutputStream(file);
					int len;
					byte[] buffer = new byte[1024];
					// read (len) bytes into buffer
					while ((len = inZip.read(buffer)) != -1) {
						// write (len) byte from buffer at the position 0
						out.write(buffer, 0, len);
						out.flush();

					}
					out.close();
				}
			}

			inZip.close();
			
			return true;
			
		} catch (Exception e) {
			
			e.printStackTrace();
		  Log.e("FileUtils", "解压失败！" + e.getMessage());
		  try {
		   return false;
		  } catch (Exception e1) {
		   e1.printStackTrace();
		  }
		 }
		 return false;
	}
	
	/**
	 * unzip the files into the given directory
	 * @param file
	 * @param path
	 * @return
	 */
    public static boolean unZipFiles(java.io.File file, String path) {  
        // Set to true only after the loop finishes. Every exception is swallowed and shows up only
        // as false.
        boolean flag = false;  
        try {  
            java.io.File pathFile = new java.io.File(path);  
            if (!pathFile.exists()) {  
                pathFile.mkdirs();  
            }  
            ZipFile zip = new ZipFile(file);  
          
            for (Enumeration<? extends ZipEntry> entries =zip.entries(); entries.hasMoreElements();) {  
                ZipEntry entry = (ZipEntry) entries.nextElement();  
                String zipEntryName = entry.getName(); 
                InputStream in = zip.getInputStream(entry);  
                // Plain concatenation, so path must end with a separator, e.g. "out/" plus
                // "css/a.css". replaceAll turns each asterisk into a slash.
                String outPath = (path+zipEntryName).replaceAll("\\*", "/");;   
                checkInsideDir(pathFile, new java.io.File(outPath));
               
                //判断路径是否存在,不存在则创建文件路径  
                java.io.File file2 = new java.io.File(outPath.substring(0, outPath.lastIndexOf('/')));   
                // Creates the parent folder first, so a file entry can come before its directory
                // entry.
                if (!file2.exists()) {  
                    file2.mkdirs();  
                }  
                //判断文件全路径是否为文件夹,如果是上面已经上传,不需要解压  
                if (new java.io.File(outPath).isDirectory()) {  
                    continue;  
                }
    			
    			Log.i(TAG,outPath);
    			
                OutputStream out = new FileOutputStream(outPath);  
                byte[] buf1 = new byte[1024];  
                int len;  
                while ((len = in.read(buf1)) > 0) {  
                    out.write(buf1, 0, len);  
                }
                in.close();  
                out.close();  
            }
			
            Log.i(TAG,"unzip over....");
			
            flag = true;  
        } catch (Exception e) {  
        }  
        return flag;  
    }  
    
	/**
	 * Both paths are canonicalized, which resolves ".." and symbolic links. The appended separator
	 * keeps a sibling such as "/x/out2" from passing when the base is "/x/out".
	 */
	private static void checkInsideDir(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("zip entry outside target directory: " + target.getPath());
		}
	}

	/**
	 * Depth-first search for a file named index. A match in a directory's own listing ends that
	 * directory's loop, while a match in a subfolder is recorded only through skin_html_path, so
	 * the last match visited wins. If nothing matches, or dir is not a directory, the value left
	 * by an earlier call is returned.
	 */
	public static String findFile(File dir, String index) {  
	    	if (dir.isDirectory()) {  
	            File[] files = dir.listFiles();  
	            for (int i = 0; i < files.length; i++) {  
	                File newf = files[i];  
	                if (newf.isDirectory()) {  
	                	findFile(newf, index);  
	                } else if (newf.isFile()) {  
	                	if(newf.getName().equals(index)){
	                		skin_html_path = newf.getAbsolutePath();
	                		break;
	                	}
	                }
	            }  
	        }  
	    	
	        return skin_html_path;
	}  
}
