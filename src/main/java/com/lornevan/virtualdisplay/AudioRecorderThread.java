package com.lornevan.virtualdisplay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import com.lornevan.virtualdisplay.jni.JNIUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class AudioRecorderThread extends Thread {
	private static final String TAG = "AudioRecorderThread";
	private boolean isExit = false;
	private final int M_BUFFERSIZE = 4 * 1024;
	private int minBufferSize;
	/**
	 * 48000 Hz of 16-bit stereo is 192000 bytes per second.
	 */
	private int m_audio_channel = AudioFormat.CHANNEL_IN_STEREO;
	private int m_audio_bits =AudioFormat.ENCODING_PCM_16BIT;
	public static final int m_audio_sample_rate = 48000; 
	public static final int m_media_channel =2;
	private AudioRecord m_audio_record = null;
	private MediaRecorder mediaRecorder = null;
	private Context context;
	private JNIUtil jniUtil;
	private int recordType;
	private boolean encodeAAC;
	private boolean isRecoding;
	private static final int AUDIO_TYPE_AAC = 0;
	/**
	 * The order follows the ADTS sampling_frequency_index, and indices 13 to 15 hold -1.
	 */
	public static final int[] AUDIO_SAMPLING_RATES = { 
		    96000, // 0
		    88200, // 1
		    64000, // 2
		    48000, // 3
		    44100, // 4
		    32000, // 5
		    24000, // 6
		    22050, // 7
		    16000, // 8
		    12000, // 9
		    11025, // 10
		    8000,  // 11
		    7350,  // 12
		    -1,   // 13
		    -1,   // 14
		    -1    // 15
		};
	private int originalMinBuffserSize;
	private final int HANDLER_ACTION_AUDIO_RECORD_ERROR = 1;     
	private final int HANDLER_ACTION_MEDIA_RECORD_ERROR = 2;
	private final int HANDLER_ACTION_RECORD_ERROR = 3;
	private Handler handler;
	private ByteBuffer byteBuffer;
	private static boolean insertHeadset = false;
	private Socket socket;
	private OutputStream os;

	private static AudioRecorderThread instance = null;

	private boolean pauseRecordAudio;

	/**
	 * Private so instances come only through getInstance.
	 */
	private AudioRecorderThread(Context context, int recordType) {
		jniUtil = JNIUtil.getInstance();
		this.context = context;
		this.isRecoding = false;
		this.recordType = recordType;
	}
	
	/**
	 * Clearing the singleton makes the next getInstance build a fresh object; pauseRecord keeps
	 * it.
	 */
	public void stopRecord() {
		closeMediaRecord();
		instance = null;
		exit();
	}
	
	public void pauseRecord() {
		closeMediaRecord();	
		exit();
	}

	/**
	 * An existing instance is returned and the new arguments are ignored. The result is null only
	 * when no instance exists and context is null.
	 */
	public static AudioRecorderThread getInstance(Context context,
			int recordType) {
		if (instance == null) {
			if (context == null)
				return null;
			instance = new AudioRecorderThread(context, recordType);
		}
		return instance;
	}

	/**
	 * Capture loops check this flag once per iteration, so exit takes effect after the current
	 * read and send.
	 */
	public void exit() {
		this.isExit = true;
		Log.i(TAG, "isExit:" + this.isExit);
	}

	public boolean isExit() {
		return isExit;
	}

	public void setExit(boolean isExit) {
		this.isExit = isExit;
	}

	@Override
	public void run() {
		// getMinBufferSize returns a negative error code on bad parameters. minBufferSize is set
		// only in the out-of-range case and otherwise stays 0.
		originalMinBuffserSize = AudioRecord.getMinBufferSize(48000, m_audio_channel, m_audio_bits);
		if (originalMinBuffserSize < 0 || originalMinBuffserSize > M_BUFFERSIZE) {
			minBufferSize = M_BUFFERSIZE;
			Log.w(TAG, "set min audio buffer size[M_BUFFERSIZE] by manual !");
		}
		// Capture runs on a separate thread, so this Thread's run() returns at once.
		runWrite = new WriteThread();
		Thread wrThread = new Thread(runWrite);
		wrThread.start();
		Log.i(TAG, "thread start");
	}
	
	private WriteThread runWrite;
	public void setChannel(int channel)
	{
		m_audio_channel =channel;
	}
	public void setAudioBits(int ab)
	{
		m_audio_bits = ab;
	}

	public boolean isEncodeAAC() {
		return encodeAAC;
	}

	public void setEncodeAAC(boolean encodeAAC) {
		this.encodeAAC = encodeAAC;
	}

	/**
	 * Null arguments throw NullPointerException.
	 */
	public static byte[] byteMerger(byte[] byte_1, byte[] byte_2) {
		byte[] byte_3 = new byte[byte_1.length + byte_2.length];
		System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);
		System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);
		return byte_3;
	}
	

	class WriteThread implements Runnable {

		int hasSentAudioPackets = 0;
		private int encorder = MediaRecorder.AudioEncoder.AAC;
		ParcelFileDescriptor[] mParcelFileDescriptors;
		ParcelFileDescriptor mParcelRead = null;
		ParcelFileDescriptor mParcelWrite = null;
		LocalServerSocket localServerSocket = null;
		LocalSocket receiver = null, sender = null;
		InputStream inputStream = null;
		MediaCodec encoder;
		ByteBuffer inputBuffer, outputBuffer;
		MediaCodec.BufferInfo bufferInfo;
		int inputBufferIndex, outputBufferIndex;
		private byte[] chunkAudio;
		int HEADER_LENGTH = 4;
		
		public void writeDatas(byte[] datas) throws IOException {
			audioSendMsg(datas);
		}
		
		public void addADTStoPacket(byte[] packet, int packetLen){
            int profile = 2;
            int channel=2;            
            // fill in ADTS data
            packet[0] = (byte) 0xFF;
            // 0xF9 completes the sync word and sets MPEG-2, layer 0 and protection absent, so the
            // header is always 7 bytes.
            packet[1] = (byte) 0xF9;
            // Profile 2 is written as 1 (AAC LC), sampling index 4 is 44100 in
            // AUDIO_SAMPLING_RATES, and the channel count is 2. packetLen must include the 7
            // header bytes and fit in 13 bits, up to 8191.
            packet[2] = (byte) (((profile - 1) << 6) + (4 << 2) + (channel >> 2));
            packet[3] = (byte) (((channel & 3) << 6) + (packetLen >> 11));
            packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
            // For packetLen 368 the bytes are packet[3] = 0x80, packet[4] = 46 and packet[5] =
            // 0x1F. The trailing one-bits here and in 0xFC set buffer fullness to 0x7FF with a
            // single raw block.
            packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
            packet[6] = (byte) 0xFC;
		}

		@SuppressLint("NewApi")
		private boolean setEncoder(int sampleRate, int bitRate, int maxIputSize) {
			try {
				encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
				MediaFormat format = new MediaFormat();
				format.setString(MediaFormat.KEY_MIME,
						MediaFormat.MIMETYPE_AUDIO_AAC);
				format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, m_media_channel);
				format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxIputSize);
				format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
				format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
				format.setInteger(MediaFormat.KEY_AAC_PROFILE,
						MediaCodecInfo.CodecProfileLevel.AACObjectLC);
				encoder.configure(format, null, null,
						MediaCodec.CONFIGURE_FLAG_ENCODE);
			} catch (IOException e) {
				Log.e(TAG, "init encoder", e);
			}
			return true;
		}
		
		private void pauseMediaRecorder() {
			releseObject();
			closeMediaRecord();
		}
		
		@SuppressLint("NewApi")
		private void resumeMediaRecorder() throws IOException {
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setAudioChannels( m_media_channel);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
			mediaRecorder.setAudioEncoder(encorder);
			mediaRecorder
					.setAudioEncodingBitRate(AUDIO_SAMPLING_RATES[AUDIO_TYPE_AAC]);	
			mediaRecorder.setAudioSamplingRate(m_audio_sample_rate);
			// The recorder writes ADTS into the write end of the pipe, and the parse loop reads
			// the other end through inputStream, which closes mParcelRead when it is closed.
			mParcelFileDescriptors = ParcelFileDescriptor.createPipe();
			mParcelRead = new ParcelFileDescriptor(
					mParcelFileDescriptors[0]);
			mParcelWrite = new ParcelFileDescriptor(
					mParcelFileDescriptors[1]);
			inputStream = new ParcelFileDescriptor.AutoCloseInputStream(
					mParcelRead);
			mediaRecorder.setOutputFile(mParcelWrite.getFileDescriptor());
			mediaRecorder.prepare();
			mediaRecorder.start();
			isRecoding = true;
			Log.i(TAG, "resume media recorder.");
		}
		
		/**
		 * Each resource group is closed in its own try, and the fields are nulled in finally, so a
		 * repeat call does nothing.
		 */
		private void releseObject() {
			try {
				if (mParcelRead!= null)
					mParcelRead.close();
				if (mParcelWrite != null)
					mParcelWrite.close();
			} catch (IOException e) {
				Log.e(TAG, "close ParcelFileDescriptor ", e);
			} finally {
				mParcelRead = null;
				mParcelWrite = null;
				mParcelFileDescriptors = null;
			}

			try {
				if (sender != null)
					sender.close();
				if (receiver != null)
					receiver.close();
				if (localServerSocket != null)
					localServerSocket .close();
			} catch (Exception e) {
				Log.e(TAG, "close localServerSocket ", e);
			} finally {
				sender = null;
				receiver = null;
				localServerSocket = null;
			}

			try {
				if (inputStream != null)
					inputStream.close();
			} catch (Exception e) {
				Log.e(TAG, "close inputStream ", e);
			} finally {
				inputStream = null;
			}
			
		}
	
		@SuppressLint("NewApi")
		private boolean mediaRecorder() {
			Log.d("Achilless", "Entering mediaRecorder ...");
			boolean result = true;

			mediaRecorder = new MediaRecorder();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setAudioChannels(m_media_channel );
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mediaRecorder.setAudioEncoder(encorder);

            mediaRecorder
					.setAudioEncodingBitRate(AUDIO_SAMPLING_RATES[AUDIO_TYPE_AAC]);
            mediaRecorder.setAudioSamplingRate(m_audio_sample_rate);

			try {
				mParcelFileDescriptors = ParcelFileDescriptor.createPipe();
				mParcelRead = new ParcelFileDescriptor(
						mParcelFileDescriptors[0]);
				mParcelWrite = new ParcelFileDescriptor(
						mParcelFileDescriptors[1]);
				inputStream = new ParcelFileDescriptor.AutoCloseInputStream(
						mParcelRead);
				mediaRecorder.setOutputFile(mParcelWrite.getFileDescriptor());
			} catch (IOException e1) {
				Log.e(TAG, "initialization file descrioptor", e1);
				Log.e(TAG,e1.getLocalizedMessage());
				Log.w(TAG, "Exit media recorder.");
				releseObject();
				closeMediaRecord();
				return false;
			}

			try {
				mediaRecorder.prepare();
				mediaRecorder.start();
			}catch (IllegalStateException e) {
				Log.w(TAG, "Failed to get THA state");
				Log.e(TAG, "", e);
				releseObject();
				closeMediaRecord();
				if (handler!=null) handler.sendEmptyMessage(HANDLER_ACTION_RECORD_ERROR);
				Log.w(TAG, "Exit media recorder.");
				return false;
			}			
			catch (Exception e) {
				Log.e(TAG, "", e);
				releseObject();
				closeMediaRecord();
				if (handler!=null) handler.sendEmptyMessage(HANDLER_ACTION_RECORD_ERROR);
				Log.w(TAG, "Exit media recorder.");
				return false;
			}

			isRecoding = true;
			
			byte[] header = new byte[8];
		
			try {
				// isInterrupted() here resolves to the enclosing AudioRecorderThread, not to the
				// thread running this Runnable.
				while (!isExit&&!isInterrupted()) {
					if (insertHeadset) {
						// search for the ADTS sync word, retrying on read errors
						while (true) {
							try {
								// The ADTS sync word is 12 one-bits: a 0xFF byte, then a byte
								// whose high nibble is 0xF. header[0] is never filled here;
								// header[1] keeps that second byte.
								if ((inputStream.read() & 0xff) == 255) {
									header[1] = (byte) inputStream.read();
									if ((header[1] & 0xf0) == 0xf0)
										break;
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						// This fills header[2..6] with the remaining five header bytes. It loops
						// because read() may return fewer bytes than asked.
						for (int pos = 0; pos < 5;) {
							int count = inputStream.read(header, pos + 2,
									5 - pos);
							if (count < 0)
								throw new IOException("End of stream");
							pos += count;
						}

						// A protection_absent bit of 1 means a 7-byte header. Otherwise a 2-byte
						// CRC follows and the header is 9 bytes.
						boolean protectionAbsent = ((header[1] & 0x01) > 0);
						// The 13-bit ADTS frame length spans header[3..5] and counts the header
						// itself. For example, header[3]&3 = 0, header[4] = 0x2E and header[5]>>5
						// = 0 give 46 << 3 = 368, so lenAAC is 361 with a 7-byte header.
						int frameLength = ((header[3] & 0x03) << 11)
								| ((header[4] & 0xff) << 3)
								| ((header[5] & 0xff) >> 5);
						int lenAAC = frameLength
								- (protectionAbsent ? 7 : 9);

						// The ADTS field holds the raw-block count minus one, so 0 means one AAC
						// frame.
						int blocksCount = (header[6] & 0x03) + 1;
						if (!protectionAbsent) {
							// This reads the CRC into header[0..1], over the sync bytes, which are
							// no longer needed. header[2] is untouched, so the sampling index read
							// below stays valid.
							inputStream.read(header, 0, 2);
						}
						// The 4-bit index selects from AUDIO_SAMPLING_RATES; indices 13 to 15
						// yield -1.
						int samplingRateIndex = ((header[2] & 0x3c) >> 2);
						int sampleRate = AUDIO_SAMPLING_RATES[samplingRateIndex];

						chunkAudio = new byte[lenAAC];
						for (int pos = 0; pos < lenAAC;) {
							int count = inputStream.read(chunkAudio, pos,
									lenAAC - pos);
							if (count < 0)
								throw new IOException("End of stream");
							pos += count;
						}
						writeDatas(chunkAudio);
					} else {
						// The monitor is the class object. Pausing releases the pipe and recorder
						// before waiting, and only setInsertHeadset(true) wakes this wait.
						synchronized (AudioRecorderThread.class) {
							pauseMediaRecorder();
							try {
								AudioRecorderThread.class.wait();
							} catch (InterruptedException e1) {
							}

							Log.i(TAG, "herdset insert.");
							resumeMediaRecorder();
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "MediaRecorder", e);
				Toast.makeText(context, "录音失败"
						, Toast.LENGTH_SHORT).show();
				return false;
			} finally {
				releseObject();
				closeMediaRecord();
				Log.w(TAG, "Exit media recorder.");
			}
			return result;
		}

		@SuppressLint("NewApi")
		private void audioRecorder() {
			try {
				closeAudioRecord();
				m_audio_record = new AudioRecord(MediaRecorder.AudioSource.MIC,
						m_audio_sample_rate,
						m_audio_channel ,
						m_audio_bits,
						2*originalMinBuffserSize);

				Log.d(TAG,"m_audio_sample_rate:"+m_audio_sample_rate+" m_audio_channel:"+m_audio_channel+" m_audio_bits:"+m_audio_bits+" originalMinBuffserSize:"+originalMinBuffserSize);
				try {
					m_audio_record.startRecording();
				} catch (Exception e) {
	            	Log.e(TAG, "Failed to start audio record!");
	            	 Log.e(TAG, "", e);
	            	 if (handler!=null) handler.sendEmptyMessage(HANDLER_ACTION_RECORD_ERROR);
	            	 closeMediaCodec();
	            	 closeAudioRecord();
	            	 Log.w(TAG, "Exit audio recorder.");
	            	 return;
	            }

				// 4096 bytes of 16-bit stereo is 1024 frames, about 21.3 ms at 48000 Hz.
				byte[] bufferPCM = new byte[M_BUFFERSIZE];
				int len = -1;
				if (encodeAAC) {
					// Index 0 of AUDIO_SAMPLING_RATES is 96000, which is passed as the bit rate.
					setEncoder(m_audio_sample_rate,  AUDIO_SAMPLING_RATES[AUDIO_TYPE_AAC],
							2*originalMinBuffserSize);
					encoder.start();
				}

				while (!isExit) 
				{
					// -3 equals AudioRecord.ERROR_INVALID_OPERATION.
					if (-3 !=len )
					{
					  if (insertHeadset) {
						try {
							len = m_audio_record.read(bufferPCM, 0,
									M_BUFFERSIZE);
						} catch (Exception e) {
							Log.e(TAG, "Read stream failed.", e);
							return;
						}
						// A zero, negative or -3 read ends capture; the finally block still closes
						// the codec and the AudioRecord.
						if( (len<=0)||(-3==len)) return;
						try {
						if (encodeAAC && Build.VERSION.SDK_INT >= 16) {
                            // This blocks until an input buffer frees up. Output is polled with a
                            // zero timeout, so only frames ready now are sent.
                            inputBufferIndex = encoder.dequeueInputBuffer(-1);
                            if (inputBufferIndex >= 0) {
                                inputBuffer = encoder.getInputBuffer(inputBufferIndex);
                                inputBuffer.clear();
                                inputBuffer.put(bufferPCM);
                                encoder.queueInputBuffer(inputBufferIndex, 0, bufferPCM.length, 0, 0);
                            }

                            bufferInfo = new MediaCodec.BufferInfo();
                            outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);

                            while (outputBufferIndex >= 0) {
                                outputBuffer = encoder.getOutputBuffer(outputBufferIndex);
                                outputBuffer.position(bufferInfo.offset);
                                outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                                byte[] outData = new byte[bufferInfo.size];
                                outputBuffer.get(outData);
                                // Frames go out as the codec emits them, with no ADTS header
                                // added.
                                writeDatas(outData);

                                encoder.releaseOutputBuffer(outputBufferIndex, false);

                                outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
                            }
                        } else {
                            writeDatas(bufferPCM);
                        }
						
					} catch (Exception e) {
						Log.e(TAG, "Write stream failed.", e);
						break;
					}
				  }
					else{			
						
						// This waits on the same class monitor as the MediaRecorder path. An
						// interrupt here leaves the capture loop.
						synchronized (AudioRecorderThread.class) {
							Log.i(TAG, "wait herdset insert...");
							pauseAudioRecorder();
							try {
								AudioRecorderThread.class.wait();
							} catch (InterruptedException e1) {
								break;
							}
							Log.i(TAG, "wait herdset insert.");
							resumeAudioRecorder();
						}              
					}
					}
				}

			} catch (Exception e) {
				Log.e(TAG, "audio record", e);
				Toast.makeText(context, "录音失败"
						, Toast.LENGTH_SHORT).show();
			} finally {
				try {
				  if (null != inputBuffer) {
					inputBuffer.clear();
		            inputBuffer=null;
		          }
				  if (null != outputBuffer)
						{
							outputBuffer.clear();
							outputBuffer=null;
						}
				} catch (Exception e) {
				}
				closeMediaCodec();
				closeAudioRecord();
				Log.w(TAG, "Exit audio recorder.");
			}

		}
	
		@SuppressLint("NewApi")
		private void closeMediaCodec() {
			if (encoder != null) {	
				try {
					encoder.stop();
				} catch (Exception e) {
					Log.i(TAG, "stop mediaCodec", e);
				} finally {
					try {
						encoder.release();
					} catch (Exception e) {
						Log.i(TAG, "release mediaCodec", e);
					}  finally {
						encoder = null;
					}
				}
			}
		}
		
		@SuppressLint("NewApi")
		private void testMediaRecorderWriteAudioIntoFile() {
			MediaRecorder recorder = null;
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setAudioChannels( m_media_channel);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
			recorder.setAudioEncoder(encorder);
			recorder.setAudioEncodingBitRate(AUDIO_SAMPLING_RATES[AUDIO_TYPE_AAC]);
			recorder.setAudioSamplingRate(m_audio_sample_rate);
			
			if (Build.VERSION.SDK_INT >= 8) {
				try {
					File soundFile = new File(Environment
							.getExternalStorageDirectory()
							.getCanonicalFile() + "/sound.aac");
					recorder.setOutputFile(soundFile.getAbsolutePath());
					recorder.prepare();
					recorder.start();
					for (int i = 0; i < 10; i++) {
						Thread.sleep(1000);					
					}

				} catch (Exception e) {
					Log.e(TAG, "MediaRecorder", e);
				}	
				
			}
			
			if (recorder != null) {	
				try {
				recorder.stop();
				} catch (Exception e) {}
			}
			
			
		}

		@Override
		public void run() {
			// The writer always turns AAC encoding on, whatever setEncodeAAC set before.
			encodeAAC=true;
			audioRecorder();
			Log.w(TAG, "Audio out.");
		}

		private void pauseAudioRecorder() {
			// Only the codec is released on pause; resumeAudioRecorder builds a new AudioRecord
			// and codec.
			this.closeMediaCodec();
		}

		@SuppressLint("NewApi")
		private void resumeAudioRecorder() {
			m_audio_record = new AudioRecord(MediaRecorder.AudioSource.MIC,
					m_audio_sample_rate, m_audio_channel,
					m_audio_bits, 2*originalMinBuffserSize);
			m_audio_record.startRecording();
			if (encodeAAC) {
				setEncoder(m_audio_sample_rate, AUDIO_SAMPLING_RATES[AUDIO_TYPE_AAC],
						2*originalMinBuffserSize);
				encoder.start();
			}
		}
	}

	public int getMinBufferSize() {
		return minBufferSize;
	}

	public void setMinBufferSize(int minBufferSize) {
		this.minBufferSize = minBufferSize;
	}
	
	@SuppressLint("NewApi")
	public void closeAudioRecord() {
		if (m_audio_record != null) {
			try {
			    m_audio_record.stop();
			} catch (Exception e) {
				Log.e(TAG, "stop audio recorder", e);
			}finally {
				 try {
			    	m_audio_record.release();
			    } catch (Exception e) {
					Log.e(TAG, "release audio recorder", e);
				} finally {
					m_audio_record = null;
				}
			}
		}
	}
	
	/**
	 * This is synchronized because both the capture thread and external callers use it. The
	 * recorder is stopped only while isRecoding is set, and it is nulled even if stop or release
	 * throws.
	 */
	public synchronized void closeMediaRecord() {
		Log.d(TAG, "Entering closeMediaRecord ...");

		if (mediaRecorder != null && isRecoding) {
			try {
				mediaRecorder.stop();
				isRecoding = false;
			} catch (Exception e) {
				Log.e(TAG, "stop MedioRecord", e);
			}
			try {
				mediaRecorder.release();
			} catch (Exception e) {
				Log.e(TAG, "release MedioRecord", e);
			}
			mediaRecorder = null;
		}
	}

	public static boolean isInsertHeadset() {
		return insertHeadset;
	}

	public void setInsertHeadset(boolean insertHeadset) {
		Log.i(TAG, "insertHeadset:" + insertHeadset);
		AudioRecorderThread.insertHeadset = insertHeadset;
        	
		// Only insertion wakes waiters. A removal just clears the flag, and the loops see it on
		// their next pass.
		if (insertHeadset) {	
			synchronized (AudioRecorderThread.class) {
				AudioRecorderThread.class.notifyAll();
			}
		}
	}

	public boolean isPauseRecordAudio() {
		return pauseRecordAudio;
	}

	public void setPauseRecordAudio(boolean pauseRecordAudio) {
		this.pauseRecordAudio = pauseRecordAudio;
	}
	
	 /**
	  * Same big-endian layout as intToByteArray.
	  */
	 public static byte[] intToBytes( int value ) 
	    { 
	        byte[] rtn = new byte[4];
	        rtn[0] = (byte)((value>>24) & 0xff);
	        rtn[1] = (byte)((value>>16) & 0xff);
	        rtn[2] = (byte)((value>>8) & 0xff);
	        rtn[3] = (byte)(value & 0xff);
	                    
	        return rtn;
	    }

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		handler = new Handler () {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLER_ACTION_AUDIO_RECORD_ERROR:
					msg.getData();
					break;
				case HANDLER_ACTION_MEDIA_RECORD_ERROR:
					msg.getData();
					break;
				default:
					break;
				}
			}
		};
	}
	
	/**
	 * The path is fixed, so every call returns the same file name.
	 */
	public String newFileName() {
		String mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
		String fileBaseName = "aaa";
		mFileName += "/"+ "0000" + "/" + fileBaseName + ".aac";

		Log.d(TAG, "Filename: " + mFileName);
		return mFileName;
	}
	
	
	
	/**
	 * This retries once a second until connected. The daemon flag keeps it from holding the
	 * process open, and os stays null until then.
	 */
	public void initAudioSocket(final String ip, final int port){
		Thread thread = new Thread(){
			public void run(){
				boolean connected=false;
				while(!connected){
					try {
						socket = new Socket(ip,port);
					
						Log.i(TAG, "audio transport connect establish");
						socket.setTcpNoDelay(true);
						os = socket.getOutputStream();
						connected=true;
					} catch (Exception e) {
						e.printStackTrace();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
						}
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}
	
	/**
	 * The wire frame is "RDP " plus nine big-endian ints, a 40-byte header, then the payload. For
	 * a 100-byte payload the length field is 0x18 + 100 = 124. While os is null, or on any
	 * exception, the packet is dropped.
	 */
	public void audioSendMsg(byte msg[]){
		
		try {
			if(os!=null){				
				// packet header followed by the audio payload
				os.write("RDP ".getBytes());
				os.write(this.intToByteArray(0));
				os.write(this.intToByteArray(0));
				os.write(this.intToByteArray(0x18+msg.length));
				os.write(this.intToByteArray(0x00));
				os.write(this.intToByteArray(0x00));
				os.write(this.intToByteArray(0x00));
				os.write(this.intToByteArray(0x00));
				os.write(this.intToByteArray(0x104));
				os.write(this.intToByteArray(0x00));
				os.write(msg);

				os.flush();
			}
		} catch (Exception e) {
		}
	}
	
	public void audioSocketClose(){
		if(os!=null){
			try {
				os.close();
			} catch (IOException e) {
			}
		}
		if(socket!=null){
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
	
	 /**
	  * Bytes are big-endian, so 0x104 becomes 00 00 01 04.
	  */
	 public byte[] intToByteArray(int num) { 
	        byte[] array = new byte[4];
	        
	        array[0] = (byte) ( (num >> 24) & 0xFF); 
	        array[1] = (byte) ( (num >> 16) & 0xFF); 
	        array[2] = (byte) ( (num >> 8) & 0xFF); 
	        array[3] = (byte) ( (num ) & 0xFF); 
	        
	        return array; 
	    }

}
