package com.lornevan.source.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the images of MediaStore off the UI thread and groups them into albums by bucket, newest
 * image first; the albums come back on the UI thread through GetAlbumList. An AsyncTask runs once,
 * so getHelper() gives a new one on each call.
 */
public class PhotoUpAlbumHelper extends AsyncTask<Boolean, Void, List<PhotoUpImageBucket>> {

	public interface GetAlbumList {
		void getAlbumList(List<PhotoUpImageBucket> list);
	}

	private Context context;
	private GetAlbumList getAlbumList;

	public static PhotoUpAlbumHelper getHelper() {
		return new PhotoUpAlbumHelper();
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
	}

	public void setGetAlbumList(GetAlbumList getAlbumList) {
		this.getAlbumList = getAlbumList;
	}

	@Override
	protected List<PhotoUpImageBucket> doInBackground(Boolean... refresh) {
		Map<String, PhotoUpImageBucket> buckets = new LinkedHashMap<String, PhotoUpImageBucket>();
		String[] columns = {MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				columns, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String path = cursor.getString(2);
					if (path == null || !new File(path).exists()) {
						continue;
					}
					String bucketId = cursor.getString(0);
					PhotoUpImageBucket bucket = buckets.get(bucketId);
					if (bucket == null) {
						bucket = new PhotoUpImageBucket(cursor.getString(1));
						buckets.put(bucketId, bucket);
					}
					bucket.getImageList().add(new PhotoUpImageItem(path, cursor.getString(3)));
				}
			} finally {
				cursor.close();
			}
		}
		return new ArrayList<PhotoUpImageBucket>(buckets.values());
	}

	@Override
	protected void onPostExecute(List<PhotoUpImageBucket> list) {
		if (getAlbumList != null) {
			getAlbumList.getAlbumList(list);
		}
	}
}
