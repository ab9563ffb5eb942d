package com.lornevan.virtualdisplay;

import java.io.FileNotFoundException;

/**
 * Every method returns false, so callers see each operation as failed.
 */
public class MaDisplayPicHandle implements DisplayPicHandle {

	@Override
	public boolean start(String ip) {
		return false;
	}

	@Override
	public boolean startPlayVideo(String videoFilePath)
			throws FileNotFoundException {
		return false;
	}

	@Override
	public boolean stop(int value) {
		return false;
	}

}
