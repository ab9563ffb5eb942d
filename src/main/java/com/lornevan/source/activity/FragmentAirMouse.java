/*
 * Turns the phone into a remote mouse for a host reached over TCP, with a touch-pad mode and a
 * gyroscope "air" mode. UI touches, button presses and sensor samples are turned into JSON strings
 * by operationInfo and offered to infoQueue on the UI thread. SocketThread polls that queue and
 * sends each string with a 4-byte length prefix. onResume starts a fresh SocketThread and picks
 * the mode from saved preferences. onPause unregisters the sensor and stops the thread. The
 * Handler built in the constructor runs delayed UI steps: removing trail dots, hiding hints,
 * restoring the air cursor and deciding click versus drag for the click button.
 */
package com.lornevan.source.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;
import com.lornevan.source.utils.CommonTitle;

import app.netutil.DataUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAirMouse extends BaseFragment implements View.OnClickListener {
	final String TAG = "FragmentAirMouse";
	private Logger gLogger = Logger.getLogger(getClass());

	RelativeLayout topTouchArea;
	ImageView imgTouchMouse;
	LinearLayout linearTopTouchDescribe;

	RelativeLayout topAirArea;
	ImageView imgAirMouse;
	TextView txtDescribeAirSub2;
	LinearLayout linearTopAirDescribe;

	ImageView imgBtnBack;
	ImageView imgBtnHome;
	ImageView imgBtnRecent;

	LinearLayout linerBottomTouchContainer;
	ImageView imgBtnTouchSwitch;

	RelativeLayout linerBottomAirContainer;
	ImageView imgBtnAirSwitch;
	ImageView imgBtnPress;
	ImageView imgBtnClick;

	/**
	 * Gate for the sensor listener. It is set true on ACTION_DOWN of the press or click button and
	 * false on their release. While it is false, samples are ignored and timestamp is not updated.
	 */
	private boolean enableAirMouse = false;
	/**
	 * Event code (treaty_type) used for air-mode movement messages. It is 2 while the press button
	 * is held and 3 while the click button is held, so the same motion is sent as a plain move or
	 * as a drag.
	 */
	private int typeAirMouse = 2;
	/**
	 * Integrated gyroscope rotation in radians per axis. Only indices 0 and 2 drive the cursor.
	 * Nothing resets it, so it keeps accumulating across presses.
	 */
	private float[] angle = new float[3];
	private SensorManager sensorManager;
	/**
	 * Cursor pixels per degree for vertical steps; horizontal steps use 12.0f instead. ANGLE is
	 * the minimum per-sample change in degrees before anything moves.
	 */
	private static final int XY = 10;
	private static final int ANGLE = 1;
	/**
	 * Pose in degrees from the previous sample. Each new sample is compared against it and then
	 * overwrites it.
	 */
	private float anglex;
	private float anglez;

	private int sensorType = Sensor.TYPE_GYROSCOPE;

	/**
	 * Shared between the UI thread, which offers messages, and SocketThread, which polls them.
	 * That is why a concurrent queue is used and not a plain list.
	 */
	private Queue<String> infoQueue = new ConcurrentLinkedQueue<String>();

	SensorEventListener myAccelerometerListener;
	private Handler handler;
	Activity activity;

	/**
	 * The constructor replaces this default with the address passed in.
	 */
	private String serverIpAddress = "192.168.1.59";
	SocketThread socketThread;

	/**
	 * Handler message codes. The constructor's handleMessage switches on these, and they are
	 * posted from the touch listeners and from mAnimationListener.
	 */
	final int HANDLER_MOVE_RAW_POSTION_OF_AIR_MOUSE = 1;
	final int HANDLER_DISCRIMINATE_CLICK_OR_DRAG_OF_AIR_MOUSE = 2;
	final int HANDLER_REMOVE_ANIMATION_VIEW_IN_TOUCH_AREA = 3;
	final int HANDLER_REMOVE_ANIMATION_VIEW_IN_AIR_AREA = 4;
	final int HANDLER_HIDE_DESCRIBE_IN_TOP_AIR_AREA = 5;

	/**
	 * 标识是否经过判断，是点击事件还是拖拽事件
	 */
	boolean hasJudgedDrag;
	/**
	 * 判断是否是拖拽
	 */
	boolean drag;
	/**
	 * 上次按下 的时间
	 */
	long down;

	// 表示此次增加的水平移动量是向左，还是向右.
	private int x_orientation;
	// 表示此次增加的垂直移动量是向上，还是向下.
	private int y_orientation;
	// 表示此次的水平移动量
	private int x_increment;
	// 表示此次的垂直移动量
	private int y_increment;

	/**
	 * Zero until the first touch-pad ACTION_DOWN measures topTouchArea. After that, MOVE uses
	 * these values to clamp the cursor.
	 */
	int widthTopTouchArea;
	int heightTopTouchArea;
	// 按下时控件的左边到父控件的左边的距离
	int mouseOfTouchRawLeft;
	// 按下时控件的右边到父控件的左边的距离
	int mouseOfTouchRawRight;
	// 按下时控件的上边到父控件的上边的距离
	int mouseOfTouchRawTop;
	// 按下时控件的下边到父控件的上边的距离
	int mouseOfTouchRawBottom;
	// 手按下的相对控件的横坐标
	float mouseOfTouchLastX;
	// 手按下的相对控件的纵坐标
	float mouseOfTouchLastY;
	// 鼠标按下时的X坐标(相对于屏幕)
	int mouseOfTouchRawX;
	// 鼠标按下时的Y坐标(相对于屏幕)
	int mouseOfTouchRawY;

	/**
	 * Host screen size parsed from the first message the host sends. Zero means it has not been
	 * read yet, and SocketThread reads it before sending anything. Because it is never set back to
	 * zero, later reconnects skip that read.
	 */
	private int sinkWidthPixels;
	private int sinkHeightPixels;

	int heightOfAirArea;
	int widthOfAirArea;
	// 按下时控件的左边到父控件的左边的距离
	int mouseOfAirRawLeft;
	// 按下时控件的右边到父控件的左边的距离
	int mouseOfAirRawRight;
	// 按下时控件的上边到父控件的上边的距离
	int mouseOfAirRawTop;
	// 按下时控件的下边到父控件的上边的距离
	int mouseOfAirRawBottom;
	// 鼠标控件的横坐标
	float mouseOfAirLastX;
	// 鼠标控件的纵坐标
	float mouseOfAirLastY;
	// 鼠标按下时的X坐标(相对于屏幕)
	int mouseOfAirRawX;
	// 鼠标按下时的Y坐标(相对于屏幕)
	int mouseOfAirRawY;

	private static final float NS2S = 1.0f / 1000000000.0f;
	/**
	 * Sensor time of the previous sample. Zero means no previous sample, and each button
	 * ACTION_DOWN sets it back to zero.
	 */
	private long timestamp;

	/**
	 * Package-private constructor taking the host address. The no-argument Handler binds to the
	 * Looper of the constructing thread, and its messages change views, so the fragment must be
	 * built on the UI thread.
	 */
	FragmentAirMouse(String serverIpAddress2) {
		super();
		this.serverIpAddress = serverIpAddress2;
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Puts the air cursor back at the X/Y recorded when the button went down. Both
				// button release paths post this 10 ms after resetting the layout params to
				// centred.
				case HANDLER_MOVE_RAW_POSTION_OF_AIR_MOUSE: {
					imgAirMouse.setX(mouseOfAirLastX);
					imgAirMouse.setY(mouseOfAirLastY);
					break;
				}
				// msg.obj is a trail dot from addAnimationViewInTopTouchArea. Its
				// mAnimationListener posts this message when the 180 ms animation ends, so the dot
				// leaves the layout after its animation.
				case HANDLER_REMOVE_ANIMATION_VIEW_IN_TOUCH_AREA: {
					topTouchArea.removeView((ImageView) msg.obj);
					break;
				}
				case HANDLER_REMOVE_ANIMATION_VIEW_IN_AIR_AREA: {
					topAirArea.removeView((ImageView) msg.obj);
					break;
				}
				// Posted 300 ms after the click button goes down. If the button is still held,
				// enableAirMouse is still true, so this shows the drag hint and queues a drag
				// start: event 3, mouse_type 1, drag_type 30. If the button was released sooner,
				// nothing is sent here.
				case HANDLER_DISCRIMINATE_CLICK_OR_DRAG_OF_AIR_MOUSE: {
					if (enableAirMouse) {
						txtDescribeAirSub2.setText(R.string.text_air_describe_3);
						linearTopAirDescribe.setVisibility(View.VISIBLE);

						infoQueue.offer(operationInfo(3, 1, 30, x_orientation, y_orientation, x_increment, y_increment));
					}
					break;
				}
				case HANDLER_HIDE_DESCRIBE_IN_TOP_AIR_AREA: {
					linearTopAirDescribe.setVisibility(View.GONE);
					break;
				}
				}
			}
		};

		// Registered in switchModel for sensorType, which is the gyroscope. The values are
		// therefore angular rates in rad/s, not accelerations.
		myAccelerometerListener = new SensorEventListener() {

			@Override
			public void onSensorChanged(SensorEvent sensorEvent) {
				if (enableAirMouse) {
					// Area size is read lazily on the first active sample, once layout has given
					// the view a size. It bounds the cursor's bottom and right margins.
					if (heightOfAirArea == 0) {
						heightOfAirArea = topAirArea.getHeight();
						widthOfAirArea = topAirArea.getWidth();
					}

					// The first event after a button goes down only records its timestamp,
					// because integration needs two samples. For example, events 20,000,000 ns
					// apart give dT = 0.02 s, and a rate of 1.5 rad/s about x adds 0.03 rad to
					// angle[0]. angle is never reset, so the integrated pose carries over from one
					// press to the next.
					if (timestamp != 0) {
						// event.timestamp是纳秒,将它转化为秒
						final float dT = (sensorEvent.timestamp - timestamp) * NS2S;
						// 将角度转化为圆周率的角度
						angle[0] += sensorEvent.values[0] * dT;
						angle[1] += sensorEvent.values[1] * dT;
						angle[2] += sensorEvent.values[2] * dT;

						// 将上一次的移动量清零
						x_increment = 0;
						y_increment = 0;

						// Only x (pitch) and z (yaw) move the cursor: x steps it vertically and z
						// horizontally. Example: x = 12.4 with anglex = 10.0 gives absx = 2.4, so
						// y_increment = 2, y_orientation = 0 (up), and topMargin drops by 24 px,
						// clamped at 0.
						float x = (float) Math.toDegrees(angle[0]);
						float z = (float) Math.toDegrees(angle[2]);

						// This compares magnitudes, not signed angles. Going from anglex = -1 to x
						// = 1 gives absx = 0, so rotation through zero degrees produces no
						// movement on that sample.
						Float absx = Math.abs(Math.abs(x) - Math.abs(anglex));
						Float absz = Math.abs(Math.abs(z) - Math.abs(anglez));
						// The same LayoutParams object is edited for both axes. The horizontal
						// branch re-reads getTop, so the vertical change is not lost when both
						// axes move in one sample.
						RelativeLayout.LayoutParams la = (RelativeLayout.LayoutParams) imgAirMouse.getLayoutParams();
						if (x > anglex && absx >= ANGLE) {// 向上
							y_increment = absx.intValue();
							y_orientation = 0;

							la.leftMargin = imgAirMouse.getLeft();
							if ((imgAirMouse.getY() - XY * absx) < 0) {
								la.topMargin = 0;
							} else {
								la.topMargin = (int) (imgAirMouse.getY() - XY * absx);
							}
							la.removeRule(RelativeLayout.CENTER_IN_PARENT);
							imgAirMouse.setLayoutParams(la);
							addAnimationViewInTopAirArea(la.leftMargin, la.topMargin);
						} else if (x < anglex && absx >= ANGLE) {// 向下
							y_increment = absx.intValue();
							y_orientation = 1;

							la.leftMargin = imgAirMouse.getLeft();
							if ((imgAirMouse.getY() + XY * absx) > heightOfAirArea) {
								la.topMargin = heightOfAirArea;
							} else {
								la.topMargin = (int) (imgAirMouse.getY() + XY * absx);
							}
							la.removeRule(RelativeLayout.CENTER_IN_PARENT);
							imgAirMouse.setLayoutParams(la);
							addAnimationViewInTopAirArea(la.leftMargin, la.topMargin);
						}
						// Yaw drives horizontal movement at 12 px per degree. A rising z moves
						// left (x_orientation 2) and a falling z moves right (3). The left margin
						// is clamped to 0 and widthOfAirArea.
						if (z > anglez && absz >= ANGLE) {// 向左
							x_increment = absz.intValue();
							x_orientation = 2;

							la.topMargin = imgAirMouse.getTop();
							if ((imgAirMouse.getX() - 12.0f * absz) < 0) {
								la.leftMargin = 0;
							} else {
								la.leftMargin = (int) (imgAirMouse.getX() - 12.0f * absz);
							}
							la.removeRule(RelativeLayout.CENTER_IN_PARENT);
							imgAirMouse.setLayoutParams(la);
							addAnimationViewInTopAirArea(la.leftMargin, la.topMargin);
						} else if (z < anglez && absz >= ANGLE) {// 向右
							x_increment = absz.intValue();
							x_orientation = 3;

							la.topMargin = imgAirMouse.getTop();
							if ((imgAirMouse.getX() + 12.0f * absz) > widthOfAirArea) {
								la.leftMargin = widthOfAirArea;
							} else {
								la.leftMargin = (int) (imgAirMouse.getX() + 12.0f * absz);
							}
							la.removeRule(RelativeLayout.CENTER_IN_PARENT);
							imgAirMouse.setLayoutParams(la);
							addAnimationViewInTopAirArea(la.leftMargin, la.topMargin);
						}
						// Updated every sample, even below the ANGLE threshold. Each comparison is
						// therefore per-sample, so a slow turn of under one degree per sample
						// never produces movement.
						anglex = x;
						anglez = z;

						// Queued for every sample after the first, even when both increments are
						// 0. The orientation fields keep whatever values the last moving sample
						// set.
						String msg = operationInfo(typeAirMouse, 1, x_orientation, y_orientation, x_increment,
								y_increment);
						infoQueue.offer(msg);
					}
					timestamp = sensorEvent.timestamp;
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				Log.i(TAG, "onAccuracyChanged");
			}
		};
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(TAG, "onActivityCreated(Bundle savedInstanceState)");

		// Views are looked up through the activity, not the fragment's own view, so these ids must
		// be unique within the activity layout.
		activity = getActivity();

		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

		topTouchArea = (RelativeLayout) activity.findViewById(R.id.top_touch_part);
		imgTouchMouse = (ImageView) activity.findViewById(R.id.mouse_touch);
		linearTopTouchDescribe = (LinearLayout) activity.findViewById(R.id.describe_touch);

		topAirArea = (RelativeLayout) activity.findViewById(R.id.top_air_part);
		imgAirMouse = (ImageView) activity.findViewById(R.id.mouse_air);
		txtDescribeAirSub2 = (TextView) activity.findViewById(R.id.describe_air_sub_2);
		linearTopAirDescribe = (LinearLayout) activity.findViewById(R.id.describe_air);

		imgBtnBack = (ImageView) activity.findViewById(R.id.btn_back);
		imgBtnHome = (ImageView) activity.findViewById(R.id.btn_home);
		imgBtnRecent = (ImageView) activity.findViewById(R.id.btn_recent);

		linerBottomTouchContainer = (LinearLayout) activity.findViewById(R.id.bottom_touch_part);
		imgBtnTouchSwitch = (ImageView) activity.findViewById(R.id.btn_touch_switch);

		linerBottomAirContainer = (RelativeLayout) activity.findViewById(R.id.bottom_air_part);
		imgBtnAirSwitch = (ImageView) activity.findViewById(R.id.btn_air_switch);
		imgBtnPress = (ImageView) activity.findViewById(R.id.btn_press);
		imgBtnClick = (ImageView) activity.findViewById(R.id.btn_click);

		CommonTitle.initTitleLayout(R.drawable.menu_back, activity.getString(R.string.text_air_title), activity,
				activity.getString(R.string.text_air_title));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		CommonTitle.changeCurrentFragment(new MainOperationFragment(), getActivity());
	}

	/**
	 * Each resume creates a new SocketThread and reattaches listeners, paired with onPause
	 * stopping the thread. Saved mode 0 selects the touch pad; any other value selects air mode.
	 */
	@Override
	public void onResume() {
		initStatus();
		MainApplication app = (MainApplication) activity.getApplication();
		int mouseModel = app.preferences.getInt("key_mouse_model", 0);
		switchModel(mouseModel);
		super.onResume();
	}

	private void initStatus() {
		imgBtnBack.setOnClickListener(this);
		imgBtnHome.setOnClickListener(this);
		imgBtnRecent.setOnClickListener(this);

		initMouseTouchModelEvents();
		initMouseAirModelEvents();

		socketThread = new SocketThread(serverIpAddress, TreatyType.TCP_SERVER_PORT);
		socketThread.start();
	}

	/**
	 * Mode 0 unregisters the gyroscope listener and shows the touch-pad panels. Any other value
	 * registers it at SENSOR_DELAY_NORMAL and shows the air panels with the hint hidden. Sensor
	 * manager failures are logged and the panels still switch.
	 */
	private void switchModel(int anInt) {
		if (anInt == 0) {
			try {
				sensorManager.unregisterListener(myAccelerometerListener);
			} catch (Exception ex) {
				Log.w(TAG, "unregisterListener", ex);
			}
			topTouchArea.setVisibility(View.VISIBLE);
			topAirArea.setVisibility(View.GONE);
			linerBottomTouchContainer.setVisibility(View.VISIBLE);
			linerBottomAirContainer.setVisibility(View.GONE);
		} else {
			try {
				sensorManager.registerListener(myAccelerometerListener,
						sensorManager.getDefaultSensor(sensorType), SensorManager.SENSOR_DELAY_NORMAL);
			} catch (Exception ex) {
				Log.w(TAG, "registerListener", ex);
			}
			topTouchArea.setVisibility(View.GONE);
			topAirArea.setVisibility(View.VISIBLE);
			linearTopAirDescribe.setVisibility(View.GONE);
			linerBottomTouchContainer.setVisibility(View.GONE);
			linerBottomAirContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 当移动过去时，画上一个动画点
	 *
	 * @param left
	 * @param top
	 */
	private void addAnimationViewInTopTouchArea(final int left, final int top) {
		// Adds a 50 dp trail dot at the cursor's new margins. The dot shrinks to 40% scale and
		// fades to 0.4 alpha over 180 ms, and then the handler removes it.
		final ImageView img = new ImageView(activity);
		RelativeLayout.LayoutParams la = new RelativeLayout.LayoutParams(dip2px(activity, 50), dip2px(activity, 50));
		la.leftMargin = left;
		la.topMargin = top;
		img.setLayoutParams(la);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		img.setImageResource(R.drawable.fly_ball);
		topTouchArea.addView(img);

		AnimationSet mAnimationSet = new AnimationSet(true);
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.4f, 1.0f, 0.4f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.4f);
		mAnimationSet.addAnimation(scaleAnimation);
		mAnimationSet.addAnimation(alphaAnimation);
		// fillAfter holds the shrunk, faded state until the handler removes the view, so the dot
		// does not snap back to full size first.
		mAnimationSet.setFillAfter(true);
		mAnimationSet.setFillBefore(true);
		mAnimationSet.setDuration(180);
		mAnimationSet.setAnimationListener(new mAnimationListener(img, HANDLER_REMOVE_ANIMATION_VIEW_IN_TOUCH_AREA));
		img.startAnimation(mAnimationSet);
	}

	/**
	 * 当移动过去时，画上一个动画点
	 *
	 * @param left
	 * @param top
	 */
	private void addAnimationViewInTopAirArea(final int left, final int top) {
		final ImageView img = new ImageView(activity);
		RelativeLayout.LayoutParams la = new RelativeLayout.LayoutParams(dip2px(activity, 50), dip2px(activity, 50));
		la.leftMargin = left;
		la.topMargin = top;
		img.setLayoutParams(la);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		img.setImageResource(R.drawable.fly_ball);
		topAirArea.addView(img);

		AnimationSet mAnimationSet = new AnimationSet(true);
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.4f, 1.0f, 0.4f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.4f);
		mAnimationSet.addAnimation(scaleAnimation);
		mAnimationSet.addAnimation(alphaAnimation);
		mAnimationSet.setFillAfter(true);
		mAnimationSet.setFillBefore(true);
		mAnimationSet.setDuration(180);
		mAnimationSet.setAnimationListener(new mAnimationListener(img,HANDLER_REMOVE_ANIMATION_VIEW_IN_AIR_AREA));
		img.startAnimation(mAnimationSet);
	}

	/**
	 * Bridges an animation's end to the handler. It carries the dot and the message code naming
	 * which area to remove it from.
	 */
	class mAnimationListener implements Animation.AnimationListener {
		ImageView view;
		int msgWhat;

		public mAnimationListener(ImageView view, int msgWhat) {
			this.view = view;
			this.msgWhat = msgWhat;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			Message msg = new Message();
			msg.obj = view;
			msg.what = msgWhat;
			handler.sendMessage(msg);
		}
	}

	/**
	 *
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	private void initMouseTouchModelEvents() {
		imgTouchMouse.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					// Measured here rather than in onActivityCreated, because by the first touch
					// the area has been laid out and has a non-zero size.
					if (widthTopTouchArea == 0) {
						widthTopTouchArea = topTouchArea.getWidth();
						heightTopTouchArea = topTouchArea.getHeight();
					}
					// Start time of the gesture. The first MOVE uses it to detect a drag (more
					// than 500 ms) and UP uses it to detect a click (less than 300 ms).
					down = System.currentTimeMillis();
					// 隐藏"提示"图标
					linearTopTouchDescribe.setVisibility(View.GONE);
					mouseOfTouchRawLeft = v.getLeft();
					mouseOfTouchRawTop = v.getTop();
					mouseOfTouchRawRight = v.getRight();
					mouseOfTouchRawBottom = v.getBottom();
					mouseOfTouchLastX = event.getX();
					mouseOfTouchLastY = event.getY();
					mouseOfTouchRawX = (int) event.getRawX();
					mouseOfTouchRawY = (int) event.getRawY();

					imgTouchMouse.setImageResource(R.drawable.fly_ball);
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					Log.i(TAG, "mouseOfTouchRawX:" + mouseOfTouchRawX + " mouseOfTouchRawY:" + mouseOfTouchRawY);
					Log.i(TAG, "event.getRawX():" + event.getRawX() + " event.getRawY():" + event.getRawY());
					// dx and dy are measured from the previous event's raw position, which is
					// updated at the end of this case, so each message carries a per-event step.
					// Example: raw X going from 300 to 312 gives dx = 12, x_increment = 60,
					// x_orientation = 3 (right). A dx of 0 still reports orientation 2 with
					// increment 0.
					int dx = (int) event.getRawX() - mouseOfTouchRawX;
					int dy = (int) event.getRawY() - mouseOfTouchRawY;
					Log.i(TAG, "dx:" + dx + " dy:" + dy);
					x_increment = Math.abs(dx) * 5;
					y_increment = Math.abs(dy) * 5;
					if (dx > 0) {// 表示向右边移动
						x_orientation = 3;
					} else {
						x_orientation = 2;
					}
					if (dy > 0) {// 表示向下边移动
						y_orientation = 1;
					} else {
						y_orientation = 0;
					}
					// The first MOVE of a gesture only classifies it and sends no plain movement.
					// It sends drag start (drag_type 30) if the finger rested more than 500 ms
					// first. Later MOVEs send event 3 when dragging, otherwise event 2.
					if (!hasJudgedDrag) {
						hasJudgedDrag = true;
						// 现在的时间
						long now = System.currentTimeMillis();
						// 如果按下超过500毫秒后才移动，则认为是拖拽事件
						if (now - down > 500) {
							drag = true;
							// 拖拽开始, 告诉服务端此时将要开始拖拽了
							infoQueue.offer(operationInfo(3, 0, 30, x_orientation, y_orientation, x_increment, y_increment));
						}
					} else if (drag) {
						// 移动的距离
						infoQueue.offer(operationInfo(3, 0, x_orientation, y_orientation, x_increment, y_increment));
					} else {
						// 移动的距离
						infoQueue.offer(operationInfo(2, 0, x_orientation, y_orientation, x_increment, y_increment));
					}

					// Shifts the cursor view by the same raw delta and then clamps it inside the
					// touch area. Example: with a width of 1000, a 100-px view and right = 1030,
					// right becomes 1000 and left becomes 900.
					int left = v.getLeft() + dx;
					int top = v.getTop() + dy;
					int right = v.getRight() + dx;
					int bottom = v.getBottom() + dy;
					// 下面判断移动是否超出触摸区域
					if (left < 0) {
						left = 0;
						right = left + v.getWidth();
					}
					if (right > widthTopTouchArea) {
						right = widthTopTouchArea;
						left = right - v.getWidth();
					}
					if (top < 0) {
						top = 0;
						bottom = top + v.getHeight();
					}
					if (bottom > heightTopTouchArea) {
						bottom = heightTopTouchArea;
						top = bottom - v.getHeight();
					}
					// Removing CENTER_IN_PARENT lets the margins position the view; otherwise the
					// centre rule would keep overriding them.
					RelativeLayout.LayoutParams la = (RelativeLayout.LayoutParams) v.getLayoutParams();
					la.leftMargin = left;// 表明距离左边多少个像素
					la.topMargin = top;
					la.removeRule(RelativeLayout.CENTER_IN_PARENT);
					v.setLayoutParams(la);

					addAnimationViewInTopTouchArea(left, top);

					mouseOfTouchRawX = (int) event.getRawX();
					mouseOfTouchRawY = (int) event.getRawY();
					break;
				}

				case MotionEvent.ACTION_UP: {
					// 现在的时间
					long now = System.currentTimeMillis();
					// 如果按下不足300毫秒，则认为是点击事件
					if (now - down < 300) {
						Log.i(TAG, "up:click event end");
						infoQueue.offer(operationInfo(1, 0, x_orientation, y_orientation, x_increment, y_increment));
					} else if (drag) {
						Log.i(TAG, "up:drag event end");
						// 拖拽结束, 告诉服务端此时拖拽已经结束了
						infoQueue.offer(operationInfo(3, 0, 31, x_orientation, y_orientation, x_increment, y_increment));
					}
					// 提示重现
					linearTopTouchDescribe.setVisibility(View.VISIBLE);
					// Re-centres the cursor by restoring the centre rule and zeroing the margins
					// that MOVE set.
					RelativeLayout.LayoutParams la = (RelativeLayout.LayoutParams) v.getLayoutParams();
					la.addRule(RelativeLayout.CENTER_IN_PARENT);
					la.leftMargin = 0;// 表明距离左边多少个像素
					la.topMargin = 0;
					v.setLayoutParams(la);

					imgTouchMouse.setImageResource(R.drawable.fly_hand);

					// Cleared so the next gesture starts unclassified.
					drag = false;
					hasJudgedDrag = false;
					break;
				}
				}
				// Returning true consumes ACTION_DOWN, which is what makes the view receive the
				// later MOVE and UP events.
				return true;
			}
		});

		imgBtnTouchSwitch.setOnClickListener(this);
	}

	private void initMouseAirModelEvents() {
		imgBtnAirSwitch.setOnClickListener(this);

		imgBtnPress.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					// The press button moves the cursor as plain moves (event 2). timestamp = 0
					// makes the first sensor sample only record its time.
					typeAirMouse = 2;
					enableAirMouse = true;
					timestamp = 0;
					imgAirMouse.setVisibility(View.VISIBLE);

					txtDescribeAirSub2.setText(R.string.text_air_describe_2);
					linearTopAirDescribe.setVisibility(View.VISIBLE);

					mouseOfAirLastX = imgAirMouse.getX();
					mouseOfAirLastY = imgAirMouse.getY();

					// The hint shown on press is hidden 2 s later by the handler, whether or not
					// the button is still held.
					handler.sendEmptyMessageDelayed(HANDLER_HIDE_DESCRIBE_IN_TOP_AIR_AREA, 2000);
					break;

				case MotionEvent.ACTION_UP:
					Log.i(TAG, "press click button action-up.");
					// Stops sensor processing and hides the cursor. The delayed message then
					// restores the position recorded on press after the layout reset below.
					enableAirMouse = false;
					imgAirMouse.setVisibility(View.INVISIBLE);
					linearTopAirDescribe.setVisibility(View.INVISIBLE);
					handler.sendEmptyMessageDelayed(HANDLER_MOVE_RAW_POSTION_OF_AIR_MOUSE, 10);
					RelativeLayout.LayoutParams la = (RelativeLayout.LayoutParams) imgAirMouse.getLayoutParams();
					la.addRule(RelativeLayout.CENTER_IN_PARENT);
					la.leftMargin = 0;// 表明距离左边多少个像素
					la.topMargin = 0;
					imgAirMouse.setLayoutParams(la);
					break;
				case MotionEvent.ACTION_CANCEL:
					Log.i(TAG, "press click button action-cancel.");
					break;
				}
				return true;
			}
		});

		imgBtnClick.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					// The click button sends sensor movement as event 3, so motion while it is
					// held acts as a drag. The 300 ms delayed message decides whether a drag start
					// is sent.
					typeAirMouse = 3;
					enableAirMouse = true;
					timestamp = 0;
					imgAirMouse.setVisibility(View.VISIBLE);
					mouseOfAirLastX = imgAirMouse.getX();
					mouseOfAirLastY = imgAirMouse.getY();
					downTimeOfClickBtn = System.currentTimeMillis();
					handler.sendEmptyMessageDelayed(HANDLER_DISCRIMINATE_CLICK_OR_DRAG_OF_AIR_MOUSE, 300);
					handler.sendEmptyMessageDelayed(HANDLER_HIDE_DESCRIBE_IN_TOP_AIR_AREA, 2000);
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					Log.i(TAG, "click button action-up.");
					enableAirMouse = false;

					long now = System.currentTimeMillis();
					// 如果按下不足300毫秒，则认为是点击事件
					if (now - downTimeOfClickBtn < 300) {
						infoQueue.offer(operationInfo(1, -1, -1, -1, -1, -1));
					} else {
						infoQueue.offer(operationInfo(3, 1, 31, x_orientation, y_orientation, x_increment, y_increment));
					}
					imgAirMouse.setVisibility(View.INVISIBLE);
					linearTopAirDescribe.setVisibility(View.INVISIBLE);
					RelativeLayout.LayoutParams la = (RelativeLayout.LayoutParams) imgAirMouse.getLayoutParams();
					la.addRule(RelativeLayout.CENTER_IN_PARENT);
					la.leftMargin = 0;// 表明距离左边多少个像素
					la.topMargin = 0;
					imgAirMouse.setLayoutParams(la);
					handler.sendEmptyMessageDelayed(HANDLER_MOVE_RAW_POSTION_OF_AIR_MOUSE, 10);
					break;
				}
				return true;
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			// Back, home and recent are sent as event codes 4, 5 and 6, with every other field set
			// to -1.
			infoQueue.offer(operationInfo(4, -1, -1, -1, -1, -1, -1));
			break;
		case R.id.btn_home:
			infoQueue.offer(operationInfo(5, -1, -1, -1, -1, -1, -1));
			break;
		case R.id.btn_recent:
			infoQueue.offer(operationInfo(6, -1, -1, -1, -1, -1, -1));
			break;
		// The switch button in the touch panel moves to air mode (1), and the one in the air panel
		// moves back to touch (0). commit writes the choice synchronously so the next onResume
		// reads it.
		case R.id.btn_touch_switch: {
			switchModel(1);
			MainApplication app = (MainApplication) activity.getApplication();
			SharedPreferences.Editor ed = app.preferences.edit();
			ed.putInt("key_mouse_model", 1);
			ed.commit();
			break;
		}
		case R.id.btn_air_switch: {
			switchModel(0);
			MainApplication app = (MainApplication) activity.getApplication();
			SharedPreferences.Editor ed = app.preferences.edit();
			ed.putInt("key_mouse_model", 0);
			ed.commit();
			break;
		}
		case R.id.btn_click:
			infoQueue.offer(operationInfo(1, -1, -1, -1, -1, -1));
			break;
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.air_mouse, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	/**
	 * Stops the sensor and ends this resume's socket thread. infoQueue is not cleared, so messages
	 * still waiting are sent by the thread started on the next resume.
	 */
	@Override
	public void onPause() {
		Log.w(TAG, "onPause()");
		try {
			sensorManager.unregisterListener(myAccelerometerListener);
		} catch (Exception ex) {
			Log.w(TAG, "unregisterListener", ex);
		}
		socketThread.exit();
		socketThread = null;
		super.onPause();
	}

	/**
	 * Builds one message with drag_type, as used for drag start and end. treaty_type is the event
	 * code: 1 click, 2 move, 3 drag, 4/5/6 buttons. mouse_type is 0 for touch, 1 for air, and -1
	 * for the buttons.
	 */
	public String operationInfo(int event, int type, int drag_type, int x_orientation, int y_orientation,
			int x_increment, int y_increment) {
		JSONObject json = new JSONObject();
		try {
			json.put("treaty_type", event);
			json.put("mouse_type", type);
			json.put("drag_type", drag_type);// 30表示拖拽开始,31表示拖拽结束
			json.put("x_orientation", x_orientation);
			json.put("y_orientation", y_orientation);
			json.put("x_increment", x_increment);
			json.put("y_increment", y_increment);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Same message without a drag_type key, used for clicks and for per-step movement.
	 */
	public String operationInfo(int event, int type, int x_orientation, int y_orientation, int x_increment,
			int y_increment) {
		JSONObject json = new JSONObject();
		try {
			json.put("treaty_type", event);
			json.put("mouse_type", type);
			json.put("x_orientation", x_orientation);
			json.put("y_orientation", y_orientation);
			json.put("x_increment", x_increment);
			json.put("y_increment", y_increment);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
		return json.toString();
	}

	public String getServerIpAddress() {
		return serverIpAddress;
	}

	public void setServerIpAddress(String serverIpAddress) {
		this.serverIpAddress = serverIpAddress;
	}

	// 点击按钮按下的时间
	long downTimeOfClickBtn;

	/**
	 * Owns the connection for one resume/pause cycle. It connects, reads the host screen size,
	 * then forwards queued messages. As a daemon thread, it does not keep the process alive.
	 */
	private class SocketThread extends Thread {
		private String hostName;
		int port;
		private SocketChannel socketChannel;
		private boolean exit;
		private final int HEADER_LENGTH = 4;
		private ByteBuffer headerBuf;
		ByteBuffer byteBuffer;

		/**
		 * @param hostName
		 * @param port
		 */
		SocketThread(String hostName, int port) {
			super();
			this.hostName = hostName;
			this.port = port;
			setDaemon(true);
		}

		/**
		 * Both the flag and the interrupt are checked by the loop. Interrupting a thread blocked
		 * on SocketChannel I/O closes the channel and ends the blocked call with an exception,
		 * which releases the thread.
		 */
		public void exit() {
			exit = true;
			interrupt();
		}

		@Override
		public void run() {

			Log.i(TAG, " Begin to connect " + hostName + " address.");
			// Each pass ensures a connection, then reads the size if needed, then sends at most
			// one queued message.
			while (!exit && !isInterrupted()) {
				if (socketChannel == null) {
					try {
						// A failed connect waits 3 s before the next attempt unless the thread was
						// interrupted. continue restarts the loop so the exit checks run first.
						SocketAddress remoteAddr = new InetSocketAddress(hostName, port);
						socketChannel = SocketChannel.open(remoteAddr);
						socketChannel.configureBlocking(true);
					} catch (IOException e) {
						Log.i(TAG, "connect " + hostName, e);
						if (!isInterrupted()) {
							waitSomeTimes(3000);
						}
						socketChannel = null;
						continue;
					}
				}
				// The host's first frame is text of the form width:height. For example,
				// "1920:1080" sets 1920 and 1080. A read failure closes the socket so the next
				// pass reconnects and tries again.
				if (sinkWidthPixels == 0) {
					try {
						String str = new String(read());
						Log.i(TAG, "read string " + str);
						String[] str2 = str.split(":");
						sinkWidthPixels = Integer.valueOf(str2[0]);
						sinkHeightPixels = Integer.valueOf(str2[1]);
					} catch (IOException e) {
						Log.e(TAG, "read", e);
						releaseSocket();
						continue;
					}
				}

				// The message is polled before writing, so a failed write drops it; the closed
				// socket is reopened on the next pass.
				if (!infoQueue.isEmpty()) {
					String msg = infoQueue.poll();
					Log.i(TAG, "send msg:" + msg);
					try {
						writeDatas(msg.getBytes());
					} catch (IOException e) {
						Log.e(TAG, "write", e);
						releaseSocket();
					}
				}
			}
			releaseSocket();
		}

		/**
		 * An interrupt here is swallowed, so the loop relies on the exit flag to stop.
		 */
		private void waitSomeTimes(long s) {
			try {
				Thread.sleep(s);
			} catch (Exception e) {
			}
		}

		/**
		 * Called after a failed read or write, so the next pass reconnects, and once the loop has
		 * ended.
		 */
		private void releaseSocket() {
			Log.w(TAG, " Close audio socket.");
			try {
				if (socketChannel != null) {
					socketChannel.close();
					socketChannel = null;
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Frames a payload as a 4-byte length from DataUtil.intToBytes followed by the bytes. For
		 * example, a 50-byte JSON string becomes a 54-byte buffer. rewind moves the position back
		 * to 0 after the puts, so write sends from the start.
		 */
		public void writeDatas(byte[] datas) throws IOException {
			if (socketChannel != null) {
				int hlen = datas.length;
				byteBuffer = ByteBuffer.allocate(4 + hlen);
				byteBuffer.put(DataUtil.intToBytes(hlen));
				byteBuffer.put(datas);
				byteBuffer.rewind();
				int l = socketChannel.write(byteBuffer);
				if (l < datas.length) {
					throw new IOException("write datas error!");
				}
				byteBuffer.clear();
				byteBuffer = null;
			} else {
				Log.e(TAG, "socketChannel is null!");
			}
		}

		/**
		 * Reads one length-prefixed frame: first the 4-byte header, looping because a read can
		 * return fewer bytes, then exactly that many data bytes. A -1 from read means the stream
		 * ended.
		 */
		private byte[] read() throws IOException {
			// read header from socket channel.
			if (headerBuf == null) {
				headerBuf = ByteBuffer.allocate(HEADER_LENGTH);
			} else {
				headerBuf.clear();
				headerBuf.rewind();
			}
			int hlen = 0;
			do {
				hlen += socketChannel.read(headerBuf);
				if (hlen < 0) {
					throw new EOFException("Header length of audio less than zero.");
				}
			} while (hlen < HEADER_LENGTH);

			// read the data announced by the header.
			headerBuf.rewind();
			int lenData = 0;
			try {
				// getInt uses the ByteBuffer default big-endian order to decode the header.
				lenData = headerBuf.getInt();
			} catch (BufferUnderflowException e) {
				Log.e(TAG, "UnvalidMsgFormatException", e);
				cleanDatas(socketChannel);
				return null;
			}
			// A zero or negative announced length yields null, not an empty array.
			if (lenData <= 0)
				return null;
			// grow the result only as the announced data actually arrives.
			ByteBuffer dataBuf = ByteBuffer.allocate(Math.min(lenData, 4096));
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(lenData, 4096));
			int dlen = 0;
			while (dlen < lenData) {
				dataBuf.clear();
				dataBuf.limit(Math.min(dataBuf.capacity(), lenData - dlen));
				int n = socketChannel.read(dataBuf);
				if (n < 0) {
					throw new EOFException("Data length of audio less than zero.");
				}
				out.write(dataBuf.array(), 0, n);
				dlen += n;
			}
			byte[] data = out.toByteArray();
			dataBuf.clear();
			dataBuf = null;
			return data;
		}

		/**
		 * Reads into a 4096-byte scratch buffer and discards the bytes until read returns 0 or -1.
		 * I/O errors are only printed.
		 */
		private void cleanDatas(SocketChannel channel) {
			ByteBuffer tmpBuf = ByteBuffer.allocate(4096);
			try {
				while (channel.read(tmpBuf) > 0) {
					tmpBuf.clear();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
