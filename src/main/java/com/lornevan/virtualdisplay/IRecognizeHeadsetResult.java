package com.lornevan.virtualdisplay;

// 耳机识别结果
public interface IRecognizeHeadsetResult {
	// 耳机中没有麦克风
	int HEADSET_STATE_MIC_INVALID = 2;
	// 耳机未插入
	int HEADSET_STATE_UNINSERT = 1;
	// 传音器识别
	int HEADSET_STATE_RECOGNITION = 4;
	// 传音器未识别
	int HEADSET_STATE_UNRECOGNITION = 3;
	// 音量为0
	int HEADSET_STATE_MEDIA_SILENCE = 5;
	/**
	 * Receives the recognition result. The constants above are the values stored under
	 * "headset_state".
	 */
	public void sigmaDevice(boolean isRecognized);
}
