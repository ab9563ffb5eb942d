package com.lornevan.source.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One album (MediaStore bucket) and its images, newest first.
 */
public class PhotoUpImageBucket implements Serializable {
	private static final long serialVersionUID = 1L;

	public String bucketName;
	private List<PhotoUpImageItem> imageList = new ArrayList<PhotoUpImageItem>();

	public PhotoUpImageBucket(String bucketName) {
		this.bucketName = bucketName;
	}

	public List<PhotoUpImageItem> getImageList() {
		return imageList;
	}
}
