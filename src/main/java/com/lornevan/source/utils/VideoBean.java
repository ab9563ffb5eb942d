package com.lornevan.source.utils;

import android.graphics.Bitmap;

/**
 * One video or audio file read from MediaStore. selected is 1 for the row the user picked, else 0.
 */
public class VideoBean {
	private long id;
	private String filePath;
	private String smfilePath;
	private String fileName;
	private String mimeType;
	private String title;
	private long duration;
	private Bitmap smallImage;
	private int selected;
	private String singer;
	private String album;
	private int year;
	private long fileSize;
	private long dateModified;

	public void setId(long id) {
		this.id = id;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getSmfilePath() {
		return smfilePath;
	}

	public void setSmfilePath(String smfilePath) {
		this.smfilePath = smfilePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public Bitmap getSmallImage() {
		return smallImage;
	}

	public void setSmallImage(Bitmap smallImage) {
		this.smallImage = smallImage;
	}

	public int getSelected() {
		return selected;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	public String getSinger() {
		return singer;
	}

	public void setSinger(String singer) {
		this.singer = singer;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setDateModified(long dateModified) {
		this.dateModified = dateModified;
	}
}
