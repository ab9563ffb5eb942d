/*
 * Mirrors the device screen into a surface-fed H.264 encoder and pushes every encoded buffer
 * through a native JNIUtil connection, using one shared instance for the whole process.
 * startScreenCapture builds the encoder and opens or reuses the native handle. It then either
 * mirrors into a VirtualDisplay at once or asks for capture permission, and doActivityResult
 * finishes that setup. A daemon thread calls offerEncoder while stop is false; offerEncoder drains
 * encoder output, caches the SPS/PPS header and sends it ahead of key frames. Send errors go to
 * sendExceptionMsg, which either tears everything down and broadcasts the code or, for two codes,
 * rebuilds the encoder in place with a new size and bitrate.
 */
package com.lornevan.virtualdisplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import com.lornevan.virtualdisplay.jni.JNIUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class VirtualDisplayPicHandleH264 extends VirtualDisplayHandler {

	private static final String TAG = "==VirtualDisplayPicHandleH264==";
	public static final String VIRTUALDISPLAY_BROCAST_MSG_EXCEPTION = "virtualdisplay_brocast_msg_exception";
	
	/**
	 * Created by the first getInstance call that passes an Activity; the no-argument getInstance
	 * returns null before that.
	 */
	private static VirtualDisplayPicHandleH264 singleProjection;

	private MediaCodec mediaCodec;
	private MediaCodec.BufferInfo bufferInfo;
	private ByteBuffer[] outputBuffers;
	
	/**
	 * Direct copy of the first encoder output whose bytes start with 00 00 00 01 67; it is reset
	 * to null on start and on rebuild so each new codec's header is captured again.
	 */
	private ByteBuffer spsPpsBuffer;
	private int screenDensity;
	private Activity mactivity;
	private MediaProjectionManager manager;
	private Thread scaptureThread;
	private MediaProjection projection;
	
	private Surface mSurface;
	
	private Intent mIntent;
	private int mresultCode;
	private VirtualDisplay display;

	private JNIUtil jniUtil = JNIUtil.getInstance();
	private OutputStream os; 
	private int count=0;
	private File file;
	private int sendMsgReturn;
	private Thread threadSendData;

	/**
	 * Bitrate, frame rate and I-frame interval are read only when AvcEncoder builds a codec, so
	 * changes made through setEncoderConfig apply from the next build.
	 */
	private int kbr=4194304;
	private int kfr=60;
	public int sW;
	public int sH;

	private String pc_width;
	private String pc_height;

	/**
	 * Encoder and virtual display size, also passed with every sendMsg; reconnectStopScreenCapture
	 * replaces both.
	 */
	private int eW=1280;
	private int eH=720;

	private String ip = "192.168.43.1"; 
	private int decoder_type;
	private int render_type;
	/**
	 * Last rebuild code handled by sendExceptionMsg, which skips a repeat of that code; starting
	 * at 25, a first 25 is ignored, a 27 then rebuilds and a later 25 rebuilds again.
	 */
	private long statusVal=25;
	private int kifi=1;
	private long currentTime=System.currentTimeMillis();
	private long start=0;
	private long end=0;

	private Thread screenOrientationThread;
	private boolean log;
	/**
	 * The capture thread loops only while this is false; startScreenCapture clears it once the
	 * native connection is up.
	 */
	private boolean stop=true;
	private AudioDisplayHandler audioDisplayHandler;
	private int outputBufferIndex;
	private ByteBuffer outputBuffer;

	private boolean recordingNow = true;
	private final static int PERMISSION_CODE = 1;

	private boolean isAudioRecordOpen;

	private boolean isRecordingVideo=true;

	/**
	 * Reads screen size and density from the Activity; the decoder and render types are applied
	 * afterwards by getInstance through setType.
	 */
	private VirtualDisplayPicHandleH264(Activity activity, int type_decoder, int type_render) {

		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		sW = dm.widthPixels;
		sH = dm.heightPixels;
		screenDensity = dm.densityDpi;
		mactivity = activity;

		manager = (MediaProjectionManager) activity
				.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
	}

	/**
	 * Later calls keep the Activity given on the first call and only update the audio flag and the
	 * types.
	 */
	public static VirtualDisplayPicHandleH264 getInstance(Activity activity,int type_decoder, int type_render, boolean isAudioRecordOpen) 
	{
		if (singleProjection == null) {
			singleProjection = new VirtualDisplayPicHandleH264(activity,type_decoder, type_render);
		}
		singleProjection.setAudioState(isAudioRecordOpen);
		singleProjection.setType(type_decoder, type_render);
		return singleProjection;
	}

	private void setAudioState(boolean isAudioRecordOpen) {
		this.isAudioRecordOpen = isAudioRecordOpen;
	}

	/**
	 * A decoder type outside 0 to 2 leaves the previous decoder_type. Any nonzero render type maps
	 * to TYPE_RENDER_SOFTWARE.
	 */
	private void setType(int type_decoder,int type_render)
	{
		if(type_decoder==0)
		{
			decoder_type=VirtualDisplayPicType.TYPE_DECODER_H1;
		}else
		if(type_decoder==1)
		{
			decoder_type=VirtualDisplayPicType.TYPE_DECODER_HF;
		}
		else if(type_decoder==2)
		{
			decoder_type=VirtualDisplayPicType.TYPE_DECODER_SFC;
		}
		if(type_render==0)
		{
			render_type=VirtualDisplayPicType.TYPE_RENDER_HARDWARE;
		}else
		{
			render_type=VirtualDisplayPicType.TYPE_RENDER_SOFTWARE;
		}
	}

	public static VirtualDisplayPicHandleH264 getInstance() {

		return singleProjection;
	}

	public static VirtualDisplayPicHandleH264 getInstance(Activity activity,int type_decoder, int type_render)
	{
		if (null == singleProjection)
		{
			singleProjection = new VirtualDisplayPicHandleH264(activity,type_decoder ,type_render);
		}
		singleProjection.setType(type_decoder,type_render);
		return singleProjection;
	}

	@Override
	public void initAudioDisplay(Activity context, int rawID, int recordType) {
		Log.i(TAG, "Using VirtualDisplayPicHandleH264");
		audioDisplayHandler = AudioDisplayHandler.getInstance(context,rawID,recordType);
		audioDisplayHandler.registerHeadsetPlugService();
	}


	/**
	 * Only stores values; pc_width and pc_height are parsed as integers by
	 * reconnectStopScreenCapture, and the six-argument overload leaves them unchanged.
	 */
	public void setEncoderConfig(int kbr, int kfr, int kifi,boolean log,int w, int h,String pc_width,String pc_height) {
		this.kbr = kbr;
		this.kfr = kfr;
		this.kifi = kifi;
		this.log = log;
		this.eW = w;
		this.eH = h;
		this.pc_height=pc_height;
		this.pc_width=pc_width;
	}

	public void setEncoderConfig(int kbr, int kfr, int kifi,boolean log,int w, int h) {
		this.kbr = kbr;
		this.kfr = kfr;
		this.kifi = kifi;
		this.log = log;
		this.eW = w;
		this.eH = h;
	}

	/**
	 * Builds a surface-input AVC encoder at w by h and replaces mSurface with its input surface,
	 * which the virtual display must be pointed at; count restarts for each codec.
	 */
	public void AvcEncoder(int w, int h) {

		try {

			count=0;
			mediaCodec = MediaCodec.createEncoderByType("video/avc");
			MediaFormat mediaFormat = MediaFormat.createVideoFormat(
					MediaFormat.MIMETYPE_VIDEO_AVC, w, h);

			mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, kbr);// 设置比特率
			mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, kfr);// 设置帧率
			mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
					MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, kifi);// 关键帧间隔时间

			mediaCodec.configure(mediaFormat, null, null,
					MediaCodec.CONFIGURE_FLAG_ENCODE);// 配置编码器

			if (mSurface != null) mSurface.release();
			mSurface = mediaCodec.createInputSurface();

			mediaCodec.start();

			// The output buffer array belongs to this codec, and offerEncoder indexes it by
			// dequeued index.
			outputBuffers = mediaCodec.getOutputBuffers();
			if (null == bufferInfo) {
				bufferInfo = new MediaCodec.BufferInfo();
			}

			Log.e(TAG, "*****init encoder :"+kbr+"--"+kfr+"---"+kifi+"--w*h"+w+"*"+h+"************");

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Appends bytes to one buffered file stream in external storage, opened on first use and kept
	 * open across calls.
	 */
	public void writeTxtTOFile(byte[] bytes){
		if(file==null){
			file=new File(Environment.getExternalStorageDirectory(), "video_encoded.h264");
		}
		try {
			if(os==null){
				os = new BufferedOutputStream(new FileOutputStream(file));
			}
			os.write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public Intent getmIntent() {
		return mIntent;
	}

	public int getMresultCode() {
		return mresultCode;
	}

	public void offerEncoder() {

		try {

			// Heartbeat every 3000 ms while the handle is neither 0 nor -1; it comes before the
			// pause check, so it continues while paused.
			if(System.currentTimeMillis()-currentTime>=3000)
			{
				currentTime=System.currentTimeMillis();
				if(jniUtil.getHandle()!=0l&&jniUtil.getHandle()!=-1l)
				{
					synchronized (Constants.SyncObject) {
						jniUtil.heartbeat(jniUtil.getHandle());
					}
				}
			}

			if (pause) return;
			try {
				// Timeout is in microseconds; any negative index, meaning no ready output, skips
				// the drain loop.
				outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo,
						1600);// 从输出队列中获取可用的buffer的下标

			} catch (Exception e ) {
				return;
			}

			while (outputBufferIndex >= 0) {// 查看队列中是否有可用buffer存在

				outputBuffer = outputBuffers[outputBufferIndex];


				// Copies the buffer and rewinds it so the same bytes can still be sent below.
				if(spsPpsBuffer==null)
				{
					// keep the SPS/PPS header (start code followed by NAL type 0x67)
					byte[] outData = new byte[bufferInfo.size];
					outputBuffer.get(outData);
					outputBuffer.rewind();
					ByteBuffer wrap = ByteBuffer.wrap(outData);
						if (wrap.getInt() == 0x00000001 && (wrap.get() == 0x67))
						{
							spsPpsBuffer = ByteBuffer.allocateDirect(outputBuffer.remaining());
							spsPpsBuffer.put(outData);
							spsPpsBuffer.flip();
						}
				}

				// Pause is checked again here because a rebuild can set it while the loop is still
				// draining.
				if(jniUtil.getHandle()!=0l&&jniUtil.getHandle()!=-1l&&!pause)
				{

					start=System.currentTimeMillis();

					synchronized (Constants.SyncObject) {

						// The header goes out before a buffer whose flags equal exactly the
						// key-frame flag.
						if ((bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME)&&spsPpsBuffer!=null)
						{
							
								sendMsgReturn=jniUtil.sendMsg(jniUtil.getHandle(), spsPpsBuffer, spsPpsBuffer.remaining(), Common.getScreenOrientation(mactivity),
										VirtualDisplayPicType.TYPE_ENCODER_H1,4,eW,eH);
							
						}
						else if((bufferInfo.flags != MediaCodec.BUFFER_FLAG_KEY_FRAME)&&spsPpsBuffer!=null)
						{
							
							// Reads the four-byte start code plus the NAL header byte into the
							// shared five-byte array.
							outputBuffer.get(data);
							outputBuffer.rewind();
							// IDR slice: send SPS/PPS ahead of it
							if((data[4]&0x1F) == 0x05){
								
								sendMsgReturn=jniUtil.sendMsg(jniUtil.getHandle(), spsPpsBuffer, spsPpsBuffer.remaining(), Common.getScreenOrientation(mactivity),VirtualDisplayPicType.TYPE_ENCODER_H1,4,eW,eH);
							}
							
						}

						// Each buffer is sent with its bufferInfo.size under the lock shared with
						// the heartbeat call.
						sendMsgReturn=jniUtil.sendMsg(jniUtil.getHandle(), outputBuffer, bufferInfo.size, Common.getScreenOrientation(mactivity),VirtualDisplayPicType.TYPE_ENCODER_H1,4,eW,eH);

					}
					if(log)Log.e(TAG, "time"+(System.currentTimeMillis()-start)+"---"+bufferInfo.size+"---"+count++ +"---"+bufferInfo.presentationTimeUs);

					if( sendMsgReturn != 0)//指定数据发送发生错误
					{
						// A -1 is reported as -10, which sendExceptionMsg handles with a full stop
						// and a broadcast.
						if(sendMsgReturn==-1) sendMsgReturn=-10;
						sendExceptionMsg(sendMsgReturn);
					}
				}


				// The buffer goes back to the codec before the next dequeue; timeout 0 drains the
				// remaining output without waiting.
				mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
				outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo,0);// 再次获取数据，如果没有数据输出则outputBufferIndex=-1
															// 循环结束。
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	public void setmIntent(Intent mIntent) {
		this.mIntent = mIntent;
	}

	public void setMresultCode(int mresultCode) {
		this.mresultCode = mresultCode;
	}

	/**
	 * The virtual display draws into mSurface, so AvcEncoder must have run first; each call also
	 * starts a new daemon capture thread.
	 */
	public void setUpVirtualDisplay(MediaProjection mprojection) {
		projection = mprojection;
		// From Android 14 a projection refuses to capture until a callback is registered.
		projection.registerCallback(new MediaProjection.Callback() {}, null);
		display = projection.createVirtualDisplay("screen-mirror", eW, eH,
				screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
				mSurface, null, null);

		scaptureThread = new Thread(new Runnable() {

			@Override
			public void run() {

				while (!stop) {
					offerEncoder();
				}
			}
		});

		scaptureThread.setDaemon(true);
		scaptureThread.start();
	}


	/**
	 * Steps run in order: clear the header, build the encoder, open the connection; only -1, -2
	 * and -22 abort, and any other result counts as a handle.
	 */
	public void startScreenCapture(String ip)
	{
		spsPpsBuffer=null;

		if (Common.getSDKVersion() < 21) {
			sendExceptionMsg(-12L);//不支持android 5.0以下版本
		}

		AvcEncoder(eW, eH);

		long init_result=initJni(eW, eH, ip);//初始JNI连接

		if(init_result==-1||init_result==-2||init_result==-22)
		{
			sendExceptionMsg(init_result);
			return;
		}

		// Cleared before setUpVirtualDisplay starts the thread, or its loop would end at once.
		stop = false;

		//设置声音流向
		audioDisplayHandler.setConnectIP(ip);


		if (projection != null) {
			setUpVirtualDisplay(projection);
			startAudioRecoder();
		} else {

			if(mresultCode!=0&&mIntent!=null)
			{
				projection = manager.getMediaProjection(mresultCode, mIntent);
				setUpVirtualDisplay(projection);
				startAudioRecoder();
			}
			else
			{

				// Without a projection or a stored permission result, the user is asked, and setup
				// resumes in doActivityResult under PERMISSION_CODE.
				Intent intent = manager.createScreenCaptureIntent();

				mactivity.startActivityForResult(intent, PERMISSION_CODE);
			}
		}

	}

	private void startAudioRecoder()
	{
		if(isAudioRecordOpen){
			audioDisplayHandler.start();
		}
	}

	/**
	 * Returns -2 when the user refuses and -1 for any other request code, both after a full stop,
	 * and 0 once mirroring has started.
	 */
	@Override
	public int doActivityResult(int requestCode, int resultCode, Intent intent ){
		switch (requestCode) {
		case PERMISSION_CODE:


			if (resultCode != Activity.RESULT_OK) {

				stop = true;
				stopScreenCapture(1);
				return -2;
			}
			else
			{
				stop=false;
				projection = manager.getMediaProjection(resultCode, intent);
				setUpVirtualDisplay(projection);
				startAudioRecoder();
			}

			break;

		default:

			stop = true;
			stopScreenCapture(1);
			return -1;

		}

		return 0;
	}

	/**
	 * Releases display, audio, projection, thread, codec and surface, then closes the native
	 * handle with the given type and marks it -1; pause and statusVal are reset for the next
	 * session.
	 */
	public void stopScreenCapture(int type) {

		statusVal=25;
		if (display != null) {
			display.release();
		}

		stop = true;
		pause = false;
		// Audio is stopped if it is enabled or the handler reports that it has started.
		if(audioDisplayHandler!=null&&(isAudioRecordOpen||audioDisplayHandler.isStart))
			audioDisplayHandler.stop();
		
		//只有当媒体采集服务打开的时候
		if(projection != null) {
			projection.stop();
			projection=null;

		}

		// The loop itself ends through stop, which was set above, because offerEncoder never
		// checks for interruption.
		if (scaptureThread != null) {
			scaptureThread.interrupt();
		}

		try {
			if (mediaCodec != null)
			{
				mediaCodec.stop();			
				mediaCodec.release();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
		}

		if(jniUtil!=null&&jniUtil.getHandle()!=-1l)jniUtil.close(jniUtil.getHandle(),type);
		jniUtil.setH264Handle(-1, this);
	}


	/**
	 * Same media teardown as stopScreenCapture, but it leaves the native connection, audio, pause
	 * and statusVal untouched; closeJni closes the connection separately.
	 */
	public void stopScreen() {

		if (display != null) {
			display.release();
		}

		stop = true;

		//只有当媒体采集服务打开的时候
		if(projection != null) {
			projection.stop();
			projection=null;

		}

		if (scaptureThread != null) {
			scaptureThread.interrupt();
		}

		try {
			if (mediaCodec != null) {
				mediaCodec.stop();
				mediaCodec.release();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
		}
	}

	public void closeJni(){

		if(jniUtil!=null&&jniUtil.getHandle()!=-1l)jniUtil.close(jniUtil.getHandle(),1);
		jniUtil.setH264Handle(-1, this);
	}

	/**
	 * Reuses the current handle unless it is -1 and registers this instance with it; otherwise
	 * opens a new connection with or without audio, and any exception yields -1.
	 */
	private long initJni(int w,int h,String ip)
	{
		long mHandle;

		if(jniUtil.getHandle()!=-1)
		{
			jniUtil.setH264Handle(jniUtil.getHandle(), this);
			mHandle=jniUtil.getHandle();
		}
		else{

			try {
				if(isAudioRecordOpen)
				{
					Log.i(TAG, "=====jniUtil.init 264 with sound record is open==========" + decoder_type+","+render_type);
					mHandle=jniUtil.initWithAudio(ip, 20057, w, h, w, h, VirtualDisplayPicType.TYPE_ENCODER_H1, 20, 1, 0, 48000, 2, decoder_type, render_type);
					jniUtil.setH264Handle(mHandle, this);
				}else{
					Log.i(TAG, "=====jniUtil.init 264==========+" + decoder_type+","+render_type);
					mHandle=jniUtil.init(ip, 20057, w, h, w, h, VirtualDisplayPicType.TYPE_ENCODER_H1, 20, decoder_type, render_type);
					jniUtil.setH264Handle(mHandle, this);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "连接错误");
				mHandle=-1;
			}
		}

		return mHandle;
	}
	
	/**
	 * Scratch buffer for the first five bytes of each frame, reused on every offerEncoder pass.
	 */
	byte[] data=new byte[5];
	
	/**
	 * Starts at most one daemon thread that copies the orientation into Constants.rotate each
	 * second; interruption is ignored, so it runs for the life of the process.
	 */
	private void screenOrientationThread() {

		if(screenOrientationThread==null){

			screenOrientationThread=new Thread() {
				@Override
				public void run() {
					while(true)
					{
						Constants.rotate=Common.getScreenOrientation(mactivity);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}
				}
			};

			screenOrientationThread.setDaemon(true);
			screenOrientationThread.start();

		}
	}

	/**
	 * Codes 25 and 27 trigger a rebuild only when they differ from the last one handled, and they
	 * return without a broadcast; every other code stops capture with type 1 and broadcasts the
	 * code as a string extra.
	 */
	public void sendExceptionMsg(long ret){

		if (ret == 4)
		{
			stopScreenCapture(1);
		} else if (ret == 25)
		{
			if (statusVal != ret) {
				reconnectStopScreenCapture(ret);
				statusVal = ret;
			}

			return;
		} else if (ret == 27)
		{
			if (statusVal != ret) {
				reconnectStopScreenCapture(ret);
				statusVal = ret;
			}

			return;

		} else
		{
			stopScreenCapture(1);
		}


		Intent intent = new Intent(VIRTUALDISPLAY_BROCAST_MSG_EXCEPTION);
		intent.putExtra("exception", ret + "");
		mactivity.sendBroadcast(intent);
	}

	private boolean pause=false;

	/**
	 * While paused, offerEncoder returns before dequeuing, though heartbeats continue; audio is
	 * switched only when it is enabled and the headset state is 4.
	 */
	public void pauseScreenDisplay(boolean pause) {

		this.pause=pause;
		
		if(isAudioRecordOpen){
			if(audioDisplayHandler!=null&&pause)
			{
				if(audioDisplayHandler.getHeadsetState()==4){
					audioDisplayHandler.stop();
				}
			}else if(audioDisplayHandler!=null&&!pause){
				if(audioDisplayHandler.getHeadsetState()==4){
					audioDisplayHandler.start();
				}
			}
		}

	}

	public boolean getEncoderIsStop(){
		return stop;
	}


	/**
	 * Entry points of VirtualDisplayHandler, each delegating to the matching method of this class.
	 */
	@Override
	public void begin(String ip) {
		startScreenCapture(ip);
	}

	@Override
	public void quit(int reason) {
		stopScreenCapture(reason);

	}

	@Override
	public void pause(boolean b) {
		pauseScreenDisplay(b);
	}

	@Override
	public boolean getRunningStatus() {
		return !stop;
	}

	@Override
	public void quit() {
		stopScreenCapture(1);
	}

	/**
	 * Only clears the flag; it takes effect at the next startAudioRecoder, stop or pause.
	 */
	@Override
	public void closeAudioDisplay() {
		isAudioRecordOpen = false;
		Log.i(TAG, "closeAudio");
	}

	@Override
	public void openAudioDisplay() {
		isAudioRecordOpen = true;
		if(audioDisplayHandler != null){
			audioDisplayHandler.registerHeadsetPlugService();
		}
		Log.i(TAG, "openAudio");
	}
	
	@Override
	public boolean run() {
		return !stop;
	}
	
	@Override
	public void reconnectStopScreenCapture() {
		reconnectStopScreenCapture(statusVal);
	}
	
	/**
	 * Sets pause so the capture loop stops sending while the codec is replaced, and clears the
	 * header so the new codec's header is captured.
	 */
	public void reconnectStopScreenCapture(long statusVal) {
		pause = true;
		spsPpsBuffer = null;

		
		Point point=new Point();
		
		mactivity.getWindowManager().getDefaultDisplay().getRealSize(point);

		
		// Needs pc_width and pc_height as decimal strings. Example: a 1080x2400 screen with a
		// 1920x1080 target needs 2400 columns at 1080 rows, so the screen is scaled to 720x1600.
		if((Integer.parseInt(pc_height)<1080||Integer.parseInt(pc_width)<point.x*1080/point.y)||Integer.parseInt(pc_width)<point.y*1080/point.x)
		{
			int x=point.x;
			int y=point.y;

			/// 按绘制模式进行分辨率调整
			if (point.x>point.y)
			{
				/// 横向窗口
				y = 720;
				x=point.x * y/point.y; /*投影宽度进行调整，按 实际宽/实际高*720得到缩放宽度*/

				// Rounds up to a multiple of 16; a 2340x1080 screen gives 2340*720/1080 = 1560,
				// and 1560 % 16 = 8, so 1568.
				if(x%16 > 0)//视频输入宽度16字边修正
					x=(x/16+1)*16;
			}
			else
			{
				/// 竖向窗口
				 x = 720;
				y=point.y * x/point.x;
				if(y%16 > 0)//视频输入宽度16字边修正
					y=(y/16+1)*16;
			}
			point.x=x;
			point.y=y;

		}

		int x=point.x;
		int y=point.y;


		 int kbr=8533760;
		
		 // For code 25, a short side above 1080 becomes 1088 and the long side is scaled to 1080
		 // rows and rounded to 16; 1440x3200 becomes 1088x2400.
		 if(statusVal==25)
		{
			if (point.x > point.y)
			{
				if(point.y>1080)
				{
					x=point.x * 1080/point.y;
					x=x%16==0?x:(x/16+1)*16; /*视频输入宽度16字边修正*/
					y = 1088; 
				}
			}
			else
			{
				if(point.x>1080)
				{
					y=point.y * 1080/point.x;
					y=y%16==0?y:(y/16+1)*16; //视频输入宽度16字边修正
					x = 1088;
				}
			}

			point.x=x;
			point.y=y;
		}else
		{
			if(statusVal==27)
			{
				// For code 27, the short side steps down one tier (1080 to 720, 720 to 640, 640 to
				// 480; below 640 it is kept) and the long side is rescaled; 720x1600 becomes
				// 640x1422, rounded to 1424.
				if (x > y) {

					if (y >= 1080) y = 720;
					else if (y >= 720) y = 640;
					else if (y >= 640) y = 480;

					x = point.x * y / point.y;
					if (x % 16 != 0) x = (x / 16 + 1) * 16;

				} else {

					if (x >= 1080) x = 720;
					else if (x >= 720) x = 640;
					else if (x >= 640) x = 480;

					y = point.y * x / point.x;
					if (y % 16 != 0) y = (y / 16 + 1) * 16;
				}

				point.x=x;
				point.y=y;
			}

		}
		// Bitrate is picked by the short-side tier; a short side under 480 keeps the value set
		// above.
		if(point.x>point.y){

			if(point.y>=1080){

				kbr= 11467307;
			}else if(point.y>=720){

				kbr= 8533760;
			}else if(point.y>=640){

				kbr= 5066987;
			}else if(point.y>=480){

				kbr= 2933547;
			}
		}

		else{
			if(point.x>=1080){

				kbr=11467307;

			}else
			if(point.x>=720){

				kbr=8533760;
			}else if(point.x>=640){

				kbr=5066987;
			}else if(point.x>=480){

				kbr=2933547;
			}
		}


		// Stored before AvcEncoder, which reads kbr, eW and eH when it builds the codec.
		this.kbr=kbr;
		eW = point.x;
		eH = point.y;
		// The encoder is torn down and the display detached before AvcEncoder builds a new codec
		// and input surface. The virtual display must then be resized and pointed at the new
		// mSurface, or it would keep drawing into the released one.
		try {
			if (mediaCodec != null) {
				mediaCodec.stop();
				mediaCodec.release();
			}
			if (display != null) {
				display.setSurface(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG, "reset start。。。。。");
		AvcEncoder(eW, eH);
		// An existing display is resized and pointed at the new surface; if no display exists but
		// a projection does, a new one is created; with neither, only the encoder is rebuilt.
		if (display != null && projection != null) {
			display.resize(eW, eH, screenDensity);
			display.setSurface(mSurface);
		} else if (projection != null) {//视频重set
			display = projection.createVirtualDisplay("screen-mirror",
					eW, eH, screenDensity,
					DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
					mSurface, null, null);
		}
		// Cleared last so the capture loop resumes only against the new codec.
		pause=false;
	}
	
}
