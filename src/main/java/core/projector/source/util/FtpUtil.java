package core.projector.source.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * FTP upload to a box: connect() logs in and enters the given directory, upload() stores a file
 * there and broadcasts "ftp.upload.progress" with the percent sent as a long "progress".
 */
public class FtpUtil {

	private static final String TAG = "FtpUtil";

	public static FTPClient client;

	public static boolean connect(String path, String host, int port, String user, String password) throws IOException {
		client = new FTPClient();
		client.connect(host, port);
		if (!FTPReply.isPositiveCompletion(client.getReplyCode()) || !client.login(user, password)) {
			client.disconnect();
			return false;
		}
		client.enterLocalPassiveMode();
		client.setFileType(FTP.BINARY_FILE_TYPE);
		client.changeWorkingDirectory(path);
		return true;
	}

	public static void upload(String remoteDir, final File file, FTPClient client, final Context context, String ip) throws IOException {
		Log.i(TAG, "upload " + file + " to " + ip + ":" + remoteDir);
		client.setCopyStreamListener(new CopyStreamAdapter() {
			@Override
			public void bytesTransferred(long total, int bytes, long size) {
				Intent intent = new Intent("ftp.upload.progress");
				intent.putExtra("progress", total * 100 / Math.max(1, file.length()));
				context.sendBroadcast(intent);
			}
		});
		InputStream in = new FileInputStream(file);
		try {
			if (!client.storeFile(remoteDir + file.getName(), in)) {
				throw new IOException(client.getReplyString());
			}
		} finally {
			in.close();
			try {
				client.logout();
			} finally {
				client.disconnect();
			}
		}
	}
}
