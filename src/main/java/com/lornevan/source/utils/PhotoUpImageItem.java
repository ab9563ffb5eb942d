package com.lornevan.source.utils;

import java.io.Serializable;

/**
 * One image of an album, as MediaStore lists it. It travels inside its PhotoUpImageBucket in
 * fragment arguments, hence Serializable.
 */
public class PhotoUpImageItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String imagePath;
	private String imageName;
	private boolean selected;

	public PhotoUpImageItem(String imagePath, String imageName) {
		this.imagePath = imagePath;
		this.imageName = imageName;
	}

	public String getImagePath() {
		return imagePath;
	}

	public String getImageName() {
		return imageName;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
