/*
 * Main screen of the sending side. It lists receivers found on the network and lets the user pick
 * one. Depending on the chosen link type, it then starts capture, a native remote-screen session
 * with touch forwarding, a remote video session with an optional local preview, a control-message
 * session, or a settings page. Broadcasts arrive at PublicBroadcastReceiver, which either acts at
 * once or posts a numbered message to myHandler, where the view changes for each outcome are made.
 * Discovered receivers live in static lists that other classes reach through the static getters.
 * Session state lives in fields such as handler, video_handle, screenConnect and link_type; the
 * receiver writes them and the touch, click and worker-thread code reads them.
 */
package com.lornevan.source.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.lornevan.imiserver.jni.JNIUtil;
import com.lornevan.mina.msg.ControlMsgClient;
import com.lornevan.projector_source.R;
import com.lornevan.source.adapter.DeviceListAdapter;
import com.lornevan.source.adapter.VideoFileListAdapter;
import com.lornevan.source.msg.ControlHandler;
import com.lornevan.source.msg.MsgProtocol;
import com.lornevan.source.service.BackService;
import com.lornevan.source.thread.MouseEventThread;
import com.lornevan.source.utils.AllActivity;
import com.lornevan.source.utils.Common;
import com.lornevan.source.utils.Constants;
import com.lornevan.source.utils.IScreen;
import com.lornevan.source.utils.StreamGobbler;
import com.lornevan.source.utils.TDSourceActivityUtil;
import com.lornevan.source.widget.ScrollLinerLayout;
import com.lornevan.source.widget.SlideListView;
import com.lornevan.virtualdisplay.AudioDisplayHandler;
import com.lornevan.virtualdisplay.VirtualDisplayPicHandle;
import com.lornevan.virtualdisplay.VirtualDisplayPicHandleH264;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity implements the click, surface, touch and checkbox listener interfaces itself, so
 * one onClick, one set of surface callbacks and one onTouch serve every view that registers it.
 */
public class SourceMainActivity extends Activity implements OnClickListener,
		Callback, OnTouchListener, OnCheckedChangeListener {


    private static final String TAG = "------SourceMainActivity---";
	private VirtualDisplayPicHandle displayHandle;
	private VirtualDisplayPicHandleH264 displayHandleH264;
	private PublicBroadcastReceiver broadcastReceiver;
	/**
	 * timerHandler posts handlerInvocation once a second to run the password dialog's countdown.
	 * Both are created while the activity is constructed, so the Handler is bound to the main
	 * thread's looper.
	 */
	private Handler timerHandler = new Handler();
	private HandlerInvocation handlerInvocation = new HandlerInvocation();
	private WebView bannerGifView;
	private LinearLayout videoPlayLinearLayout;
	// 菜单界面
	private LinearLayout searchDeviceLinear, operateDeviceLiner,
			deviceListDeviceLiner, menuLinearLayout;
	private RelativeLayout hasConnectDeviceLiner;
	/**
	 * Static reference to the row whose slide menu was last opened by the item-click listener,
	 * reachable from other classes without an instance.
	 */
	public static ScrollLinerLayout scrollLinerLayout;
	private static DeviceListAdapter deviceListAdapter;
	// 投屏界面
	private LinearLayout menuLayout,surfaceLayout, volumeLayout;
	/**
	 * Back-press state for the double-press exit. exit counts presses and is only ever
	 * incremented; start is the time that began the current window and end the time of the latest
	 * press.
	 */
	private static int exit=0;
	private static Long start;
	private static Long end;
	private ImageView cutLinkBtn,controlPalyImageView, controlFbImageView,
			controlFfImageView, controlReplayImageView,controlVolumeImageView,volumeImage,
			bannerImageView;
	private TextView 
	playingVideoName,playingVideoTime,seekMoveTime;
	private Button 
			localPlayMult,tdControlMenu,tdControlHome,tdControlBack,tdControlApps ;
	// 列表管理
	private SlideListView deviceList;
	private TextView text_num_device, text_connecting_device;
	// Box设备,每一个node代表一个box具体信息(address/port/name/password)
	private static List<Map<String, Object>> boxList = new ArrayList<Map<String, Object>>();
	/**
	 * boxList holds one map per receiver, with keys address, port, name, password, system_type,
	 * icon and ttl. boxIpList records each address once and serves as the duplicate check when a
	 * scan broadcast arrives. Both lists are static and handed out by reference through the
	 * getters below.
	 */
	private static volatile List<String> boxIpList = new ArrayList<String>();
	private String selectDeviceName = "";
	private String connectPort = "";
	private String connectPassword ="";
	private SeekBar playControlSeekBar;
	private CheckBox localPlayCheckBox;
	private IScreen screen;
	/**
	 * Rotation of the remote picture, -1 until it is set. Only 0 and 90 lead to a mapping in the
	 * ROTATION_0 branch of getXY, and 90 also makes setImageSize send rotation 4 to the native
	 * client.
	 */
	public static int screenRotateDegree = -1;
	private Surface surface;
	private SurfaceView surfaceView;
	private SurfaceView localPlaySurfaceView;
	private com.lornevan.st.jni.JNIUtil jniUtil;
	private JNIUtil jniControl;
	/**
	 * Native screen-client handle from startScreen. It is 0 before any session (the Java default),
	 * -1 once message 2 has torn the session down, and any other value for a live session.
	 * surfaceChanged, setRotation and message 2 test for -1; onTouch tests for 0.
	 */
	private long handler;
	/**
	 * screenWidth and screenHeight are the display size from DisplayMetrics. sWidth and sHeight
	 * are the sink surface size from surfaceChanged and form the source space that getXY scales
	 * touches from.
	 */
	private int screenWidth, screenHeight,sWidth,sHeight;
	/**
	 * Resolution reported by the native client through UpdateScreen.setImageSize. It is the target
	 * space for mapped touch coordinates and stays 0 until the first report.
	 */
	private int screenResolutionWidth, screenResolutionHeight;
	private ControlMsgClient cmc =null;
	private SeekBar volumeSeekBar;
	private SurfaceHolder localHolder;
	private MediaPlayer localMediaPlayer;
	private AudioManager mAudioManager;
	private AlertDialog fileDialog;
	private int fileTime = 0;
	
	
	
	/**
	 * Default target, replaced by the check_password and screen.connecting broadcasts. PORT is the
	 * port passed to the native startScreen.
	 */
	private String connectAddress = "192.168.1.49";
	int PORT = 11002;
	private boolean isHCoordinate = false;// 小米平板2
											// Android5.0需要判断触摸事件坐标是否是反向坐标,比如投屏分辨率1280*720，实际发送的坐标是720*1280
	private boolean isVCoordinate = false;
	/**
	 * Handle of the remote video session from the video.connect.flag broadcast, -1 when that
	 * connection failed. Every controlVideo call passes it.
	 */
	private long video_handle;
	private boolean isManualRotate = false;
	/**
	 * Set from the check_password broadcast. screen.connecting picks its branch by substring,
	 * testing control, link, video and setting in that order, so a value containing two of these
	 * takes the first match.
	 */
	private String link_type = "";
	private String system_type = "";
	private SharedPreferences sharedPreferences;
	private String filePath;
	/**
	 * screenConnect keeps the heartbeat thread looping and tells onBackPressed whether a native
	 * session must be closed. userClickQuit hides the service-error toast when the user caused the
	 * disconnect.
	 */
	private boolean screenConnect = false;
	private boolean userClickQuit = false;
	private boolean screenStatus = false;
	private TDSourceActivityUtil tdSourceActivityUtil;
	/**
	 * Main-thread dispatcher by message code. 0 closes a capture session; 1 handles a receiver
	 * status command; 2 ends a native screen or control session; 3 and 4 enter and leave full
	 * screen. 5 shows the video connect result; 6 shows an error code and resets; 7 updates
	 * playback progress; 8 returns to the idle list; 9 opens the password dialog; 10 shows a
	 * latency text. Posting here keeps these view changes on the main thread even when the sender
	 * runs elsewhere.
	 */
	@SuppressWarnings("unchecked")
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// msg.obj must print as an integer. -1, -2 and 4 each get their own toast and any
				// other value none, but every value still stops capture, kills the ping process
				// and returns to the device list.
				int type = Integer.parseInt(msg.obj.toString());
				if (type == -1) {
					Toast.makeText(getApplicationContext(), "初始化连接失败!",
							Toast.LENGTH_SHORT).show();

				} else if (type == -2) {
					Toast.makeText(getApplicationContext(), "网络异常，连接断开!",
							Toast.LENGTH_SHORT).show();
				} else if (type == 4) {
					Toast.makeText(getApplicationContext(), "连接被抢占!",
							Toast.LENGTH_SHORT).show();

				}
				displayHandleH264.stopScreenCapture(1);
				if (proc != null) {
					proc.destroy();
				}
				refreshList(boxList);
				hasConnectDeviceLiner.setVisibility(View.GONE);
				deviceListDeviceLiner.setVisibility(View.VISIBLE);
				screenStatus = false;
				break;
			case 1:
				int comm = msg.arg1;
				int reserved = msg.arg2;
				// Command 1002 with reserved 0 switches to the connecting panel. Command 1001
				// leaves the panels as they are, and any other pair returns to the device list.
				// screenStatus becomes true in every case.
				if (comm == 1002
						&& reserved == 0) {
					text_connecting_device.setText("正在投屏到 "
							+ selectDeviceName + "...");
					hasConnectDeviceLiner.setVisibility(View.VISIBLE);
					deviceListDeviceLiner.setVisibility(View.GONE);
					deviceList.setEnabled(true);
				} else {
					if (comm != 1001) {
						refreshList(boxList);
						hasConnectDeviceLiner.setVisibility(View.GONE);
						deviceListDeviceLiner.setVisibility(View.VISIBLE);

					}
				}
				screenStatus = true;
				break;
			case 2:
				screenStatus = false;
				// The object is turned into text before parsing, so an Integer works as well as a
				// String. 1 comes from a failed native or control start, 2 from
				// UpdateScreen.screenDisconnect, and 3 from onBackPressed, which gets no toast.
				int connectType = Integer.parseInt(msg.obj + "");
				if (connectType == 1) {
					Toast.makeText(SourceMainActivity.this, "投屏服务初始化异常", Toast.LENGTH_SHORT).show();
				} else if (connectType == 2) {
					if (!userClickQuit) {
						Toast.makeText(SourceMainActivity.this, "投屏服务异常", Toast.LENGTH_SHORT).show();
					}
				}  
				menuLayout.setVisibility(View.VISIBLE);
				surfaceLayout.setVisibility(View.GONE);
				deviceList.setEnabled(true);
				screenConnect = false;
				if (cmc != null) {
					cmc.close();
				}
				
				// A handle of -1 means an earlier message 2 already closed the native client, so
				// only the view reset and control-client close above run. return rather than break
				// ends handleMessage here.
				if (handler == -1) {
					Log.i(TAG, " device has been closed and do nothing for it.. ");
					return;
				} else if (jniUtil != null) {
					MouseEventThread.getInstance().stopSend();
					jniUtil.stopScreenClient(handler);
					jniUtil.release();
				}
				// Marks the session closed, so a second message 2, a surface change or a rotation
				// request no longer reaches the released native client.
				handler = -1;
				
				break;
			case 3:
				screenStatus = true;
				// Posted from the init.jni branch once the native surface starts; FLAG_FULLSCREEN
				// hides the status bar while the session runs.
				WindowManager.LayoutParams attrs = getWindow().getAttributes();
				attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				getWindow().setAttributes(attrs);
				break;
			case 4:
				screenStatus = false;
				WindowManager.LayoutParams attrs1 = getWindow().getAttributes();
				attrs1.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN); // 取消全屏
				getWindow().setAttributes(attrs1);
				// Posted by the heartbeat thread once screenConnect turns false. Besides dropping
				// full screen, it clears FLAG_LAYOUT_NO_LIMITS, so the window is laid out inside
				// the system bars again.
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
				break;
			case 5:// flag
				// 1 means the video session opened: the playback controls and the animated page
				// replace the banner. 0 returns to the list with the plain banner.
				int flag =Integer.parseInt(msg.obj.toString());
				if (flag == 1) {
					text_connecting_device.setText("正在投屏到 "
							+ selectDeviceName + "...");
					hasConnectDeviceLiner.setVisibility(View.VISIBLE);
					deviceListDeviceLiner.setVisibility(View.GONE);
					videoPlayLinearLayout.setVisibility(View.VISIBLE);
					bannerImageView.setBackgroundColor(getResources().getColor(R.color.blue));
					bannerImageView.setScaleType(ScaleType.FIT_CENTER);
					bannerImageView.setImageResource(R.drawable.banner_video);
					bannerImageView.setVisibility(View.GONE);
					bannerGifView.setVisibility(View.VISIBLE);
					deviceList.setEnabled(true);
				} else {
					hasConnectDeviceLiner.setVisibility(View.GONE);
					deviceListDeviceLiner.setVisibility(View.VISIBLE);
					videoPlayLinearLayout.setVisibility(View.GONE);
					bannerImageView.setBackgroundColor(getResources().getColor(R.color.white));
					bannerImageView.setScaleType(ScaleType.FIT_CENTER);
					bannerImageView.setImageResource(R.drawable.banner);
					deviceList.setEnabled(true);
				}
				
				break;
			case 6:
				// The code comes from the exception extra of the virtualdisplay broadcast or from
				// handlerFileStreamErrorMsg. Codes without a case get no toast, but every code
				// resets the views and ends the ping process.
				int type264 = Integer.parseInt(msg.obj.toString());
				switch (type264) {
				case -2:// 客户端与服务端网络连接异常
					Toast.makeText(SourceMainActivity.this, "网络连接异常。", Toast.LENGTH_SHORT).show();
					break;
				case -1:
					Toast.makeText(SourceMainActivity.this, "初始化连接失败。", Toast.LENGTH_SHORT).show();

					break;
				case 4:
					Toast.makeText(SourceMainActivity.this, "服务被抢占。", Toast.LENGTH_SHORT).show();

					break;
				case -10:
					Toast.makeText(SourceMainActivity.this, "发送数据失败。", Toast.LENGTH_SHORT).show();

					break;
				case -22:
					Toast.makeText(SourceMainActivity.this, "参数无效。", Toast.LENGTH_SHORT).show();
					break;
				case -12:
					Toast.makeText(SourceMainActivity.this, "不支持的系统版本。", Toast.LENGTH_SHORT)
							.show();
					break;
				default:
					break;
				}
				hasConnectDeviceLiner.setVisibility(View.GONE);
				deviceListDeviceLiner.setVisibility(View.VISIBLE);
				bannerImageView.setBackgroundColor(getResources().getColor(R.color.white));
				bannerImageView.setScaleType(ScaleType.FIT_XY);
				bannerImageView.setImageResource(R.drawable.banner);
				videoPlayLinearLayout.setVisibility(View.GONE);
				deviceList.setEnabled(true);
				if (proc != null) {
					proc.destroy();
				}
				break;
			case 7:
				// seekMoveTime is VISIBLE only while the user drags the bar, so progress reports
				// during a drag leave the text and thumb alone. Example: arg1 65000 and arg2
				// 180000 set max 180000 and progress 65000 and show both times formatted.
				if(seekMoveTime.getVisibility() == View.INVISIBLE){
					playingVideoTime.setText(Common.formatTime(msg.arg1) + "/"
							+ Common.formatTime(msg.arg2));
					seekMoveTime.setText(Common.formatTime(msg.arg1));
					playControlSeekBar.setMax(msg.arg2);
					playControlSeekBar.setProgress(msg.arg1);
				}
				// These controls start disabled in initView; the first progress report is what
				// enables them.
				playControlSeekBar.setEnabled(true);
				controlFbImageView.setClickable(true);
				controlFfImageView.setClickable(true);
				controlReplayImageView.setClickable(true);
				break;
			case 8:
				// Posted by refreshNormalUI. If the preview box is checked, unchecking it fires
				// onCheckedChanged, which hides the local surface and resets the player.
				refreshList(boxList);
				controlPalyImageView.setTag("pause");
				localPlayCheckBox.setChecked(false);
				deviceListDeviceLiner.setVisibility(View.VISIBLE);
				hasConnectDeviceLiner.setVisibility(View.GONE);
				videoPlayLinearLayout.setVisibility(View.GONE);
				bannerImageView.setVisibility(View.VISIBLE);
				localPlaySurfaceView.setVisibility(View.GONE);
				bannerImageView.setBackgroundColor(getResources().getColor(R.color.white));
				bannerImageView.setScaleType(ScaleType.FIT_XY);
				bannerImageView.setImageResource(R.drawable.banner);
				break;
			case 9:
				showPasswordDialog();
				break;
			case 10:
				Object obj = msg.obj;
				String val = "";
				// Expects text such as "35.2 ms": " ms" is removed and the part before the first
				// dot is parsed. That gives 35, which is shown as is. "1250.8 ms" gives 1250, over
				// 1000, so the congestion label is shown instead.
				int b = Integer.parseInt((obj + "").replaceAll(" ms", "").split("\\.")[0]);
				if (b > 1000) {
					val = "网络阻塞";
				} else {
					val = obj + "";
				}
				text_connecting_device.setText(Html.fromHtml(getResources().getString(R.string.connecting)
						+ selectDeviceName + "..." + "<font color=red>" + val
						+ "</font>"));
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Hides the -15/+15 label three seconds after a seek tap. Removing its own callbacks when it
	 * runs also cancels any later queued copy, so two taps one second apart hide the label three
	 * seconds after the first.
	 */
	private Runnable ffRunnable = new Runnable() {
		
		@Override
		public void run() {
			localPlayMult.setVisibility(View.GONE);
			myHandler.removeCallbacks(ffRunnable);
		}
	};
	
	/**
	 * Returns the live static list, not a copy; changes made through it are the ones the adapter
	 * and the scan handling see.
	 */
	public static List<Map<String, Object>> getBoxList() {
		return boxList;
	}

	public static List<String> getBoxIpList() {
		return boxIpList;
	}

	public static DeviceListAdapter getDeviceListAdapter() {
		return deviceListAdapter;
	}

	/**
	 * Ping process started by drawRate. It is destroyed before a new ping starts, when message 0
	 * or 6 arrives, and when the disconnect button is tapped.
	 */
	private Process proc = null;
	
	private EditText codeText = null;
	/**
	 * Views of the password dialog, rebuilt on each showPasswordDialog call. dialog stays null
	 * until the first prompt, which onBackPressed checks for.
	 */
	private TextView inputError=null ,time=null;
	private Dialog dialog =null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The preferences are opened before initView, which reads decoder and render from them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		sharedPreferences = getSharedPreferences("td_preferences", MODE_PRIVATE);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		initView();
		AllActivity.getAllActivity().setSaveActivitys(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	/**
	 * Builds the screen once: capture handlers, the broadcast receiver, view lookups and
	 * listeners. It then starts BackService and sends broadcast.msg.connect.
	 */
	private void initView() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		mAudioManager = ((AudioManager) getSystemService("audio"));
		// Both capture handlers exist only on API 21 and above and are built from the decoder and
		// render preferences, default 0. Below that they stay null, and the link path reaches
		// another component by broadcast instead.
		if (Common.getSDKVersion() >= 21) {
			
			displayHandle = VirtualDisplayPicHandle.getInstatnce(this,
					sharedPreferences.getInt("decoder", 0),
					sharedPreferences.getInt("render", 0));
			Constants.rotate = BackService.getScreenOrientation(SourceMainActivity.this);
			displayHandleH264 = VirtualDisplayPicHandleH264.getInstance(this,
					sharedPreferences.getInt("decoder", 0),
					sharedPreferences.getInt("render", 0));
			displayHandleH264.initAudioDisplay(this, 0, AudioDisplayHandler.TYPE_AUDIO_RECORD);
		}
		broadcastReceiver = new PublicBroadcastReceiver();
		IntentFilter filter = new IntentFilter(
				"broadcast.msg.scan.devices");
		filter.addAction("broadcast.msg.delete.outtime.devices");
		filter.addAction("broadcast.msg.sfc.info");
		filter.addAction("broadcast.msg.quality.onchange");
		filter.addAction("broadcast.msg.init.jni");
		filter.addAction("broadcast.msg.screen.rotate");
		filter.addAction("broadcast.msg.screen.connecting");
		filter.addAction("broadcast.msg.check_password");
		filter.addAction("broadcast.msg.video.connect.flag");
		filter.addAction("android.media.VOLUME_CHANGED_ACTION");
		filter.addAction("virtualdisplay_brocast_msg_exception");
		// On API 33 and above the receiver is registered as not exported, so only this app's
		// broadcasts reach it. Older versions accept only senders holding
		// Constants.RECEIVER_PERMISSION.
		if (Common.getSDKVersion() >= 33) {
			registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(broadcastReceiver, filter, Constants.RECEIVER_PERMISSION, null);
		}
		// 列表菜单按钮
		searchDeviceLinear = (LinearLayout) findViewById(R.id.searchDeviceLinear);
		operateDeviceLiner = (LinearLayout) findViewById(R.id.operateDeviceLiner);
		deviceListDeviceLiner = (LinearLayout) findViewById(R.id.deviceListDeviceLiner);
		hasConnectDeviceLiner = (RelativeLayout) findViewById(R.id.hasConnectDeviceLiner);
		playingVideoName = (TextView)findViewById(R.id.playingVideoName);
		videoPlayLinearLayout = (LinearLayout)findViewById(R.id.videoPlayLinearLayout);
		playingVideoTime = (TextView)findViewById(R.id.playingVideoTime);
		seekMoveTime = (TextView)findViewById(R.id.seekMoveTime);
		bannerImageView = (ImageView)findViewById(R.id.bannerImageView);
		bannerImageView.setBackgroundColor(getResources().getColor(R.color.white));
		bannerImageView.setScaleType(ScaleType.FIT_XY);
		bannerImageView.setImageResource(R.drawable.banner);
		// Web view that shows a local asset page while a video plays; its cache and history are
		// cleared before loading.
		bannerGifView = (WebView)findViewById(R.id.bannerGifView);
		bannerGifView.setBackgroundColor(getResources().getColor(R.color.blue));
		bannerGifView.clearCache(true);
		bannerGifView.clearHistory();
		bannerGifView.loadUrl("file:///android_asset/gif.html");
		controlPalyImageView = (ImageView)findViewById(R.id.controlPalyImageView);
		controlPalyImageView.setOnClickListener(this);
		controlFbImageView = (ImageView)findViewById(R.id.controlFbImageView);
		controlFbImageView.setOnClickListener(this);
		controlFfImageView = (ImageView)findViewById(R.id.controlFfImageView);
		controlFfImageView.setOnClickListener(this);
		controlReplayImageView = (ImageView)findViewById(R.id.controlRePalyImageView);
		controlReplayImageView.setOnClickListener(this);
		controlVolumeImageView = (ImageView)findViewById(R.id.controlVolumeImageView);
		controlVolumeImageView.setOnClickListener(this);
		// Seek back, seek forward, replay and the seek bar stay disabled until message 7 brings
		// the first progress report.
		controlFbImageView.setClickable(false);
		controlFfImageView.setClickable(false);
		controlReplayImageView.setClickable(false);
		localPlayCheckBox = (CheckBox)findViewById(R.id.localPlayCheckBox);
		localPlayCheckBox.setOnCheckedChangeListener(this);

		playControlSeekBar = (SeekBar)findViewById(R.id.playControlSeekBar);
		playControlSeekBar.setEnabled(false);
		playControlSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			// Ends a drag: hides the floating time label and marks playback as running (tag
			// pause). When the local preview is on, it seeks and restarts the preview, then sends
			// command 91 with the new bar position to the remote session.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				seekMoveTime.setVisibility(View.INVISIBLE);
				controlPalyImageView.setImageResource(R.drawable.pause);
				controlPalyImageView.setTag("pause");
				if(localMediaPlayer != null){
					if(localPlayCheckBox.isChecked()){
						localMediaPlayer.seekTo(playControlSeekBar.getProgress());
						localMediaPlayer.start();
					}
				}
				jniControl.controlVideo(video_handle, 91, playControlSeekBar.getProgress());
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				seekMoveTime.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Max is 0 right after a video connects, until setMediaPlayerInfo reports the
				// duration, so the label is not placed while the ratio would be undefined.
				if(seekBar.getMax() != 0){
					String per = Common.formatTime(progress);
					seekMoveTime.setText(per);
					// 让进度时间标签跟随滑块移动，并限制在进度条范围内
					double f = progress*0.1/(seekBar.getMax()*0.1);
					// ff is the thumb's pixel offset. Example: width 600, max 180000 and progress
					// 45000 give f 0.25 and ff 150. With an 80 px label, 150 is not below 80 and
					// 80 + 150 stays within 600, so the left margin is 150 - 40 = 110. Near the
					// ends the margin is pinned to 0 or to 600 - 80 = 520.
					int ff = (int) (seekBar.getWidth()*f);
					if(ff<seekMoveTime.getWidth()){
						setLayoutX(seekMoveTime, 0);
					}else if(seekMoveTime.getWidth()+ff>seekBar.getWidth()){
						setLayoutX(seekMoveTime, seekBar.getWidth()-seekMoveTime.getWidth());
					}else{
						setLayoutX(seekMoveTime, ff-seekMoveTime.getWidth()/2);
					}
				}
			}
		});
		menuLayout = (LinearLayout) findViewById(R.id.menuLayout);
		surfaceLayout = (LinearLayout)findViewById(R.id.surfaceLayout);
		surfaceView = (SurfaceView) findViewById(R.id.sinkSurfaceView);
		// The activity is the touch listener and surface callback for both surfaces, so onTouch
		// forwards touches from either one and the surface callbacks run for both holders.
		surfaceView.setOnTouchListener(this);
		surfaceView.getHolder().addCallback(this);
		localPlaySurfaceView = (SurfaceView) findViewById(R.id.localPlaySurface);
		localPlaySurfaceView.setOnTouchListener(this);
		localPlaySurfaceView.getHolder().addCallback(this);

		deviceList = (SlideListView) findViewById(R.id.deviceList);
		// The adapter is given the static boxList; refreshList after each change is what redraws
		// it.
		deviceListAdapter = new DeviceListAdapter(this, boxList, deviceList);
		deviceList.setAdapter(deviceListAdapter);
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				Log.i("item", "=====================position========" + view);
				// A tap opens the row's slide menu rather than connecting, and the row is
				// remembered in the static scrollLinerLayout.
				deviceList.openMenu((ScrollLinerLayout) view);
				scrollLinerLayout = (ScrollLinerLayout) view;
			}
		});
		text_num_device = (TextView) findViewById(R.id.text_num_device);
		text_connecting_device = (TextView) findViewById(R.id.text_connecting_device);
		cutLinkBtn = (ImageView)findViewById(R.id.cutLinkBtn);
		cutLinkBtn.setOnClickListener(this);
		localPlayMult = (Button)findViewById(R.id.localPlayMult);
		tdControlBack = (Button) findViewById(R.id.tdControlBack);
		tdControlBack.setOnClickListener(this);
		tdControlMenu = (Button) findViewById(R.id.tdControlMenu);
		tdControlMenu.setOnClickListener(this);
		tdControlHome = (Button) findViewById(R.id.tdControlHome);
		tdControlHome.setOnClickListener(this);
		tdControlApps = (Button) findViewById(R.id.tdControlApps);
		tdControlApps.setOnClickListener(this);
		

		//开启后台服务
		Log.i(TAG, "start service...");
		startService(new Intent(this,BackService.class));
		Log.i(TAG, "start CrashHandler...");
		
		Intent connectIntent = new Intent("broadcast.msg.connect");
		sendBroadcast(connectIntent);
	}

	// 处理屏幕捕获授权的返回结果
	@Override  
	public void onActivityResult(int requestCode, int resultcode, Intent intent)   
	{  
		// Quality 0 routes the result to displayHandleH264 and any other value to displayHandle.
		// -1 and -2 show the no_aur and refuse_aur strings, and -1 also refreshes the list. Any
		// other value counts as success and shows the connecting panel with the screen banner.
		int ret = -1;
		if(sharedPreferences.getInt("quality", 0) == 0){
			ret = displayHandleH264.doActivityResult(requestCode, resultcode, intent);	
		}else{
			ret = displayHandle.doActivityResult(requestCode, resultcode, intent);
		}
		if(ret == -1){
			Toast.makeText(this, this.getResources().getString(R.string.no_aur),Toast.LENGTH_SHORT).show();
			deviceListAdapter.refresh(boxList);
		}else if(ret == -2){
			Toast.makeText(this, this.getResources().getString(R.string.refuse_aur),Toast.LENGTH_SHORT).show();
		}else{
			text_connecting_device.setText(this.getResources().getString(R.string.connecting) + selectDeviceName + "...");
			hasConnectDeviceLiner.setVisibility(View.VISIBLE);
			deviceListDeviceLiner.setVisibility(View.GONE);
			deviceList.setEnabled(true);
			bannerImageView.setBackgroundColor(getResources().getColor(R.color.blue));
			bannerImageView.setScaleType(ScaleType.FIT_CENTER);
			bannerImageView.setImageResource(R.drawable.banner_screen);
		}
	} 
	
	/**
	 * Pings the current target on a worker thread. Each output stream goes to its own
	 * StreamGobbler along with myHandler and screenWidth. waitFor then blocks the worker until the
	 * ping ends or proc.destroy is called from the main thread.
	 */
	private void drawRate() {
		// An earlier ping is ended first, so starting a new link does not leave it running.
		if (proc != null) {
			proc.destroy();
		}
		// 在新线程中执行ping,避免阻塞UI线程
		new Thread() {
			public void run() {
				Runtime rt = Runtime.getRuntime();
				try {
					proc = rt.exec(new String[] { "ping", connectAddress });
					// 用输入输出流来截取结果
					StreamGobbler error = new StreamGobbler(proc.getErrorStream(), "ERROR",myHandler,screenWidth);
					StreamGobbler outpu = new StreamGobbler(proc.getInputStream(), "OUTPUT",myHandler,screenWidth);
					error.start();
					outpu.start();
					proc.waitFor();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	
	@Override
	protected void onResume() {
		Log.i(TAG,"onResume");
		// The local preview restarts only when it is switched on and the tag shows playback as
		// running (pause), so a session the user paused stays paused after returning.
		if(localMediaPlayer != null){
			if(localPlayCheckBox.isChecked() && "pause".equals(controlPalyImageView.getTag())){
				localMediaPlayer.start();
			}
		}
		super.onResume();
		
	}
	
	@Override
	protected void onPause() {
		if(localMediaPlayer != null){
			if(localMediaPlayer.isPlaying()){
				localMediaPlayer.pause();
			}
		}
		
		super.onPause();
		
	}
	
	@Override
	public void onBackPressed() {
		// A back press while the password dialog shows cancels its countdown and closes it, and
		// still counts toward the double-press exit.
		if(dialog!= null){
			if(dialog.isShowing()){
				time_index = -1;
				timerHandler.removeCallbacks(handlerInvocation);
				dialog.dismiss();
			}
		}
		// Example: presses at 0 ms and 2000 ms quit, because 2000 < 3000. A press at 5000 ms
		// instead shows the hint again and restarts the window at 5000. Since exit is never reset,
		// every press after the first is compared with start.
		exit ++;
		if(exit == 1){
			start = System.currentTimeMillis();
			Toast.makeText(this, this.getResources().getString(R.string.double_exit), Toast.LENGTH_SHORT).show();
		}else{
			end = System.currentTimeMillis();
			if(end - start < 3000){
				// With a native session open, message 2 carrying 3 closes it without the error
				// toast and the activity stays open. Otherwise the activity finishes.
				if (screenConnect) {  
					userClickQuit = true;
					myHandler.obtainMessage(2, 3).sendToTarget();
				} else {
					finish();
				}
			}else{
				Toast.makeText(this, this.getResources().getString(R.string.double_exit), Toast.LENGTH_SHORT).show();
				start = System.currentTimeMillis();
			}
			
			
		}
	}
	 

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e(TAG,"onDestroy");
		//屏幕投影，断开连接
		Intent disconnectIntent = new Intent("broadcast.msg.disconnect");
		// Teardown order: tell other components to disconnect, stop both capture handlers and
		// unregister the receiver. Then, for a video session, stop the remote side with command 87
		// and release the local player.
		sendBroadcast(disconnectIntent);
		
		if (displayHandle != null) {
			if(displayHandle.getRunningStatus()) {
				displayHandle.stop(1);
			}
		}
		if (displayHandleH264 != null) {
			displayHandleH264.stopScreenCapture(1);
		}
		if(broadcastReceiver != null){
			unregisterReceiver(broadcastReceiver);
		}
		
		if ("video".equals(link_type)) {
			System.out.println("current handle:" + video_handle);
			if(jniControl != null){
				jniControl.controlVideo(video_handle, 87, 0);
			}
			if(localMediaPlayer != null){
				if(localMediaPlayer.isPlaying()){
					localMediaPlayer.stop();
				}
				localMediaPlayer.release();
				localMediaPlayer = null;
			}
		}
		// Ends the whole process, which also discards the static device lists and any worker
		// threads; the next launch starts from empty lists.
		System.exit(0);
	}
	 
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keeps Constants.rotate in step with the new configuration, computed the same way as in
		// initView.
		Constants.rotate = BackService.getScreenOrientation(SourceMainActivity.this);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// Disconnect button: ends the ping, then stops capture directly on API 21 and above or by
		// broadcast below it. For a video session it also sends command 87. The local player is
		// only reset, not released, so the checkbox can reuse it.
		case R.id.cutLinkBtn:
			if(proc != null){
				proc.destroy();
			}
			if (Common.getSDKVersion() >= 21) {
				displayHandle.stop(1);
				displayHandleH264.stopScreenCapture(1);
			} else {
				Intent intent = new Intent("broadcast.msg.disconnect");
				sendBroadcast(intent);
			}
			if ("video".equals(link_type)) {
				 System.out.println("current handle:" + video_handle);
				 jniControl.controlVideo(video_handle, 87, 0);
				 if(localMediaPlayer != null){
						if(localMediaPlayer.isPlaying()){
							localMediaPlayer.stop();
						}
						localMediaPlayer.reset();
					}
				fileTime = 0;
				controlPalyImageView.setTag("pause");
				localPlayCheckBox.setChecked(false);
			}
			refreshNormalUI();
			break;
		case R.id.controlRePalyImageView:
            // Command 99 restarts the remote video; the local preview, when on, goes back to 0 to
            // match.
            jniControl.controlVideo(video_handle, 99, 0);
            if(localMediaPlayer != null){
				if(localPlayCheckBox.isChecked()){
					localMediaPlayer.seekTo(0);
					localMediaPlayer.start();
				}
			}
            playControlSeekBar.setProgress(0);
			controlPalyImageView.setImageResource(R.drawable.pause);
			controlPalyImageView.setTag("pause");
			break;
		case R.id.controlFbImageView:
			// Seek back shows its label for three seconds through ffRunnable and sends command 89
			// with -1, where seek forward uses +1. Playback is marked running and the animated
			// page is shown.
			localPlayMult.setVisibility(View.VISIBLE);
			localPlayMult.setText("-15秒");
			jniControl.controlVideo(video_handle, 89, -1);
			myHandler.postDelayed(ffRunnable, 3000);
			if(localMediaPlayer != null){
				if(localPlayCheckBox.isChecked()){
					localMediaPlayer.start();
				}
			}
			controlPalyImageView.setImageResource(R.drawable.pause);
			controlPalyImageView.setTag("pause");
			bannerImageView.setVisibility(View.GONE);
			bannerImageView.setImageResource(R.drawable.banner_video_pause);
			bannerGifView.setVisibility(View.VISIBLE);
			
			break;
		case R.id.controlPalyImageView:
			// The tag records the state: pause means playback runs and the pause icon is shown,
			// playing means paused. A tap while running sends command 83, seeks the local preview
			// to the bar position and pauses it. A tap while paused sends command 85 and resumes.
			String tag = controlPalyImageView.getTag().toString();
			if ("pause".equals(tag)) {
				controlPalyImageView.setImageResource(R.drawable.play);
				controlPalyImageView.setTag("playing");
				jniControl.controlVideo(video_handle, 83, 0);
				
				if(localMediaPlayer != null){
					if(localPlayCheckBox.isChecked()){
						localMediaPlayer.seekTo(playControlSeekBar.getProgress());
						localMediaPlayer.pause();
					}
					
				}
				bannerImageView.setVisibility(View.VISIBLE);
				bannerImageView.setImageResource(R.drawable.banner_video_pause);
				bannerGifView.setVisibility(View.GONE);
			} else {

				controlPalyImageView.setImageResource(R.drawable.pause);
				controlPalyImageView.setTag("pause");
				jniControl.controlVideo(video_handle, 85, 0);
				if(localMediaPlayer != null){
					if(localPlayCheckBox.isChecked()){
						localMediaPlayer.start();
					}
					
				}
				bannerImageView.setVisibility(View.GONE);
				bannerImageView.setImageResource(R.drawable.banner_video_pause);
				bannerGifView.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.controlFfImageView:
			localPlayMult.setVisibility(View.VISIBLE);
			localPlayMult.setText("+15秒");
			if(localMediaPlayer != null){
				if(localPlayCheckBox.isChecked()){
					localMediaPlayer.start();
				}
			}
			controlPalyImageView.setImageResource(R.drawable.pause);
			controlPalyImageView.setTag("pause");
			bannerImageView.setVisibility(View.GONE);
			bannerImageView.setImageResource(R.drawable.banner_video_pause);
			bannerGifView.setVisibility(View.VISIBLE);
			jniControl.controlVideo(video_handle, 89, 1);
			myHandler.postDelayed(ffRunnable, 3000);
			break;
		case R.id.controlVolumeImageView:
			showPopUp(v);
			break;

		case R.id.tdControlBack: // 发送返回事件，对应Back键
			// tdSourceActivityUtil is created in the init.jni branch from jniUtil and the session
			// handle.
			tdSourceActivityUtil.sendBackKeyEvent();
			break;
		case R.id.tdControlMenu: // 发送菜单事件
			tdSourceActivityUtil.sendMenuKeyEvent();
			break;
		case R.id.tdControlHome: // 发送回到Home事件
			tdSourceActivityUtil.sendHomeKeyEvent();
			break;	
		case R.id.tdControlApps: // 发送调用最新应用界面事件
			tdSourceActivityUtil.sendReckAPPKeyEvent();
			break;
			
		case R.id.playControlVolume: //点击小喇叭，实现暂时静音，在静音时，再次点击，则取消静音，恢复原来的音量大小
			// Mute toggle in the volume pop-up. Before muting, the current level is stored under
			// volume; unmuting restores it, default 3. setProgress fires the bar's listener, which
			// sends the new volume and updates icons and tag.
			if(volumeSeekBar.getProgress() != 0 && !controlVolumeImageView.getTag().equals("silence")){
				sharedPreferences.edit().putInt("volume", volumeSeekBar.getProgress()).commit();
				volumeSeekBar.setProgress(0);
			}else{
				volumeSeekBar.setProgress(sharedPreferences.getInt("volume", 3));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Starts an activity of this package by class name.
	 */
	private void startActivity(String className) {
		Intent intent = new Intent();
		intent.setClassName(this, className);
		startActivity(intent);
	}

	/**
	 * Only posts message 0 with the close reason, so it can be called from any thread.
	 */
	public void closeSelect(int type) {
		myHandler.obtainMessage(0, type).sendToTarget();
	}

	/**
	 * An empty list shows the no_device string, otherwise the found count. The list is re-enabled
	 * either way because the control path disables it.
	 */
	public void refreshList(List<Map<String, Object>> list) {
		deviceListAdapter.refresh(list);
		deviceList.setEnabled(true);
		if (list.size() > 0) {
			text_num_device.setText("已发现" + list.size() + "个设备...");
		} else {
			text_num_device
					.setText(getResources().getString(R.string.no_device));
		}
	}
	/**
	 * Acts only while a native client exists and its handle is not -1. Surface.ROTATION_180 (2)
	 * and ROTATION_270 (3) are both sent as 3; 0 and 1 pass through unchanged.
	 */
	private void setRotation(int rotateValue) {

		if (null != jniUtil && handler != -1) {
			if (rotateValue == 3 || rotateValue == 2) {
				jniUtil.setRotation(handler, 3);
			} else {
				jniUtil.setRotation(handler, rotateValue);
			}

		}

	}
	/**
	 * Callback handed to the native client with setScreen. It records the remote resolution and
	 * reports disconnects through message 2.
	 */
	class UpdateScreen implements IScreen {
		@Override
		public void setImageSize(int realWidth, int realHeight, int displayWidth,
				int displayHeight) {
			// These values are the target space in getXY, so touches map to 0,0 until the first
			// report arrives.
			screenResolutionWidth = realWidth;
			screenResolutionHeight = realHeight;
			if(screenRotateDegree == 90){
				jniUtil.setRotation(handler, 4);
			}
			Log.w(TAG, "----------setImageSize()------["+realWidth + ":" + realHeight+"]");
		}

		@Override
		public void screenDisconnect(int type) {
			Log.w(TAG, "----------screenDisconnect()------["+type+"]");
			// 2 as the object makes message 2 show the service-error toast unless the user chose
			// to quit.
			myHandler.obtainMessage(2, 2).sendToTarget();
		}
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// The size becomes the source space of getXY. For a live session the native client is
		// given the sink surface again.
		sWidth = width;
		sHeight = height;
		Log.i(TAG, "---------surfaceChanged--[" + width + ":" + height+"]-------");
		if (handler != 0 && handler !=-1) {
			jniUtil.initSurface(handler, surface,"/data/data/com.lornevan.projector_source");
		}
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "---------surfaceCreated-------");
		// The native util, the screen callback and the sink Surface are created once and kept
		// across surface recreations; the local holder is fetched again each time.
		if (jniUtil == null) {
			jniUtil = new com.lornevan.st.jni.JNIUtil();
		}
		if (screen == null) {
			screen = new UpdateScreen();
		}
		if(surface == null){
			surface = surfaceView.getHolder().getSurface();  
		}
		
		localHolder = localPlaySurfaceView.getHolder();
		// Toggling the checkbox off and on rebuilds the local player against the new holder:
		// unchecking resets it, and checking prepares it again with localHolder.
		if(localMediaPlayer != null){
			if(localPlayCheckBox.isChecked()){
				localPlayCheckBox.setChecked(false);
				localPlayCheckBox.setChecked(true);
			}
		}
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "---------surfaceDestroyed-------");
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches are always consumed, but they are dropped before any session has started (handle
		// 0) or while no native util exists.
		if (handler == 0 || null == jniUtil) {
			Log.e(TAG,"send coord event error");
			return true;
		}
		int[] scrSize = { screenWidth, screenHeight };
		// Index of the pointer the action refers to, taken from the action's pointer-index bits.
		int id = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >>> MotionEvent.ACTION_POINTER_ID_SHIFT;
		int count = event.getPointerCount();
		
		if (count > 1) {
			if (count > 2) {
				return true;
			}
			int action = 0;
			boolean isContinue = false;
			boolean condi = false;
			action = event.getAction();

			// 261 and 262 are pointer down and up for index 1 (5 and 6 plus 1 shifted left 8); 5
			// and 6 are the same for index 0. Down maps to 2, up to 1 and move to 0, the numbers
			// the single-touch branch also uses. Down and up send only the acting pointer; move
			// sends both.
			if (action == 261) {//双指触屏
				condi = true;
				isContinue = true;
				action = 2;
			} else if (action == 262) {//双指离屏
				condi = true;
				isContinue = true;
				action = 1;
			} else if(action == 5) {
				condi = true;
				isContinue = true;
				action = 2;
			} else if(action == 6) {
				condi = true;
				isContinue = true;
				action = 1;
			} else if (action == 2) {//双指移动触屏
				condi = true;
				isContinue = false;
				action = 0;
			}
			// 只发送两指的按下、抬起和移动事件
			if (condi && count < 3) {

				int[] data = getClickPoint(event, isContinue, id, action,screenWidth,screenHeight,count);
                if (jniUtil != null) {
                	MouseEventThread.getInstance().sendMultiTouchEvent(handler,data, data.length);
                }
			}
			
		}else {
			int action = event.getAction();
			int[] data = getXY(event.getX(), event.getY());//发送的是被缩小的坐标
			// Single-finger touches go out as mouse events with action 2 for down, 1 for up and 0
			// for move, at the mapped point.
			if(action == MotionEvent.ACTION_DOWN){//触屏
				MouseEventThread.getInstance().sendMouseEvent(handler, 1, 2, data[0], data[1], 0);
			}else if(action == MotionEvent.ACTION_UP){//离屏
				MouseEventThread.getInstance().sendMouseEvent(handler, 1, 1, data[0], data[1], 0);
				// After a lift, a packet in getClickPoint's layout (index, x, y, action per
				// pointer) also marks pointers 0 and 1 as up at 0,0.
				int[] data1 = {0,0,0,1,1,0,0,1};
				MouseEventThread.getInstance().sendMultiTouchEvent(handler,data1, data1.length);
			}else if(action == MotionEvent.ACTION_MOVE){
				MouseEventThread.getInstance().sendMouseEvent(handler, 1, 0, data[0], data[1], 0);
			}
			
		}
		return true;
	}
	
	/**
	 * Builds four ints per pointer: index, mapped x, mapped y and action. With continueDown only
	 * one record is made, with index field 1 and coordinates from pointer id; otherwise pointers 0
	 * and 1 both go out. Example for a two-finger move: [0, x0, y0, 0, 1, x1, y1, 0].
	 */
	private int[] getClickPoint(MotionEvent event, boolean continueDown,
			int id, int action,int width,int height,int pointerCount) {
		List<Integer> onePonit = new ArrayList<Integer>();
		int a = 0;
		if(continueDown){
			a = 1;
		}
		for (int i = a; i < 2; i++) {
			int[] data = null;
			float x;
			float y;
				x = event.getX(i);
				y = event.getY(i);
				if(continueDown){
					x = event.getX(id);
					y = event.getY(id);
				}
				data = getXY(x, y);//发送的是被缩小的坐标
				onePonit.add(i);
				onePonit.add(data[0]);
				onePonit.add(data[1]);
				onePonit.add(action);
		}
		int[] datas = new int[onePonit.size()];
		for (int i = 0; i < onePonit.size(); i++) {
			datas[i] = onePonit.get(i);
		}
		return datas;
	}
	/**
	 * Scales a touch on the sink surface into the remote resolution, first by the two coordinate
	 * flags, then by Constants.rotateValue. Example for ROTATION_90 with a 1000 by 500 surface and
	 * a 1280 by 720 remote: touch (250, 100) maps to x 720 * 100 / 500 = 144 and y 1280 * (1 -
	 * 0.25) = 960.
	 */
	private int[] getXY(float x, float y) {
		int xPoint = 0,yPoint = 0;

		if (isHCoordinate) {// 小米平板比较特殊
			xPoint = (int) ((sWidth - x) * screenResolutionHeight / sWidth);
			yPoint = (int) ((sHeight - y) * screenResolutionWidth / sHeight);
		} else if (isVCoordinate) {
			xPoint = (int) (screenResolutionHeight * y / sHeight);
			yPoint = (int) (screenResolutionWidth * (1 - x / sWidth));
		} else {
			switch (Constants.rotateValue) {
			case Surface.ROTATION_90:
				xPoint = (int) (screenResolutionHeight * y / sHeight);
				yPoint = (int) (screenResolutionWidth * (1 - x / sWidth));
				break;
			case Surface.ROTATION_180:
				Integer[] xy = coordinateRotate(180, sWidth, sHeight, (int)x, (int)y, 0, screenResolutionWidth,
						screenResolutionHeight,xPoint,yPoint);
				xPoint = xy[0];
				yPoint = xy[1];
				break;
			case Surface.ROTATION_270:
				xPoint = (int) (screenResolutionHeight * y / sHeight);
				yPoint = (int) (screenResolutionWidth * (1 - x / sWidth));
				break;
			case Surface.ROTATION_0:// 坐标转换:比如Nexus5的定向为ROTATION_0,此时发给投屏端的方向为ROTATION_90，故需做如下转换，其余同理
				// With degree 0 the axes scale directly: surface 1000 by 500, remote 1920 by 1080
				// and touch (250, 100) give (480, 216). Any degree other than 0 or 90, such as the
				// initial -1, leaves the point at 0,0.
				if(screenRotateDegree == 0){
					touchX = screenResolutionWidth * x / sWidth;
					touchY = screenResolutionHeight * y / sHeight;
					xPoint = (int) touchX;
					yPoint = (int) touchY;
				}else if(screenRotateDegree == 90){
					// For the TD system type the 90-degree case goes through coordinateRotate;
					// other types scale with the remote width and height swapped.
					if(system_type.equals("TD")){
						Integer[] xyy = coordinateRotate(90, sWidth, sHeight, (int)x, (int)y, 0, screenResolutionWidth,
								screenResolutionHeight,xPoint,yPoint);
						xPoint = xyy[0];
						yPoint = xyy[1];
					}else{
						touchX = screenResolutionHeight * x / sWidth;
						touchY = screenResolutionWidth * y / sHeight;
						xPoint = (int) touchX;
						yPoint = (int) touchY;
					}
					
				}
				break;
			}
		}
		return new int[] { xPoint, yPoint };
	}
	private float touchX/*是保存当前按下的位置的*/,touchY;
	
	/* 角度旋转 */
    public Integer[] coordinateRotate(int ds, int dsx, int dsy, int dx, int dy,int dd, int dsx1, int dsy1, int dx1, int dy1) {
        // Maps (dx, dy) on a dsx by dsy source into a dsx1 by dsy1 target, turned by ds - dd
        // degrees. With dd of plus or minus 90 or 270, the three XORs swap the target sizes
        // without a temporary. Example for 180 with source 1000 by 500, target 1920 by 1080 and
        // point (250, 100): 750 * 1920 / 1000 = 1440 and 400 * 1080 / 500 = 864. An angle with no
        // case returns dx1 and dy1 as passed in.
        ds = ds - dd;
        if (dd == 90 || dd == -90 || dd == 270 || dd == -270) {
            dsx1 = dsx1^dsy1;
            dsy1 = dsx1^dsy1;
            dsx1 = dsx1^dsy1;
        }
        if (ds == 0) {
            dx1 = dx * dsx1 / dsx;
            dy1 = dy * dsy1 / dsy;
        }else if ((ds == 90 || ds == -270)) {
            dx1 = dy * dsx1 / dsy;
            dy1 = (dsx - dx) * dsy1 / dsx;
        }else if ((ds == 180 || ds == -180)) {
            dx1 = (dsx - dx) * dsx1 / dsx;
            dy1 = (dsy - dy) * dsy1 / dsy;
        }else if ((ds == 270 || ds == -90)) {
            dx1 = (dsy - dy) * dsx1 / dsy;
            dy1 = dx * dsy1 / dsx;
        }
        return new Integer[] { dx1, dy1 };
    }

	/**
	 * Registered in initView without a handler, so onReceive runs on the main thread. Actions that
	 * only change state are handled here, and most session results go on to myHandler.
	 */
	class PublicBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("broadcast.msg.screen.rotate")) {
				if (null != jniUtil && handler != -1) {
					boolean rotate=intent.getBooleanExtra("rotate",false);
					// true forces Surface.ROTATION_0; false sends the current
					// Constants.rotateValue.
					if(rotate){
						setRotation(Surface.ROTATION_0);
					}else{
						setRotation(Constants.rotateValue);
					}
				}
			} else if (action.equals("broadcast.msg.scan.devices")) {
				String addr_box = intent.getStringExtra("address");
				String port_box = intent.getStringExtra("port");
				String name_box = intent.getStringExtra("name");
				String system_type = intent.getStringExtra("system_type");
				String password = intent.getStringExtra("password");
				Map<String, Object> m = new HashMap<String, Object>();
				m.put("address", addr_box);
				m.put("port", port_box);
				m.put("name", name_box);
				m.put("password", password);
				m.put("system_type", system_type);
				// Two fixed addresses get the ap icon, every other address the wifi icon.
				if("192.168.43.1".equals(addr_box) || "192.168.49.1".equals(addr_box)){
					m.put("icon",R.drawable.ap);
				}else{
					m.put("icon",R.drawable.wifi);
				}
				// A record is added only for an address not yet seen that also carries the fixed
				// port value. A known address refreshes ttl and password on each matching record.
				// An unknown address with another port matches nothing and is ignored.
				if (!boxIpList.contains(addr_box) && "20057".equals(port_box)) { // 每个盒子的address/name/port都不相同,一样的很少见!
					m.put("ttl", System.currentTimeMillis());
					boxList.add(m);
					boxIpList.add(addr_box);
					refreshList(boxList);
				} else { // 已经存在该盒子的名字和IP地址(若IP相同,说明是有线或者多网卡下,不同网卡搜索到的同一设备)
					for (Map<String, Object> m1 : boxList) {
						if (addr_box.equals(m1.get("address"))) {
							m1.put("ttl", System.currentTimeMillis());
							m1.put("password", password);
						}
					}
				}
			} else if (action.equals("broadcast.msg.delete.outtime.devices")) {
				// Only redraws; the list itself is not changed here.
				refreshList(boxList);
			} else if (action.equals("broadcast.msg.sfc.info")) {
				int command = intent.getIntExtra("command", -1);
				int reserved = intent.getIntExtra("reserved", -1);
				// Missing extras arrive as -1 and fall into message 1's last branch, which returns
				// to the device list.
				myHandler.obtainMessage(1, command, reserved)
						.sendToTarget();
			} else if (action.equals("broadcast.msg.quality.onchange")) {
				// Switches the capture handler during a session: quality 0 stops displayHandle and
				// starts displayHandleH264 on the same address, any other value the reverse.
				int qu = sharedPreferences.getInt("quality", 0);
				Log.i(TAG, "receive broadcast.msg.quality.onchange" +qu);
				if (qu == 0) {
					displayHandle.stopScreen();
					displayHandleH264.startScreenCapture(connectAddress);
				}else {
					displayHandleH264.stopScreen();
					displayHandle.start(connectAddress);
				}
			} else if (action.equals("broadcast.msg.init.jni")) {
				screenConnect = false;
				Log.i(TAG,"receive broadcast.msg.init.jni");
				// The native surface is set up with handle 0 before startScreen returns the real
				// handle. Only a result of 0 opens the session; anything else posts message 2 with
				// 1.
				int result = jniUtil.initSurface(0,surface,"/data/data/com.lornevan.projector_source");
				if (result == 0) {
					MouseEventThread.getInstance().startSend();
					myHandler.obtainMessage(3).sendToTarget();
					
					// The helper is created once and afterwards only given the current native
					// util; its handle is replaced right after startScreen.
					if(tdSourceActivityUtil == null){
						tdSourceActivityUtil = new TDSourceActivityUtil(jniUtil,handler);
					}else{
						tdSourceActivityUtil.setJniUtil(jniUtil);
					}
					Log.w(TAG, "handler:"+handler);
					jniUtil.setScreen(screen);
					handler = jniUtil.startScreen(connectAddress, PORT);
					tdSourceActivityUtil.setHandler(handler);
					MouseEventThread.getInstance().setJniUtil(jniUtil);
					jniUtil.screenReader(handler);
					
					setRotation(Constants.rotateValue);

					screenConnect = true;  
					// 心跳线程:连接期间每5秒检测一次连接
					Thread thread = new Thread() {
						@Override
						public void run() {
							while(screenConnect){
								jniUtil.connectionDetect(handler);
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e) {
								}
							}
							myHandler.obtainMessage(4).sendToTarget();  
							screenStatus = false;
						}
					};
					thread.setDaemon(true);
					thread.setName("heartbeatThread");
					thread.start();
				} else {

					myHandler.obtainMessage(2, 1).sendToTarget();
				}

			} else if ("broadcast.msg.check_password".equals(action)) {
				// Stores the chosen target. An empty password goes straight on to
				// screen.connecting. Any other value opens the password dialog through message 9,
				// which sends the same broadcast after a matching entry.
				connectPassword = intent.getStringExtra("password");
				selectDeviceName = intent.getStringExtra("name");
				connectPort = intent.getStringExtra("port");
				connectAddress = intent.getStringExtra("address");
				link_type = intent.getStringExtra("type");
				system_type = intent.getStringExtra("system_type");
				if (connectPassword.equals("")) {
					Intent i = new Intent(
							"broadcast.msg.screen.connecting");
					context.sendBroadcast(i);
				} else {
					myHandler.sendEmptyMessage(9);

				}
			} else if ("broadcast.msg.screen.connecting".equals(action)) {
				System.out.println(selectDeviceName + "---" + connectPort + "--"
						+ connectAddress + "--" + link_type);
				screenStatus = true;
				String test_connect_ip = intent.getStringExtra("test_connect_ip");
				// A non-empty test_connect_ip overrides the target and forces the link branch.
				if (test_connect_ip != null && !test_connect_ip.equals("")) {
					link_type = "link";
					connectAddress = test_connect_ip;
				}
				if (link_type.equals("")) {
					Toast.makeText(SourceMainActivity.this, "连接[" + connectAddress + "]错误",
							Toast.LENGTH_LONG).show();
				} else if (link_type.contains("control")) {
					// The control connection to port 6661 is made on a worker thread, keeping the
					// network call off the main thread. On success the client goes to the
					// MsgProtocol singleton and its heartbeat starts; on failure, message 2 with 1
					// restores the menu. The views switch to the surface layout at once, before
					// the result is known.
					new Thread() {
						@Override
						public void run() {
							cmc = new ControlMsgClient(connectAddress, 6661);
							cmc.setHandler(new ControlHandler());
							boolean flag = cmc.createConnect();
							if (flag) {
								MsgProtocol mp = MsgProtocol.getInstance();
								mp.setCmc(cmc);
								mp.setContext(SourceMainActivity.this);
								mp.sendHeartbeat();
							} else {
								myHandler.obtainMessage(2, 1).sendToTarget();
							}
						}
					}.start();
					userClickQuit = false;
					menuLayout.setVisibility(View.GONE);
					surfaceLayout.setVisibility(View.VISIBLE);
					deviceList.setEnabled(false);
				} else if (link_type.contains("link")) {
					// Starts the ping monitor, then capture chosen by the quality preference on
					// API 21 and above. Older versions pass address and port to another component
					// by broadcast.
					drawRate();
					if (Common.getSDKVersion() >= 21) {
						if (sharedPreferences.getInt("quality", 0) == 0) {
							displayHandleH264.startScreenCapture(connectAddress);
						} else {
							displayHandle.start(connectAddress);
						}
					} else {
						Intent intent1 = new Intent("broadcast.msg.start.connecting");
						intent1.putExtra("conn_ip", connectAddress);
						intent1.putExtra("conn_port", connectPort);
						sendBroadcast(intent1);
					}
				} else if (link_type.contains("video")) {
					// The dialog is shown before its size and content are set, then sized to full
					// width and three quarters of the height. The list starts empty and is handed
					// to ScanFileAsyncTask together with the progress bar.
					AlertDialog.Builder builder = new AlertDialog.Builder(SourceMainActivity.this);
					fileDialog = builder.create();
					fileDialog.show();
					fileDialog.setCanceledOnTouchOutside(true);
					fileDialog.getWindow().setLayout(screenWidth, screenHeight * 3 / 4);
					fileDialog.getWindow().setContentView(R.layout.video_file_layout);
					ProgressBar scanProgress = (ProgressBar) fileDialog.findViewById(R.id.scanProgress);
					ListView fileListView = (ListView) fileDialog.findViewById(R.id.videoFileList);
					VideoFileListAdapter videoAdapter = new VideoFileListAdapter(SourceMainActivity.this,
							new ArrayList<>(), connectAddress, connectPort);
					fileListView.setAdapter(videoAdapter);
					ScanFileAsyncTask task = new ScanFileAsyncTask(fileListView, videoAdapter, scanProgress);
					task.execute(1000);
				} else if (link_type.contains("setting")) {
					Intent i = new Intent();
					i.putExtra("address", connectAddress);
					i.setClass(context, TDSettingWebActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}
			} else if ("broadcast.msg.video.connect.flag".equals(action)) {
				
				// Max 0 keeps the floating label from being placed until setMediaPlayerInfo
				// reports the duration.
				playControlSeekBar.setProgress(0);
				playControlSeekBar.setMax(0);
				playingVideoTime.setText("获取进度...");
				video_handle = intent.getLongExtra("handle", -1);
				String fileName = intent.getStringExtra("fileName");
				filePath = intent.getStringExtra("filePath");
				// -1 is also the default for a missing extra and is treated as a failed
				// connection, posting message 5 with 0.
				if(video_handle != -1){
					if(fileDialog != null && fileDialog.isShowing()){
						fileDialog.dismiss();
					}
					playingVideoName.setText(fileName);
					myHandler.obtainMessage(5,1).sendToTarget();
					// jniControl is first set here, so the video controls rely on a successful
					// video connection.
					jniControl = JNIUtil.getInstance();
					
					Toast.makeText(SourceMainActivity.this, "连接成功！", Toast.LENGTH_SHORT)
							.show();
				}else{
					Toast.makeText(SourceMainActivity.this, "连接失败！", Toast.LENGTH_SHORT)
					.show();
					myHandler.obtainMessage(5,0).sendToTarget();
				}
			} else if ("virtualdisplay_brocast_msg_exception".equals(action)) {
				String error = intent.getStringExtra("exception");
				// The exception text is parsed as an integer error code in message 6.
				myHandler.obtainMessage(6,error).sendToTarget();
			} else if("android.media.VOLUME_CHANGED_ACTION".equals(action)){
			}

		}
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
		int id = buttonView.getId();
		switch (id) {
			case R.id.localPlayCheckBox:
				// The player is created once and reused. On uncheck it is reset, not released;
				// handlerFileStreamErrorMsg and onDestroy release it and set it to null, so the
				// next check builds a new one.
				if(localMediaPlayer == null){
					localMediaPlayer = new MediaPlayer();
				}
				if(isChecked){
					try {
						bannerImageView.setVisibility(View.GONE);
						localPlaySurfaceView.setVisibility(View.VISIBLE);
						// The player is stopped if playing and reset before the new data source,
						// because setDataSource is only allowed in the idle state that reset
						// returns it to.
						if(localMediaPlayer.isPlaying()){
							localMediaPlayer.stop();
						}
						localMediaPlayer.reset();
						localMediaPlayer.setDataSource(filePath);
						localMediaPlayer.setDisplay(localHolder);
						// prepare blocks until the file at filePath is ready. Any of the caught
						// exceptions shows the failure toast and unchecks the box.
						localMediaPlayer.prepare();
						localMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								// Starts at the bar's position. When the remote side is paused
								// (tag playing), it waits 100 ms, seeks again and pauses, so the
								// preview rests at the same point.
								mp.seekTo(playControlSeekBar.getProgress());
								mp.start();
								if("playing".equals(controlPalyImageView.getTag().toString())){
									try {
										Thread.sleep(100);
										mp.seekTo(playControlSeekBar.getProgress());
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									mp.pause();
								}
							}
						});
						
						localMediaPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener() {
							@Override
							public void onSeekComplete(MediaPlayer mp) {
							}
						});
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						localPlayFailed();
					} catch (SecurityException e) {
						e.printStackTrace();
						localPlayFailed();
					} catch (IllegalStateException e) {
						e.printStackTrace();
						localPlayFailed();
					} catch (IOException e) {
						e.printStackTrace();
						localPlayFailed();
					}
					Log.i(TAG, "本地播放...");
					
				}else{
					bannerImageView.setVisibility(View.VISIBLE);
					localPlaySurfaceView.setVisibility(View.GONE);
					if(localMediaPlayer != null){
						if(localMediaPlayer.isPlaying()){
							localMediaPlayer.stop();
						}
						localMediaPlayer.reset();
					}
				}
				break;
	
			default:
				break;
			}
	}
	
	private void localPlayFailed() {
		Toast.makeText(SourceMainActivity.this, "本地播放失败", Toast.LENGTH_SHORT).show();
		// Called from the checkbox's own listener, which setChecked does not call again, so the
		// views of the unchecked state are set here.
		bannerImageView.setVisibility(View.VISIBLE);
		localPlaySurfaceView.setVisibility(View.GONE);
		localPlayCheckBox.setChecked(false);
	}

	/**
	 * Reports from the video session: 96 carries the duration and 98 the current position,
	 * compared with the local player's millisecond position. The duration sets the bar's maximum
	 * and is followed by command 93 with 0.5.
	 */
	public void setMediaPlayerInfo(int action, double val) {
		if (action == 96) {
			fileTime = (int) val;
			playControlSeekBar.setMax((int) val);
			if(jniControl != null){
				jniControl.controlVideo(video_handle, 93, 0.5);
			}
		} else if (action == 98) {
			if(localPlayCheckBox.isChecked() && localMediaPlayer != null && localMediaPlayer.isPlaying()){
				// Drift above 2000 ms resyncs the preview. Local 10000 against remote 12500
				// differs by 2500 and seeks; against 11000 the gap is only 1000 and nothing
				// happens.
				if(Math.abs(localMediaPlayer.getCurrentPosition() - (int)val) > 2000){
					localMediaPlayer.seekTo((int)val);
				}
			}
			// fileTime is the duration stored by the 96 report, 0 before it and after a
			// disconnect.
			myHandler.obtainMessage(7, (int) val,fileTime).sendToTarget();
		}
	}

	/**
	 * Stops the remote video with command 87 on a worker thread and releases the local player. It
	 * then posts message 8 and message 6; they run in that order, so the error's toast and banner
	 * come last.
	 */
	public void handlerFileStreamErrorMsg(int error) {
		if ("video".equals(link_type)) {
			System.out.println("current handle:" + video_handle);
			new Thread(new Runnable() {
				@Override
				public void run() {
					jniControl.controlVideo(video_handle, 87, 0);
				}
			}).start();
			if(localMediaPlayer != null){
				if(localMediaPlayer.isPlaying()){
					localMediaPlayer.stop();
				}
				localMediaPlayer.release();
				localMediaPlayer = null;
			}
			fileTime = 0;
		}
		refreshNormalUI();
		myHandler.obtainMessage(6, error).sendToTarget();
	}

	/**
	 * Posting lets callers on any thread reset the views.
	 */
	public void refreshNormalUI() {
		myHandler.obtainMessage(8).sendToTarget();
	}

	/**
	 * Builds a fresh pop-up each time. The stored level is applied before the listener is
	 * attached, so opening it sends no volume command. A stored 0 or a muted tag opens it at 0
	 * with the silence icon.
	 */
	private void showPopUp(View v){
		volumeLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.volume_layout,null);
		volumeSeekBar = (SeekBar) volumeLayout.findViewById(R.id.playControlVolumeSeekBar);
		volumeImage = (ImageView) volumeLayout.findViewById(R.id.playControlVolume);
		volumeImage.setOnClickListener(this);
		volumeSeekBar.setMax(7);
		volumeSeekBar.setProgress(sharedPreferences.getInt("volume", 3));
		if(sharedPreferences.getInt("volume", 3) == 0 || controlVolumeImageView.getTag().equals("silence")){
			volumeImage.setImageResource(R.drawable.silence);
			volumeSeekBar.setProgress(0);
		}
		volumeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				if(jniControl != null){
					// Maps 0..7 onto 0..1: progress 3 gives 0.3 / 0.7, about 0.43, and 7 gives 1.
					double volume = 0.1*progress/0.7000000000000001;
					jniControl.controlVideo(video_handle, 93, volume);
				}
				if(progress == 0){
					volumeImage.setImageResource(R.drawable.silence);
					controlVolumeImageView.setImageResource(R.drawable.silence);
					controlVolumeImageView.setTag("silence");
				}else{
					volumeImage.setImageResource(R.drawable.volume);
					controlVolumeImageView.setImageResource(R.drawable.volume);
					controlVolumeImageView.setTag("volume");
				}
				// Only a non-zero level is saved, so muting keeps the last real level for the
				// unmute in onClick.
				if(controlVolumeImageView.getTag().equals("volume")){
					sharedPreferences.edit().putInt("volume", progress).commit();
				}
			}
		});
		
		// 180 by 600 pixels, placed so its bottom edge sits at the top of the volume icon.
		PopupWindow popupWindow = new PopupWindow(volumeLayout, 180, 600);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1]-popupWindow.getHeight());
	}
	
	/**
	 * Copies the view's current margins, replaces the left one with x and sets the right one to 0.
	 * The new params are LinearLayout params, so the view's parent is expected to be a
	 * LinearLayout.
	 */
	public static void setLayoutX(View view, int x) {
		ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(view.getLayoutParams());
		margin.setMargins(x, margin.topMargin, 0, margin.bottomMargin);  
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(margin);
		view.setLayoutParams(layoutParams);
	}
	/**
	 * Opens the bottom password dialog with a countdown from 59. Any earlier countdown is removed
	 * before the new one is posted, so only one is queued.
	 */
	public void showPasswordDialog() {
		View view = LayoutInflater.from(SourceMainActivity.this).inflate(R.layout.password_dialog, null);
		dialog = new Dialog(this);
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
		WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
		p.width = d.getWidth()*1;    //宽度为屏幕宽度
		dialog.getWindow().setAttributes(p);     //设置生效
		dialog.getWindow().setContentView(view);
		codeText = (EditText) view.findViewById(R.id.check_code_id);
		inputError = (TextView) view.findViewById(R.id.input_error_info);
		time = (TextView) view.findViewById(R.id.time);
		time_index = 59;
		time.setText("" + time_index);
		timerHandler.removeCallbacks(handlerInvocation);
		timerHandler.postDelayed(handlerInvocation, 1000);
		codeText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String str = codeText.getText().toString();
				// Fewer than four characters hide the error. From four on, the first four are
				// compared with connectPassword ignoring case, and characters beyond four are
				// ignored. A match stops the countdown, closes the dialog and sends
				// screen.connecting.
				if (str.length() < 4) {
					inputError.setVisibility(View.GONE);
				} else {
					str = str.substring(0, 4);
					if (str.equalsIgnoreCase(connectPassword)) {
						inputError.setVisibility(View.GONE);
						time_index=-1;
						dialog.dismiss();
						timerHandler.removeCallbacks(handlerInvocation);
						Intent i = new Intent("broadcast.msg.screen.connecting");
						sendBroadcast(i);
					} else {
						inputError.setVisibility(View.VISIBLE);
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				Log.d("TAG", "beforeTextChanged--------------->");
			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.d("TAG", "afterTextChanged--------------->");

			}
		});
	}
	/**
	 * Seconds left on the password dialog; set to -1 when a match or a back press closes it.
	 */
	int time_index = 59;

	/**
	 * Each tick decrements and shows the count, then reposts itself a second later; at 0 it closes
	 * the dialog instead. Starting at 59, the first tick shows 58 and the dialog closes about 59
	 * seconds after it opened.
	 */
	private class HandlerInvocation implements Runnable {
		@Override
		public void run() {
			time.setText("" + --time_index);
			if (time_index == 0) {
				timerHandler.removeCallbacks(handlerInvocation);
				dialog.dismiss();
			} else {
				timerHandler.postDelayed(handlerInvocation, 1000);
			}

		}
	}
}
