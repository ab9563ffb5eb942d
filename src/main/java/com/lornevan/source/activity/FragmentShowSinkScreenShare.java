/*
 * Shows a remote screen share inside a SurfaceView. When the surface first gets a size, it passes
 * the Surface and the app data directory to JNIUtil.initSurface, then calls startScreen with the
 * address from the fragment arguments and a fixed port, and keeps the returned handle in
 * handlerNative. This fragment is handed to setScreen as the IScreen. Through it, setImageSize
 * fits the video to the display and posts a resize. surfaceDestroyed posts a disconnect instead.
 * Both messages go through one Handler, the only place that tears the session down and resets
 * handlerNative and screenConnect, so the next surfaceChanged starts a fresh session.
 */
package com.lornevan.source.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lornevan.projector_source.R;
import com.lornevan.source.utils.CommonTitle;
import com.lornevan.source.utils.IScreen;
import com.lornevan.st.jni.JNIUtil;

import org.apache.log4j.Logger;

public class FragmentShowSinkScreenShare  extends BaseFragment  implements SurfaceHolder.Callback, IScreen, View.OnTouchListener {

	private Activity activity;

	private Surface surface;
	private JNIUtil jniUtil;
	private Logger gLogger = Logger.getLogger(getClass());
	private static String TAG = "HHHHH";

	/**
	 * Session handle returned by startScreen. -1 means no session, and both setRotation and
	 * surfaceChanged treat any value not above 0 as no handle.
	 */
	private long handlerNative = -1;
	/**
	 * True when the incoming video is wider than tall. The ratio math and the resize then swap
	 * width and height, because the video is laid out sideways.
	 */
	private boolean isRotate = false;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private String connectAddress ="192.168.1.9";

	private final int PORT = 11002;

	private int surfaceWidth;
	private int surfaceHeight;
	public static int screenRotateDegree = -1;
	private int screenResolutionWidth;
	private int screenResolutionHeight;
	/**
	 * Set once a session is started in surfaceChanged and cleared only by the disconnect message,
	 * so later size changes of the same surface do not start a second session.
	 */
	boolean screenConnect;
	Display currentDisplay;

	/**
	 * Keeps the address both in the field and in the arguments, so onCreateView can read it again
	 * after the framework recreates the fragment through the no-argument constructor. An empty
	 * address keeps the built-in default.
	 */
	public FragmentShowSinkScreenShare(String temp) {
		if(!temp.isEmpty()){
			connectAddress =temp;
		}
		Bundle args = new Bundle();
		args.putString("address", temp);
		setArguments(args);
	}

	/** The framework's constructor when it restores the fragment; the address is in the arguments. */
	public FragmentShowSinkScreenShare() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		String temp = getArguments().getString("address");
		if (!temp.isEmpty()) {
			connectAddress = temp;
		}
		// Captured here because setImageSize measures against this display, so that callback
		// depends on onCreateView having already run.
		currentDisplay = getActivity().getWindowManager().getDefaultDisplay();

		return inflater
				.inflate(R.layout.show_sink_screen, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		activity = this.getActivity();
		surfaceView = (SurfaceView) activity.findViewById(R.id.surfaceview);
		surfaceView.setOnTouchListener(this);
		surfaceView.getHolder().addCallback(this);

		CommonTitle.initTitleLayout(R.drawable.menu_back,
				activity.getString(R.string.text_main_activity_share), activity,
				activity.getString(R.string.text_main_activity_share));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// SurfaceHolder.Callback
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		gLogger.info("surfaceChanged[" + width + ":" + height + "]");
		Log.e(TAG, "surfaceChanged  W " + width + " H " + height);
		if (screenConnect == false) {
			surfaceWidth = width;
			surfaceHeight = height;
			// jniUtil is created in surfaceCreated, which the framework calls before the first
			// surfaceChanged, so it is not null here.
			jniUtil.setScreen(this);
			int result = 0;
			// A handle above 0 left from an earlier session is passed back to initSurface;
			// otherwise 0 is passed.
			if (handlerNative > 0) {
				result = jniUtil.initSurface(handlerNative, surface,
						"/data/data/com.lornevan.projector_source");
				Log.e(TAG, "handlerNative > 0" + handlerNative + " surface = "
						+ surface);
			} else {
				result = jniUtil.initSurface(0, surface,
						"/data/data/com.lornevan.projector_source");
				Log.e(TAG, "handlerNative < 0 " + handlerNative + " surface = "
						+ surface + "result " + result);
				Toast.makeText(getActivity(), "jniUtil.initSurface result = ",
						result);

			}

			gLogger.info("initSurface:" + result);
			
			
			Log.e(TAG, "handlerNative 00 00000  " + handlerNative+"result = "+result);
			// The new handle replaces handlerNative whatever initSurface returned; that result is
			// only logged.
			handlerNative = jniUtil.startScreen(connectAddress, PORT);
			gLogger.info("handlerNative:" + handlerNative);
			
			
			
			Log.e(TAG, "handlerNative 1111111 " + handlerNative);
			screenConnect = true;
		}

		Log.e(TAG, "handlerNative NOT OK 3" + handlerNative);

	}

	// SurfaceHolder.Callback
	public void surfaceCreated(SurfaceHolder holder) {

		if (jniUtil == null) {
			jniUtil = new JNIUtil();
		}
		// The Surface is fetched on the first creation only and reused on later ones.
		if (surface == null) {
			surface = surfaceView.getHolder().getSurface();

		}

	}

	public boolean onTouch(View v, MotionEvent event) {

		return false;
	}

	// SurfaceHolder.Callback
	public void surfaceDestroyed(SurfaceHolder holder) {

		// Teardown is posted to the Handler, so it runs in order with any resize message already
		// queued.
		hander.sendEmptyMessage(HANDLER_DISCONNECT);

	}

	// IScreen
	public void setImageSize(int videoWidth, int videoHeight, int phoneWidth,int phoneHeight) {
		screenResolutionWidth = videoWidth;
		screenResolutionHeight = videoHeight;
		// 横屏
		if (screenResolutionWidth > screenResolutionHeight) {
		     
			isRotate = true;
			 // setRotation returns without effect until a session handle above 0 exists.
			 setRotation(7);
		} else {
			isRotate = false;
		}

		float heightRatio;
		float widthRatio;
		// Rotated video is compared sideways: its height against the display width and its width
		// against the display height.
		if (isRotate) {
			heightRatio = (float) videoHeight / currentDisplay.getWidth();
			widthRatio = (float) videoWidth / currentDisplay.getHeight();
		} else {
			heightRatio = (float) videoHeight / currentDisplay.getHeight();
			widthRatio = (float) videoWidth / currentDisplay.getWidth();
		}

		
		Log.e(TAG, "heightRatio " + heightRatio + " " + widthRatio);
		// Both branches divide both video sides by the larger ratio, which keeps the aspect ratio
		// and makes one side match the display. For example, rotated 1280x1024 video on a display
		// 1080 wide and 1920 high gives heightRatio 1024/1080 ≈ 0.948 and widthRatio 1280/1920 ≈
		// 0.667. The result is a surface height of 1080 and a width of about 1350.
		if (heightRatio > 1 || widthRatio > 1) {
			if (heightRatio > widthRatio) {
				surfaceHeight = (int) Math.ceil((float) videoHeight
						/ heightRatio);
				surfaceWidth = (int) Math.ceil((float) videoWidth
						/ heightRatio);
			} else {
				surfaceHeight = (int) Math.ceil((float) videoHeight
						/ widthRatio);
				surfaceWidth = (int) Math.ceil((float) videoWidth
						/ widthRatio);
			}
		} else {
			if (heightRatio > widthRatio) {
				surfaceHeight = (int) Math.ceil((float) videoHeight
						/ heightRatio);
				surfaceWidth = (int) Math.ceil((float) videoWidth
						/ heightRatio);
			} else {
				surfaceHeight = (int) Math.ceil((float) videoHeight
						/ widthRatio);
				surfaceWidth = (int) Math.ceil((float) videoWidth
						/ widthRatio);
			}
			Log.e(TAG, "setImageSize 2" + "  surfaceWidth X surfaceHeight "
					+ surfaceWidth + "X" + surfaceHeight);
		}
		// Posted so the layout change runs on the Handler's thread, whatever thread calls
		// setImageSize.
		hander.sendEmptyMessage(HANDLER_RESIZESURFACE);
		Log.e(TAG, "onPrepared Called videoHeight  " + videoHeight
				+ " videoWidth   " + videoWidth + " surfaceHeight   "
				+ surfaceHeight + " surfaceWidth   " + surfaceWidth
				+ " screenResolutionWidth   " + screenResolutionWidth
				+ "screenResolutionHeight   " + screenResolutionHeight);

	}

	// IScreen
	public void screenDisconnect(int error) {
		gLogger.info("screenDisconnect()[" + error + "]");

	}

	void initialSize(int videoWidth, int videoHeight) {
		setImageSize(videoWidth, videoHeight, 0, 0);
	}

	private void setRotation(int rotateValue) {
		if (jniUtil == null || handlerNative <= 0) {
			return;
		}

		jniUtil.setRotation(handlerNative, rotateValue);
	}

	final int HANDLER_DISCONNECT = 1;
	final int HANDLER_RESIZESURFACE = 2;

	/**
	 * A Handler built without a looper argument binds to the looper of the thread that creates the
	 * fragment, so disconnects and resizes both run there.
	 */
	private Handler hander = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_DISCONNECT:
				Toast.makeText(activity, "连接异常", Toast.LENGTH_SHORT).show();
				if (jniUtil != null) {
					Log.e(TAG, "handlerNative NOT O" + handlerNative);
					jniUtil.stopScreenClient(handlerNative);
					jniUtil.release();
				}
				// Reset even when jniUtil is null, so the next surfaceChanged calls initSurface
				// with 0 and starts a new session.
				handlerNative = -1;
				screenConnect = false;
				break;
			case HANDLER_RESIZESURFACE:
				RelativeLayout.LayoutParams lp;
				// Rotated video swaps the computed sides. In the 1280x1024 example, the view
				// becomes 1080 wide and about 1350 tall, centred in its parent.
				if (isRotate) {
					lp = new RelativeLayout.LayoutParams(surfaceHeight,
							surfaceWidth);
				} else {
					lp = new RelativeLayout.LayoutParams(surfaceWidth,
							surfaceHeight);
				}
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				surfaceView.setLayoutParams(lp);
				break;
			}
		};
	};
	

	
	
}
