package com.lornevan.virtualdisplay;

import java.io.FileNotFoundException;

/**
 * Contract for a picture pipeline: stream to an IP, play a video file, or stop.
 */
public interface DisplayPicHandle {
	public boolean start(String ip) throws RuntimeException;
	public boolean startPlayVideo(String videoFilePath) throws FileNotFoundException;
	public boolean stop(int value);
}
