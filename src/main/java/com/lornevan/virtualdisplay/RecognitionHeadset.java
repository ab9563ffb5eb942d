/*
 * Runs a one-shot audio check. It plays a tone through AudioTrackManager while recording the
 * microphone, saves the capture as PCM and wraps it in a WAV header. It then fingerprints the
 * capture and reports through IRecognizeHeadsetResult.sigmaDevice whether enough hashes match a
 * fixed set. startRecoginizingHeadset starts a recording thread, which posts messages to a
 * Handler; the Handler starts playback, stops the recorder after one second and later runs the
 * check on its own thread. The recording thread waits on waitObj until the play thread's first
 * play() returns, and stopRecognize clears pending messages, sets exitRecoginition and wakes that
 * wait. Media volume is moved into a 30–40% band for the check and then restored.
 */
package com.lornevan.virtualdisplay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.recognitiondevice.fingerprinting.Fingerprint;
import com.example.recognitiondevice.fingerprinting.Index;
import com.example.recognitiondevice.fingerprinting.ReadFile;
import com.lornevan.virtualdisplay.util.SoundAndDisplayUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RecognitionHeadset {
	private static final String TAG = "RecognitionHeadset";
	final int HANDLER_ACTION_STOP_RECORDER = 1;
	final int HANDLER_ACTION_PLAY_WAV = 2;
	final int HANDLER_ACTION_CHECK_HEADSET_HASH = 3;
	final int HANDLER_ACTION_AUTO_CHECK_HEADSET = 4;
	final int HANDLER_ACTION_SHOW_DIALOG = 5;

	/**
	 * Used only as a monitor: recordAudio waits on it, and both the play thread and stopRecognize
	 * notify it.
	 */
	int[] waitObj = { 1 };
	
	Thread playThread;
	AudioTrackManager audioTrackManager;
	
	private String FILE_CHECK_PCM_PATH = null;
	private String FILE_CHECK_WAV_PATH = null;
	private String FILE_FINGERPRINTING_PATH = null;

	private File fileCheck;
	FileOutputStream outputStream;
	/**
	 * Capture format is 8000 Hz, stereo, 16-bit, so one second of audio is 8000 × 2 × 2 = 32000
	 * bytes; pcmToWav writes its header assuming these same values.
	 */
	private final int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_STEREO;
	private final int AUDIO_BITS = AudioFormat.ENCODING_PCM_16BIT;
	private final int AUDIO_SAMPLE_RATE_CHECK = 8000;
	/**
	 * Size of each read and copy chunk, and also the floor for the recorder's minimum buffer size.
	 */
	private final int M_BUFFERSIZE = 4096;
	private int originalMinBuffserSize;
	AudioRecord audioRecord;
	/**
	 * Set by stopRecognize and cleared by startRecoginizingHeadset; the record loop, the play loop
	 * and the post-record WAV step all check it.
	 */
	boolean exitRecoginition = false;

	/**
	 * Media volume from before the check; while changedMediaVolume is true it is written back at
	 * the hash check and in stopRecognize.
	 */
	private int curSystemMediaVolume;
	private boolean changedMediaVolume;

	Context ctx;
	Handler handler;
	IRecognizeHeadsetResult recognizeHeadsetResult;

	/**
	 * Must run on a thread with a Looper, because initHandler creates a Handler bound to the
	 * calling thread's looper, and all messages are handled on that thread.
	 */
	@SuppressLint("HandlerLeak")
	public RecognitionHeadset(Context ctx,
			IRecognizeHeadsetResult recognizeHeadsetResult) {
		this.ctx = ctx;
		this.recognizeHeadsetResult = recognizeHeadsetResult;
		initHandler();
		this.FILE_CHECK_PCM_PATH = "/data/data/" + ctx.getPackageName()
				+ "/audio_check.pcm";
		this.FILE_CHECK_WAV_PATH = "/data/data/" + ctx.getPackageName()
				+ "/audio_check.wav";
		this.FILE_FINGERPRINTING_PATH = "/data/data/" + ctx.getPackageName()
				+ "/fingerprinting.wav";

		fileCheck = new File(FILE_CHECK_PCM_PATH);
		// The recorder is later built with twice this value, so clamping to 4096 gives at least
		// 8192 bytes; a negative error result from getMinBufferSize is also lifted to 4096 here.
		originalMinBuffserSize = AudioRecord.getMinBufferSize(
				AUDIO_SAMPLE_RATE_CHECK, AUDIO_CHANNEL, AUDIO_BITS);
		if (originalMinBuffserSize < M_BUFFERSIZE) {
			originalMinBuffserSize = M_BUFFERSIZE;
		}
		Log.i(TAG, "min buffer size:" + originalMinBuffserSize);
		Log.i(TAG, "file exists:" + new File(FILE_FINGERPRINTING_PATH).exists());
	}

	/**
	 * Resets exitRecoginition so an earlier stopRecognize does not block the new run; recording
	 * runs off the caller's thread because recordAudio blocks on waitObj and on reads.
	 */
	public void startRecoginizingHeadset() {
		exitRecoginition = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				recordAudio();
			}
		}).start();
	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.i(TAG, "handler receive mgs.what " + msg.what);
				switch (msg.what) {
				// Posted one second after recording begins, or at once when the recorder fails to
				// start; releasing the recorder also ends the read loop in recordAudio, which
				// checks audioRecord for null.
				case HANDLER_ACTION_STOP_RECORDER:
					stopMakeAudio();
					stopRecordAudio();
					break;
				case HANDLER_ACTION_PLAY_WAV:
					SoundAndDisplayUtil sd = new SoundAndDisplayUtil(
							(AudioManager) ctx
									.getSystemService(Context.AUDIO_SERVICE),
							ctx);
					curSystemMediaVolume = sd.getMedia();

					// Example: with a maximum of 15, 15/100×30 = 4.5 truncates to 4 and 15/100×40
					// gives 6, so a current volume of 3 or 7 is set to 6, while 4 to 6 is left
					// alone.
					int volume30percent = (int) (((float) sd.getMaxMedia() / (float) 100) * 30);
					int volume40percent = (int) (((float) sd.getMaxMedia() / (float) 100) * 40);

					if ((curSystemMediaVolume < volume30percent)
							|| (curSystemMediaVolume > volume40percent)) {
						changedMediaVolume = true;

						Log.i(TAG, "max media volume:" + sd.getMaxMedia());
						Log.i(TAG, "current media volume " + curSystemMediaVolume);
						Log.i(TAG, "thirty percent volume :" + volume30percent);
						Log.i(TAG, "set media convert to forty percent:" + volume40percent);

						sd.setMediaValue(volume40percent);
					}
					
					// Starts a tone thread or reuses a live one; the first play() completing is
					// what releases recordAudio.
					makeAudio();
					break;
				// Posted by recordAudio once the WAV step has run; the saved volume is put back
				// first, and the check's outcome is then passed to the callback on this thread.
				case HANDLER_ACTION_CHECK_HEADSET_HASH:
					if (changedMediaVolume) {
						setVolumeOfMedia(curSystemMediaVolume);
					}
					if (checkIfHeardsetValid()) {
						recognizeHeadsetResult.sigmaDevice(true);
					} else {
						recognizeHeadsetResult.sigmaDevice(false);
					}
					break;
				// Sent when AudioRecord cannot be created or started.
				case HANDLER_ACTION_SHOW_DIALOG:
					showPermissionHelpDialog();
					break;
				}
			}
		};
	}
	
	/**
	 * 
	 * @return true -> is SIGMA device; false -> is not SIGMA device.
	 */
	private boolean checkIfHeardsetValid() {
		// The captured WAV is read with a frame count derived from its playback duration; any
		// exception, including a failed read, makes the method return false.
		try {
			File fileSample = new File(FILE_CHECK_WAV_PATH);
			ReadFile rfSample = new ReadFile();
			int framelenSample = getWavFramelenght(fileSample
					.getAbsolutePath());					
			rfSample.readFile(fileSample, framelenSample);

			List<String> sampleFingerprinting = getHash(rfSample.fingerprint);
			Log.i(TAG, "sampleFingerprinting size " + sampleFingerprinting.size());
			
			int int_4500051  = 0;
			int int_19500051 = 0;
			int int_7500051  = 0;
			int int_10500051 = 0;
			int int_16500051 = 0;
			int int_13500051 = 0;
			
			boolean isSigma = false;
			// Counts six fixed hash values and stops at the first one seen five times (count above
			// 4); any other hash is ignored. Example: five of one listed value give true, while
			// four each of all six give false.
			for (String hash : sampleFingerprinting) {
				if (hash.equals("4500051")) {
					int_4500051++;
				} else if (hash.equals("19500051")) {
					int_19500051++;
				} else if (hash.equals("7500051")) {
					int_7500051++;
				} else if (hash.equals("10500051")) {
					int_10500051++;
				} else if (hash.equals("16500051")) {
					int_16500051++;
				} else if (hash.equals("13500051")) {
					int_13500051++;
				}
				
				if (int_4500051 > 4 || int_19500051 > 4 || int_7500051 > 4 || int_10500051 > 4 || int_16500051 > 4 || int_13500051 > 4) {
					isSigma = true;
					break;
				}
			}
			
			Log.i(TAG, "int_4500051:" + int_4500051 + 
					" int_19500051:" + int_19500051 + 
					" int_7500051:" + int_7500051 + 
					" int_10500051:" + int_10500051 + 
					" int_16500051:" + int_16500051 + 
					" int_13500051:" + int_13500051);

			return isSigma;
		} catch (Exception e) {
			Log.e(TAG, "read file fingerprinting:", e);
		}

		return false;
	}

	/**
	 * Produces one string per fingerprint link, in link order with duplicates kept, taken from the
	 * hash of an Index.Info built from 4 and the link.
	 */
	private List<String> getHash(Fingerprint fingerprint) {
		List<String> hash = new ArrayList<String>();
		for (Fingerprint.Link l : fingerprint.getLinkList()) {
			Index.Info info = new Index.Info(4, l);

			hash.add(info.hash + "");

		}
		return hash;
	}

	/**
	 * 
	 * @param wavFile
	 *            wav file path
	 * @return frame length of the wav file, 0 on failure
	 */
	private int getWavFramelenght(String wavFile) {
		// The frame count comes from playback duration, not file size: ms × 0.001 × 8000, so 1000
		// ms gives 8000 and 1500 ms gives 12000. It stays 0 if MediaPlayer cannot open or prepare
		// the file, and the player is released in finally on every path.
		int framelen = 0;
		MediaPlayer mediaPlayer = null;
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(wavFile);
			mediaPlayer.prepare();
			double duration = mediaPlayer.getDuration() * 0.001;
			framelen = (int) (duration * AUDIO_SAMPLE_RATE_CHECK);
			Log.i(TAG, "wavFile:" + wavFile + " duration:" + duration + " framelen:" + framelen);
		} catch (Exception e) {
			Log.e(TAG, "", e);
		} finally {
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
		}

		return framelen;
	}
	
	public void stopRecognize() {
		// Drops queued messages, including the delayed stop and any pending check, so no playback
		// or callback is started by them after this call.
		if (null != handler) {
			handler.removeMessages(HANDLER_ACTION_STOP_RECORDER);
			handler.removeMessages(HANDLER_ACTION_PLAY_WAV);
			handler.removeMessages(HANDLER_ACTION_CHECK_HEADSET_HASH);
			handler.removeMessages(HANDLER_ACTION_AUTO_CHECK_HEADSET);
			handler.removeMessages(HANDLER_ACTION_SHOW_DIALOG);
		}
		
		// Set before notifying, so the woken recordAudio sees it and skips both the read loop and
		// the WAV and check step.
		exitRecoginition = true;
		synchronized (waitObj) {
			waitObj.notifyAll();
		}
		// The flag is cleared first so a later call does not write the saved volume again.
		if (changedMediaVolume) {
			changedMediaVolume = false;
			setVolumeOfMedia(curSystemMediaVolume);
		}

		stopMakeAudio();
		stopRecordAudio();
	}

	private void stopRecordAudio() {
		// stop() may throw if recording never started; the recorder is released and nulled
		// regardless, and the null also ends recordAudio's read loop.
		if (audioRecord != null) {
			try {
				audioRecord.stop();
			} catch (Exception e) {
				Log.w(TAG, "stop audio:", e);
			}
			audioRecord.release();
			audioRecord = null;
		}
	}

	private void makeAudio() {
		// If a play thread is still alive it is reused, and only the waiting recorder is woken,
		// since no new first play() will notify it.
		if (null == playThread || !playThread.isAlive()) {
			playThread = new Thread(new Runnable() {

				@Override
				public void run() {
					audioTrackManager = new AudioTrackManager();
					audioTrackManager.initialization( 400 );
					boolean notified = false;
					// Plays repeatedly until stopRecognize or stopMakeAudio ends it; only the
					// first pass notifies waitObj, which lets recordAudio begin reading.
					while (!exitRecoginition && !playThread.isInterrupted()) {
						audioTrackManager.play();
						if (!notified) {
							notified = true;
							synchronized (waitObj) {
								waitObj.notifyAll();
							}
						}
					}
					playThread = null;
				}
			});
			playThread.start();
		} else {
			synchronized (waitObj) {
				waitObj.notifyAll();
			}
		}
	}

	private void stopMakeAudio() {
		// The interrupt ends the play loop at its next check, and the shared AudioTrackManager is
		// stopped as well.
		if (null != playThread) {
			playThread.interrupt();
		}
		
		if (null != audioTrackManager) {
			audioTrackManager.stop();
		}
	}

	private void setVolumeOfMedia(int value) {
		SoundAndDisplayUtil sd = new SoundAndDisplayUtil(
				(AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE), ctx);
		sd.setMediaValue(value);
	}
	
	private void showPermissionHelpDialog() {
		// Only broadcasts an action string; showing any dialog is left to the receiver.
		Intent intent = new Intent(VirtualDisplayHandler.AUDIO_PERMISSION_EXCEPTION);
		ctx.sendBroadcast(intent);
	}

	/**
	 * 录制
	 */
	private void recordAudio() {
		// Any earlier capture is deleted so createNewFile can succeed; if it still returns false,
		// the failure is written to apkLog.txt and nothing is recorded.
		if (fileCheck.exists()) {
			fileCheck.delete();
		}

		try {
			if (fileCheck.createNewFile()) {
			} else {
				writeContentToFileAppend(TAG,
						"create [" + fileCheck.getAbsolutePath() + "] failed!");
				return;
			}

			outputStream = new FileOutputStream(fileCheck);
		} catch (IOException e) {
			Log.e(TAG, "new file", e);
			return;
		}
		
		try {
			// The buffer is twice the clamped minimum. On any failure the handler stops playback
			// and the recorder and requests the dialog, and no WAV or check follows.
			audioRecord = new AudioRecord(
					MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_RATE_CHECK, AUDIO_CHANNEL,
					AUDIO_BITS, originalMinBuffserSize * 2);
			audioRecord.startRecording();
		} catch (Exception e) {
			Log.e(TAG, "init AudioRecord", e);
			writeContentToFileAppend(TAG, "init AudioRecord failed! \n" + e.getMessage());
			handler.sendEmptyMessage(HANDLER_ACTION_STOP_RECORDER);
			handler.sendEmptyMessage(HANDLER_ACTION_SHOW_DIALOG);
			return;
		}
		
		try {
			byte bufferPCM[] = new byte[M_BUFFERSIZE];

			// 1s后停止录制
			int len = 0, readCount = 0;
			// Playback is queued at once and the recorder's stop one second later, both timed from
			// here before the wait below; the handler thread runs them while this thread blocks.
			handler.sendEmptyMessageDelayed(HANDLER_ACTION_PLAY_WAV, 0);
			handler.sendEmptyMessageDelayed(HANDLER_ACTION_STOP_RECORDER, 1 * 1000);

			synchronized (waitObj) {
				Log.i(TAG, "wait audio play...");
				// Blocks until the play thread has finished its first play() call, so the
				// recording starts with the tone already sounding, or until stopRecognize().
				if (!exitRecoginition) {
					waitObj.wait();
				}
				Log.i(TAG, "wait audio play over.");
			}

			// Allows at most 30 reads of up to 4096 bytes (122880 bytes, about 3.8 s at 32000
			// bytes per second). The one-second stop message normally releases the recorder first,
			// and a non-positive read result also ends the loop.
			while (!exitRecoginition && audioRecord != null && readCount < 30) {
				try {
					len = audioRecord.read(bufferPCM, 0, M_BUFFERSIZE);
					Log.i(TAG, "read data len from audio hardwar:" + len);
					if (len > 0) {
						outputStream.write(bufferPCM, 0, len);
					} else if (len <= 0 || len == AudioRecord.ERROR_INVALID_OPERATION) {
						Log.e(TAG, "read pcm date length " + len);

						// never read data from audio hardwar, exit while
						// circle.
						break;
					}
					readCount++;
				} catch (Exception e) {
					Log.e(TAG, "Read PCM data failed:", e);
					break;
				}
			}
		} catch (Exception e) {		
			Log.e(TAG, "", e);
		} finally {
			// The PCM stream is closed on every path, so the conversion below reads a complete
			// file.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				outputStream = null;
			}

			// Conversion and check run only if not stopped; the WAV file is recreated each time,
			// and the check message is sent whether or not conversion succeeded.
			if (!exitRecoginition) {
				File f = new File(FILE_CHECK_WAV_PATH);
				try {
					if (f.exists()) {
						f.delete();
					}
					if (f.createNewFile()) {
						pcmToWav(FILE_CHECK_PCM_PATH, FILE_CHECK_WAV_PATH);
					} else {
						Log.e(TAG, "create " + FILE_CHECK_WAV_PATH + " failed!");
					}
				} catch (IOException e) {
					Log.e(TAG, "pcm translate wav", e);
				}
				handler.sendEmptyMessage(HANDLER_ACTION_CHECK_HEADSET_HASH);
			}
			Log.i(TAG, "exit record audio.");
		}
	}
	
	/**
	 * 将从音频硬件读取到的PCM格式数据，转换成WAV格式
	 * 
	 * @param inFilename
	 *          原始的PCM格式音频数据文件路径（输入文件）
	 * @param outFilename
	 *          WAV格式文件路径（输出文件）
	 */
	public void pcmToWav(String inFilename, String outFilename) {
		FileInputStream in;
		FileOutputStream out;
		long totalAudioLen;
		long totalDataLen;
		// byteRate = 16 × 8000 × 2 / 8 = 32000 bytes per second. The data size is the PCM file's
		// size, and the RIFF size adds 36, the rest of the 44-byte header after its first 8 bytes.
		long longSampleRate = AUDIO_SAMPLE_RATE_CHECK;
		int channels = 2; // 双通道
		long byteRate = 16 * AUDIO_SAMPLE_RATE_CHECK * channels / 8;
		byte[] data = new byte[M_BUFFERSIZE];

		try {
			in = new FileInputStream(inFilename);
			out = new FileOutputStream(outFilename);
			totalAudioLen = in.getChannel().size();
			totalDataLen = totalAudioLen + 36;

			Log.i(TAG, "totalAudioLen:" + totalAudioLen + " totalDataLen:"
					+ totalDataLen + " byteRate:" + byteRate);

			writeWaveFileHeader(out, totalAudioLen, totalDataLen,
					 longSampleRate, channels, byteRate);

			int read;
			// Copies the PCM bytes unchanged after the header, in 4096-byte chunks.
			while ((read = in.read(data)) != -1) {
				out.write(data, 0, read);
			}

			in.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 输出 wav 文件
	 * 
	 * @param out
	 *          FileOutputStream
	 * @param totalAudioLen
	 *          音频裸数据长度
	 * @param totalDataLen
	 *          整个文件长度 total = totalAudioLen + 36;
	 * @param longSampleRate
	 * 
	 * @param channels
	 * 
	 * @param byteRate
	 * @throws IOException
	 */
	private void writeWaveFileHeader(FileOutputStream out, long totalAudioLen,
			long totalDataLen, long longSampleRate, int channels, long byteRate)
			throws IOException {
		// Multi-byte fields are written little-endian, low byte first, and sizes keep only their
		// low 32 bits. Example: 32000 is 0x7D00, written as 0x00, 0x7D, 0x00, 0x00.
		byte[] header = new byte[44];
		header[0] = 'R'; // RIFF
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		header[4] = (byte) (totalDataLen & 0xff); // 数据大小
		header[5] = (byte) ((totalDataLen >> 8) & 0xff);
		header[6] = (byte) ((totalDataLen >> 16) & 0xff);
		header[7] = (byte) ((totalDataLen >> 24) & 0xff);
		header[8] = 'W'; // WAVE
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		// FMT Chunk
		header[12] = 'f'; // 'fmt '
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' '; // 过渡字节
		// 数据大小
		header[16] = 16; // 4 bytes: size of 'fmt ' chunk
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		// 编码方式 1为PCM编码格式
		header[20] = 1; // format = 1
		header[21] = 0;
		// 通道数
		header[22] = (byte) channels;
		header[23] = 0;
		// 采样率，每个通道的播放速度
		header[24] = (byte) (longSampleRate & 0xff);
		header[25] = (byte) ((longSampleRate >> 8) & 0xff);
		header[26] = (byte) ((longSampleRate >> 16) & 0xff);
		header[27] = (byte) ((longSampleRate >> 24) & 0xff);
		// 音频数据传送速率,采样率*通道数*采样深度/8
		header[28] = (byte) (byteRate & 0xff);
		header[29] = (byte) ((byteRate >> 8) & 0xff);
		header[30] = (byte) ((byteRate >> 16) & 0xff);
		header[31] = (byte) ((byteRate >> 24) & 0xff);
		// 确定系统一次要处理多少个这样字节的数据，确定缓冲区，通道数*采样位数/8
		header[32] = (byte) (2 * 16 / 8);
		header[33] = 0;
		// 每个样本的数据位数
		header[34] = 16;
		header[35] = 0;
		// Data chunk
		header[36] = 'd'; // data
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		header[40] = (byte) (totalAudioLen & 0xff);
		header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
		header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
		header[43] = (byte) ((totalAudioLen >> 24) & 0xff);
		out.write(header, 0, 44);
	}

	/**
	 * Reads the current media volume through a new SoundAndDisplayUtil on each call; nothing is
	 * cached.
	 */
	public int getCurSystemMerdiaVolume() {
		SoundAndDisplayUtil sd = new SoundAndDisplayUtil(
				(AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE), ctx);
		return sd.getMedia();
	}

	@SuppressLint({ "SdCardPath", "SimpleDateFormat" })
	public void writeContentToFileAppend(String tag, String content) {
		// A null tag or null content is ignored and nothing is written.
		if (tag == null || content == null) return;

		Log.i(tag, "Will write content:" + content);
		File file = new File("/data/data/" + ctx.getPackageName()
				+ "/" + "apkLog.txt");
		// On first use the log file is created and given mode 777 via a child chmod process;
		// failures there are only logged, and the append is still attempted.
		if (!file.exists()) {
			try {
				file.createNewFile();
				String[] commands = new String[] { "chmod", "777", file.getCanonicalPath() };
				Runtime runtime = Runtime.getRuntime();
				Process proc = runtime.exec(commands);
				try {
					proc.waitFor();
				} catch (InterruptedException e) {

				}
			} catch (Throwable e) {
				if (e != null && e.getMessage() != null) {
					Log.e(tag, "" + "Creat new apkLog.txt error:", e);
				} else {
					Log.e(TAG,"Creat new apkLog.txt, return null Exception.");
				}
			}
		}

		try {
			
			// Once the file reaches 20 × 1024 × 1024 = 20971520 bytes it is emptied before the new
			// entry is appended.
			if ( file.length() >= 20 * 1024 * 1024) {
				FileOutputStream clearfile = new FileOutputStream(file);
				clearfile.write((new String("")).getBytes());
				clearfile.flush();
				clearfile.close();
			}
			OutputStream outFile = new FileOutputStream(file, true);
			Date date = Calendar.getInstance().getTime();
			SimpleDateFormat sf = new java.text.SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss SSS");
			String dateFormat = sf.format(date);

			// Each entry starts on a new line with the tag, a millisecond timestamp in the default
			// time zone, a colon and the content; the stream is opened in append mode.
			outFile.write(("\n" + tag + " " + dateFormat + ":" + content)
					.getBytes());
			outFile.flush();
			outFile.close();
		} catch (IOException e) {
			if (e != null && e.getMessage() != null) {
				Log.e(tag, "writeContentToFileAppend:", e);
			} else {
				Log.e(TAG,"writeContentToFileAppend, return null Exception.");
			}
		} catch (NumberFormatException e) {
			if (e != null && e.getMessage() != null) {
				Log.e(tag, "writeContentToFileAppend:", e);
			} else {
				Log.e(TAG,"writeContentToFileAppend, return null Exception.");
			}
		}
	}
}
