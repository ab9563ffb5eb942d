/*
 * Shows a remote screen stream on a SurfaceView and sends the user's touches and navigation
 * buttons back as input. onCreateView and onActivityCreated set up the address, the display and
 * the views. surfaceCreated then prepares a JNIUtil and the Surface. The first surfaceChanged
 * starts a connect thread, which registers this fragment as the IScreen callback, binds the
 * surface and opens a native session. setImageSize fits the view to the video size, and touches
 * become sendMouseEvent calls against the session handle. Every disconnect path posts
 * HANDLER_DISCONNECT to the handler, which stops the session on a worker thread and then leaves
 * the screen.
 */
package com.lornevan.source.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lornevan.projector_source.R;
import com.lornevan.source.utils.CommonTitle;
import com.lornevan.source.utils.IScreen;
import com.lornevan.source.utils.TDSourceActivityUtil;
import com.lornevan.st.jni.JNIUtil;

import org.apache.log4j.Logger;

/**
 * Acts as the surface callback for the stream view, its touch listener and the IScreen receiver
 * that JNIUtil.setScreen is given.
 */
public class FragmentShowSinkScreen extends BaseFragment implements
		SurfaceHolder.Callback, View.OnTouchListener, IScreen{

	private Activity activity;
	private SurfaceView surfaceView;

	private SurfaceHolder surfaceHolder;

	private Logger gLogger = Logger.getLogger(getClass());

	/**
	 * Native session handle from startScreen; 0 means no session, and each native call below
	 * checks it first.
	 */
	private long handlerNative = 0;

	private Surface surface;

	/**
	 * Replaced by any non-empty address given to the constructor or found in the arguments.
	 */
	private String connectAddress = "192.168.1.203";

	private final int PORT = 12002;

	private JNIUtil jniUtil;

	/**
	 * Chooses swapped layout sizes and the rotated touch mapping; setImageSize sets it to false in
	 * both of its branches.
	 */
	private boolean isRotate = false;

	private float oldRate = 1;

	/**
	 * First holds the size from surfaceChanged, then the fitted video size from setImageSize,
	 * which HANDLER_RESIZESURFACE applies to the view.
	 */
	private int surfaceWidth;

	private int surfaceHeight;

	/**
	 * True until a two-pointer event records the starting finger distance; ACTION_UP sets it back
	 * to true.
	 */
	private boolean isFirst = true;

	private float screenRateWidth = 1;

	private float screenRateHeight = 1;

	private float sreenZoomWidth = 1;

	private float sreenZoomHeight = 1;

	/**
	 * Coordinate range that touches are scaled into before they are sent; it stays 0 until
	 * setImageSize supplies it, so touches before then map to (0, 0).
	 */
	private int phoneWidth;

	private int phoneHeight;

	private Button controlDragExitBtn;

	private ImageView controlExitBtn;

	private ImageView controlHomeBtn;

	private ImageView controlBackBtn;

	private ImageView controlMenuBtn;

	/**
	 * Created by the connect thread with the first session handle; later sessions only replace its
	 * JNIUtil.
	 */
	private TDSourceActivityUtil tdSourceActivityUtil;

	/** The thread that runs startScreen; the teardown waits for it before it reads the handle. */
	private Thread connectThread;

	Activity mactivity;

	IScreen mIscreen;

	int screenWidth;

	int screenHeight;

	/**
	 * Finger distance recorded at the first two-pointer event.
	 */
	private float oldLineDistance;

	private float touchX;

	private float touchY;
	
	final int HANDLER_DISCONNECT = 1;
	
	final int HANDLER_RESIZESURFACE = 2;
	
	/**
	 * Static, so every instance shares it; the three-argument sendClickEvent resets it to 0 on
	 * each touch.
	 */
	public static int screenRotateDegree = -1;
	
	/**
	 * Created with no looper argument, so messages run on the looper of the thread that builds the
	 * fragment, which is also where the views are touched.
	 */
	private Handler hander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_RESIZESURFACE:
				// The surface view sits in a RelativeLayout, centred.
				RelativeLayout.LayoutParams lp;
				// Swaps the fitted sizes when the picture is rotated, so the longer video side
				// follows the longer view side.
				if (isRotate) {
					lp = new RelativeLayout.LayoutParams(surfaceHeight, surfaceWidth);
				} else {
					// Keeps the view 50 px narrower than the fitted width, centred by the rule
					// below.
					lp = new RelativeLayout.LayoutParams(surfaceWidth - 50, surfaceHeight);
				}
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				surfaceView.setLayoutParams(lp);
				break;
			case HANDLER_DISCONNECT:
				Log.e(TAG, "handleMessage 2");
				// Only the first disconnect message after a connect gets through, because
				// screenConnect is cleared here; later messages from surfaceDestroyed,
				// screenDisconnect or a failed start do nothing.
				if (screenConnect && jniUtil != null) {
					screenConnect = false;
					if (0 == handlerNative) {
						Toast.makeText(activity, "网络状况不佳或连接错误", Toast.LENGTH_SHORT).show();
						Log.e(TAG, "handlerNative NOT RIGHT  " + handlerNative);
					}
					Log.e(TAG, "handleMessage 3");

					// Native stop and release run on a worker thread so they don't block the
					// handler thread. It waits for the connect thread, so a session that
					// startScreen opens after this message is stopped too. After a 2 s pause the
					// screen is left on the handler's thread, if the fragment is still shown.
					final Thread connecting = connectThread;
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// connectThread is set whenever screenConnect is true, so the join
								// waits until startScreen has returned and handlerNative holds its
								// final value.
								connecting.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// A failed start leaves the handle at 0, so nothing is stopped and
							// only the delayed exit below runs.
							if (handlerNative != 0) {
								long starttime1 = System.currentTimeMillis();
								jniUtil.stopScreenClient(handlerNative);

								jniUtil.release();
								long endtime = System.currentTimeMillis() - starttime1;
								Log.e(TAG, "handleMessage::stopScreenClient time == " + endtime);
								jniUtil = null;
								handlerNative = 0;
							}
							try {
								// The 2 s pause leaves time for the toast before the fragment is
								// swapped out; the exit is posted back to the handler's looper
								// because it changes fragments.
								Thread.sleep(2000);
								hander.post(new Runnable() {
									@Override
									public void run() {
										// The fragment may already be detached, for example after
										// the user pressed exit; a detached fragment has no
										// activity to change fragments on.
										if (isAdded()) {
											onBackPressed();
										}
									}
								});
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}).start();
					
				}
				// Cleared again outside the guard, so the flag is false after every disconnect
				// message.
				screenConnect = false;
				Log.e(TAG, "handleMessage 4");
			default:
				break;
			}
		}
	};

	private static String TAG = "FragmentShowSinkScreen";

	/**
	 * The address is also saved in the arguments, so the no-argument constructor used on restore
	 * gets it back in onCreateView; a null address throws a NullPointerException at isEmpty.
	 */
	public FragmentShowSinkScreen(String address) {

		Log.e(TAG, "IP === " + address);
		if (!address.isEmpty()) {
			connectAddress = address;
		}
		isRotate = false;
		Bundle args = new Bundle();
		args.putString("address", address);
		setArguments(args);
	}

	/** The framework's constructor when it restores the fragment; the address is in the arguments. */
	public FragmentShowSinkScreen() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Reads the address saved by the constructor; an empty string keeps the address set
		// before.
		String address = getArguments().getString("address");
		if (!address.isEmpty()) {
			connectAddress = address;
		}
		// setImageSize later divides the video size by this display's width and height.
		currentDisplay = getActivity().getWindowManager().getDefaultDisplay();
		
		return inflater.inflate(R.layout.show_sink_screen, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		long starttime=System.currentTimeMillis();
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();

		// Views are looked up through the activity, so this relies on the layout inflated in
		// onCreateView already being attached, which is the case once onActivityCreated runs.
		surfaceView = (SurfaceView) activity.findViewById(R.id.surfaceview);
		surfaceView.setOnTouchListener(this);
		surfaceView.getHolder().addCallback(this);
		CommonTitle.initTitleLayout(R.drawable.menu_back,
				activity.getString(R.string.text_control_title), activity,
				activity.getString(R.string.text_control_title));
		long endtime=System.currentTimeMillis()-starttime;
		Log.e(TAG, " onActivityCreated  use time =====  "+endtime);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		controlExitBtn = (ImageView) getActivity().findViewById(
				R.id.controlExitBtn);
		controlHomeBtn = (ImageView) getActivity().findViewById(
				R.id.controlHomeBtn);
		controlBackBtn = (ImageView) getActivity().findViewById(
				R.id.controlBackBtn);
		controlMenuBtn = (ImageView) getActivity().findViewById(
				R.id.controlMenuBtn);

		// The back, home and menu buttons each send a key through the helper and do nothing until
		// a session has created it; exit leaves the screen at once.
		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int id = v.getId();
				switch (id) {
				case R.id.controlExitBtn:
					onBackPressed();
					break;
				case R.id.controlBackBtn:
					// The helper exists once the connect thread has started the session.
					if (tdSourceActivityUtil != null) {
						tdSourceActivityUtil.sendBackKeyEvent();
					}
					break;
				case R.id.controlHomeBtn:
					if (tdSourceActivityUtil != null) {
						tdSourceActivityUtil.sendHomeKeyEvent();
					}
					break;
				case R.id.controlMenuBtn:
					if (tdSourceActivityUtil != null) {
						tdSourceActivityUtil.sendReckAPPKeyEvent();
					}
					break;
				}
			}
		};

		controlExitBtn.setOnClickListener(clickListener);
		controlBackBtn.setOnClickListener(clickListener);
		controlHomeBtn.setOnClickListener(clickListener);
		controlMenuBtn.setOnClickListener(clickListener);

	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Always goes back to MainOperationFragment through CommonTitle, both for the exit button
		// and for the delayed exit after a disconnect.
		CommonTitle.changeCurrentFragment(new MainOperationFragment(),
				getActivity());
	}

	@Override
	public void onDestroy() {		
		CommonTitle.isShowDelay(4);
		super.onDestroy();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		long starttime=System.currentTimeMillis();
		gLogger.info(new StringBuilder("surfaceChanged").append("[").append(
				width).append(":").append(height).append("]").toString());
		Log.e(TAG, "surfaceChanged"+"  W "+width + " H " + height);
		mIscreen = this;
		mactivity = getActivity();		
		// surfaceChanged can fire several times; screenConnect, set right after the thread starts,
		// makes sure only one connect thread runs per session.
		if (!screenConnect) {
			this.surfaceWidth = width;
			this.surfaceHeight = height;
			// Runs the blocking native setup off the handler's thread, in order: register the
			// callback, bind the surface, then start the session.
			connectThread = new Thread(new Runnable() {

				@Override
				public void run() {

					long starttime1=System.currentTimeMillis();
					jniUtil.setScreen(mIscreen);
					long endtime=System.currentTimeMillis()-starttime1;
					Log.e(TAG, " surfaceChanged :: setScreen use time =====  "+endtime);
					int result = -1;
					endtime=System.currentTimeMillis();
					// A positive handle from an earlier session is passed to initSurface,
					// otherwise 0; both calls get the surface cached in surfaceCreated and the
					// app's data directory.
					if (handlerNative > 0) {
						result = jniUtil
								.initSurface(handlerNative, surface,
										"/data/data/"
												+ "com.lornevan.projector_source");
						Log.e(TAG, " surfaceChanged :: initSurface use time  1   =====  "+(System.currentTimeMillis()-endtime));
						endtime=System.currentTimeMillis();
					} else {
						result = jniUtil
								.initSurface(0, surface,
										"/data/data/"
												+ "com.lornevan.projector_source");
						Log.e(TAG, "handlerNative < 0 " + handlerNative
								+ " surface = " + surface + "result " + result);
						Log.e(TAG, " surfaceChanged :: initSurface use time   2  =====  "+(System.currentTimeMillis()-endtime));
						endtime=System.currentTimeMillis();
					}
					// Blocks until the native side connects or fails; a result of 0 is a failure.
					handlerNative = jniUtil.startScreen(connectAddress, PORT);
					// The helper keeps the handle it was built with; on later sessions only its
					// JNIUtil is replaced.
					if (null == tdSourceActivityUtil)
						tdSourceActivityUtil = new TDSourceActivityUtil(jniUtil,
								handlerNative);
					else
						tdSourceActivityUtil.setJniUtil(jniUtil);

					Log.e(TAG, "handlerNative  startScreen === 00000 "
							+ "   " + handlerNative+"result = "+result);
					Log.e(TAG, " surfaceChanged :: startScreen use time =====  "+(System.currentTimeMillis()-endtime));
					endtime=System.currentTimeMillis();
					// A failed start goes through the same disconnect message, which shows the
					// toast and then leaves the screen.
					if (handlerNative == 0) {
						Log.e(TAG, "surfaceChanged 2");
						Log.e(TAG, "surfaceChanged 7");
						hander.sendEmptyMessage(HANDLER_DISCONNECT);
						Log.e(TAG, "surfaceChanged 8");
					}
				}
			});
			connectThread.start();
			// Set on the calling thread right after start, before the connect thread may finish,
			// so a second surfaceChanged can't start another session.
			screenConnect = true;
		}
		long endtime=System.currentTimeMillis()-starttime;
		Log.e(TAG, " surfaceChanged use time =====  "+endtime);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {	
		long starttime=System.currentTimeMillis();
		// Teardown sets jniUtil to null, so a surface created again later gets a fresh JNIUtil.
		if (null == jniUtil)
			jniUtil = new JNIUtil();
		if (null == surface)
			surface = surfaceView.getHolder().getSurface();
		long endtime=System.currentTimeMillis()-starttime;
		Log.e(TAG, " surfaceCreated use time =====  "+endtime);
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Destroying the surface ends the session, because the native side was bound to that
		// surface.
		hander.sendEmptyMessage(HANDLER_DISCONNECT);
	}

	void initialSize(int surfaceWidth, int surfaceHeight) {
		// Passes 0 for the phone size, so touches would map to (0, 0) until setImageSize is called
		// again with real values.
		setImageSize(surfaceWidth, surfaceHeight, 0, 0);
	}

	private int screenResolutionWidth;

	private int screenResolutionHeight;

	Display currentDisplay;

	/**
	 * IScreen callback with the video size and the size to send touches in; it fits the video into
	 * the display and posts a resize.
	 */
	@Override
	public void setImageSize(int videoWidth, int videoHeight, int phoneWidth,
			int phoneHeight) {

		this.screenResolutionWidth = videoWidth;
		this.screenResolutionHeight = videoHeight;
		this.phoneWidth = phoneWidth;
		this.phoneHeight = phoneHeight;

		if (videoWidth > videoHeight) {
			 this.isRotate = false;
		} else {
			 this.isRotate = false;
		}

		// Each ratio is a video side divided by the matching display side; for example, a
		// 1080x1920 video on a 1280x720 display gives xRatio 0.84 and yRatio 2.67.
		float yRatio;
		float xRatio;
		if (isRotate) {
			yRatio = videoHeight / ((float) currentDisplay.getWidth());
			xRatio = videoWidth / ((float) currentDisplay.getHeight());
		} else {
			yRatio = videoHeight / ((float) currentDisplay.getHeight());
			xRatio = videoWidth / ((float) currentDisplay.getWidth());
		}

		Log.e(TAG, "heightRatio " + yRatio + " " + xRatio);
		// Both branches divide by the larger ratio, so the video is scaled up or down until one
		// side fills the display, keeping the aspect ratio; the example above yields 405x720 and a
		// 640x360 video on 1280x720 yields 1280x720.
		if (!(yRatio > 1.0f || xRatio > 1.0f)) {
			if (yRatio > xRatio) {
				surfaceHeight = (int) Math.ceil(videoHeight / yRatio);
				surfaceWidth = (int) Math.ceil(videoWidth / yRatio);
			} else {
				surfaceHeight = (int) Math.ceil(videoHeight / xRatio);
				surfaceWidth = (int) Math.ceil(videoWidth / xRatio);

			}
			Log.e(TAG, "setImageSize 2  surfaceWidth X surfaceHeight "
					+ surfaceWidth + "X" + surfaceHeight);
		} else {
			if (yRatio > xRatio) {
				surfaceHeight = (int) Math.ceil(videoHeight / yRatio);
				surfaceWidth = (int) Math.ceil(videoWidth / yRatio);

			} else {
				surfaceHeight = (int) Math.ceil(videoHeight / xRatio);
				surfaceWidth = (int) Math.ceil(videoWidth / xRatio);

			}
			Log.e(TAG, "setImageSize 1" + "surfaceHeight" + surfaceHeight
					+ "surfaceWidth  " + surfaceWidth + " phoneWidth "
					+ phoneWidth + "phoneHeight " + phoneHeight);
		}

		// The new size is applied by the handler on its own thread.
		hander.sendEmptyMessage(HANDLER_RESIZESURFACE);
		Log.e("HHHHH", "onPrepared Called videoHeight  " + videoHeight
				+ " videoWidth   " + videoWidth + " surfaceHeight   "
				+ surfaceHeight + " surfaceWidth   " + surfaceWidth
				+ " screenResolutionWidth   " + screenResolutionWidth
				+ "screenResolutionHeight   " + screenResolutionHeight);
	}

	@Override
	public void screenDisconnect(int error) {
		gLogger.info("screenDisconnect()" + "[" + error + "]");
		// Routes the IScreen disconnect callback into the same single teardown path as the other
		// causes.
		hander.sendEmptyMessage(HANDLER_DISCONNECT);
	}

	/**
	 * True from connect-thread start until the first disconnect message; it gates both new
	 * connects and teardown.
	 */
	boolean screenConnect = false;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// ACTION_MOVE is matched before the pointer count, so moves with two fingers are still
		// sent as moves.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			isFirst = true;
			 sendClickEvent(event.getX(), event.getY(), event.getAction());
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			 sendClickEvent(event.getX(), event.getY(), event.getAction());
		} else if (event.getPointerCount() == 2) {
			if (isFirst) {
				float a = event.getX(1) - event.getX(0);
				float b = event.getY(1) - event.getY(0);
				oldLineDistance = (float) Math.sqrt(Math.pow(a, 2)
						+ Math.pow(b, 2));
				isFirst = false;
			} else {
				float a = event.getX(1) - event.getX(0);
				float b = event.getY(1) - event.getY(0);
				float newLineDistance = (float) Math.sqrt(Math.pow(a, 2)
						+ Math.pow(b, 2));

				 sendClickEvent(event.getX(), event.getY(), event.getAction());
			}
		} else if (event.getPointerCount() == 1) {
			 sendClickEvent(event.getX(), event.getY(), event.getAction());
		}
		// Every event is consumed, so the view keeps getting the rest of each gesture.
		return true;
	}

	private void setRotation(int value) {
		// A rotation value is forwarded only while a session with a positive handle exists.
		if (null != jniUtil&&handlerNative>0){
			jniUtil.setRotation(handlerNative, value);
		}
	}
	/** 旋转值 */
	private int rotateValue = 0;
	/** 旋转90度时 */
	private final int rotate90 = 3;
	/** 旋转0度时 */
	private final int rotate0 = 0;
	/** 旋转270度时 */
	private final int rotate270 = 1;
	/** 旋转180度时 */
	private final int rotate180 = 2;

	/** 发送鼠标坐标事件
	 * @param angle 当前横竖屏角度
	 * @param x1 触点横坐标：长度：sWidth
	 * @param y1 触点纵坐标：长度：sHeight
	 * 
	 */
	private void sendClickEvent(float x1, float y1, int angle,int mouseActionType) {
		// Maps a point by angle: at 0 each axis is scaled from the surface size to the video
		// resolution, so (640, 360) on a 1280x720 surface becomes (960, 540) for a 1920x1080
		// video.
		Log.i(TAG, "--- [sWidth x sHight]=[" + surfaceWidth + "X"
				+ surfaceHeight + "] | "
				+ "[screenResolutionWidth x screenResolutionHeight]=["
				+ screenResolutionWidth + "X" + screenResolutionHeight + "] | "
				+ "[" + x1 + ":" + y1 + "]" + "| [" + angle + "]");
		float x2 = 0;
		float y2 = 0;
		// Angles other than the listed cases leave the point at (0, 0).
		switch (angle) {
		case rotate0:		
			x2 = ((screenResolutionWidth * x1) / surfaceWidth);
			y2 = ((screenResolutionHeight * y1) / surfaceHeight);		
			break;
		case 90:
		case -270:
			x2 = ((screenResolutionWidth * y1) / surfaceHeight);
			y2 = (((surfaceWidth - x1) * screenResolutionHeight) / surfaceWidth);
			break;	
		case -180:
		case 180:
			x2 = (((surfaceWidth - x1) * screenResolutionWidth) / surfaceWidth);
			y2 = ((surfaceHeight * screenResolutionHeight) / surfaceHeight);	
			break;	
		case -90:
		case 270:		
			x2 = ((screenResolutionWidth * (surfaceHeight - y1)) / surfaceHeight);
			y2 = ((screenResolutionHeight * x1) / screenResolutionWidth);
			break;		
		default:
			break;
		}
		Log.i("HHHH", "-rotateValue=[" + rotateValue + "]-[" + surfaceWidth
				+ ":" + surfaceHeight + "]==>[" + screenResolutionWidth + ":"
				+ screenResolutionHeight + "]-|-[" + x1 + ":" + y1 + "]" + " ==>[" + x2 + ":" + y2 + "]");
		// Only down, up and move are sent, as event codes 2, 1 and 0; any other action is dropped
		// without a log.
		if (handlerNative != 0 && jniUtil != null){
			if(mouseActionType == MotionEvent.ACTION_DOWN){
				jniUtil.sendMouseEvent(handlerNative, 1, 2, (int)x2, (int)y2, 0);
			} 
			else if(mouseActionType == MotionEvent.ACTION_UP){
				jniUtil.sendMouseEvent(handlerNative, 1, 1, (int)x2, (int)y2, 0);
			} else if(mouseActionType == MotionEvent.ACTION_MOVE){
				jniUtil.sendMouseEvent(handlerNative, 1, 0, (int)x2, (int)y2, 0);
			}
		}
		else {
			Log.e("HHHH", "send coord event error");
		} 
	}
	/**
	 * Used by onTouch; scales a view point into the phoneWidth x phoneHeight range given to
	 * setImageSize.
	 */
	private void sendClickEvent(float x, float y,int actionType) {
		Log.i(TAG, "clieck----------[" + x + ":" + y + "]");
		int xPoint = 0;
		int yPoint = 0;
		// These flags are local with fixed values, so isHCoordinate being true makes the first
		// branch below supply the point.
		boolean isHCoordinate = true;
		boolean isVCoordinate = false;
		int rotateValue = 1;
		boolean isManualRotate = true;
		// Resets the shared static to 0 on every touch.
		screenRotateDegree = 0;
		// Scales by the view's current size, not by the fitted surfaceWidth; for example, x = 615
		// on a 1230 px wide view with phoneWidth 1080 gives 540.
		if (isHCoordinate) {
			if (isRotate) {
				yPoint = (int) (phoneHeight * x / surfaceView.getWidth());
				xPoint = (int) ((surfaceView.getHeight()-y ) * phoneWidth / surfaceView.getHeight());
			} else {
				xPoint = (int) (phoneWidth * x / surfaceView.getWidth());
				yPoint = (int) (phoneHeight * y / surfaceView.getHeight());
			}
			Log.e(TAG, surfaceView.getWidth()+"  "+surfaceView.getHeight()+" "+surfaceHeight+surfaceWidth+"isRotate ==  "+isRotate);
		} else if (isVCoordinate) {
			xPoint = (int) (screenResolutionHeight * y / surfaceHeight);
			yPoint = (int) (screenResolutionWidth * (1 - x / surfaceWidth));
		} else {
			switch (rotateValue) {
			case 0:
				if (!isManualRotate || screenRotateDegree == 0) {
					touchX = screenResolutionWidth * x / surfaceWidth;
					touchY = screenResolutionHeight * y / surfaceHeight;
					xPoint = (int) touchX;
					yPoint = (int) touchY;
				} else {
					if (screenRotateDegree == 90) {
						xPoint = (int) (screenResolutionHeight * y / surfaceHeight);
						yPoint = (int) (screenResolutionWidth * (1 - x / surfaceWidth));
						Log.i(TAG, "left -> right");
					} else if (screenRotateDegree == 270) {
						xPoint = (int) ((surfaceHeight - y)
								* screenResolutionHeight / surfaceHeight);
						yPoint = (int) (screenResolutionWidth * x / surfaceWidth);
						Log.i(TAG, "right -> left");
					} else {
						Log.e(TAG, "rotateValue=" + rotateValue
								+ " | isManualRotate=" + isManualRotate
								+ " | screenRotateDegree="
								+ screenRotateDegree);
					}

				}

				break;

			case 1:

				if (!isManualRotate
						|| (isManualRotate && screenRotateDegree == 90)) {
					touchX = screenResolutionHeight * x / surfaceWidth;
					touchY = screenResolutionWidth * y / surfaceHeight;
					Log.i(TAG, "rotate270 1");
					xPoint = (screenResolutionWidth - (int) touchY);
					yPoint = (int) touchX;
				} else {
					Log.i(TAG, "rotate270 2");
					if (screenRotateDegree == 270) {
						xPoint = (int) ((surfaceWidth - x)
								* screenResolutionHeight / surfaceWidth);
						yPoint = (int) ((surfaceHeight - y)
								* screenResolutionWidth / surfaceHeight);
						Log.i(TAG, "right -> left - > left");
						Log.i(TAG, "rotate270 2" + "  xPoint " + xPoint
								+ "yPoint  " + yPoint + "touchX  " + touchX
								+ "touchY  " + touchY);

					} else {
						touchX = screenResolutionHeight * x / surfaceWidth;
						touchY = screenResolutionWidth * y / surfaceHeight;
						xPoint = (screenResolutionWidth - (int) touchY);
						yPoint = (int) touchX;
						Log.i(TAG, "rotate270 3" + "  xPoint " + xPoint
								+ "yPoint  " + yPoint + "touchX  " + touchX
								+ "touchY  " + touchY);
					}

				}

				break;

			case 3:
				if (!isManualRotate
						|| (isManualRotate && screenRotateDegree == 270)) {
					touchX = screenResolutionHeight * x / surfaceWidth;
					touchY = screenResolutionWidth * y / surfaceHeight;
					xPoint = screenResolutionWidth - (int) touchY;
					yPoint = (int) touchX;
				} else {
					if (screenRotateDegree == 90) {
						xPoint = (int) ((surfaceWidth - x)
								* screenResolutionHeight / surfaceWidth);
						yPoint = (int) ((surfaceHeight - y)
								* screenResolutionWidth / surfaceHeight);
					} else {

						touchX = screenResolutionHeight * x / surfaceWidth;
						touchY = screenResolutionWidth * y / surfaceHeight;
						xPoint = (int) touchY;
						yPoint = screenResolutionHeight - (int) touchX;
					}
				}
				break;

			default:
				break;
			}

		}
		Log.i(TAG, "rotate270 3  rotate270 == 1 isManualRotate "
				+ isManualRotate + " xPoint " + xPoint + "yPoint  " + yPoint
				+ "touchX  " + touchX + "touchY  " + touchY);
		// Without a session handle or a JNIUtil the point is only logged; otherwise down, up and
		// move go out with codes 2, 1 and 0.
		if (handlerNative != 0 && jniUtil != null){
			if(actionType == MotionEvent.ACTION_DOWN){
				jniUtil.sendMouseEvent(handlerNative, 1, 2, xPoint, yPoint, 0);
			} 
			else if(actionType == MotionEvent.ACTION_UP){
				jniUtil.sendMouseEvent(handlerNative, 1, 1, xPoint, yPoint, 0);
			} else if(actionType == MotionEvent.ACTION_MOVE){
				jniUtil.sendMouseEvent(handlerNative, 1, 0, xPoint, yPoint, 0);
			}
		}
		else {
			Log.e(TAG, "send coord event error");
		} 
	}

}
