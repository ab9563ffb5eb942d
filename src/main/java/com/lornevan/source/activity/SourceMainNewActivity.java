/*
 * Runs the sender's main screen for screen casting: it collects receivers announced by broadcasts
 * into a static device list, shows them in a bottom sheet, and starts, restarts or tears down a
 * capture engine for the one picked. EventReceiver, registered in onCreate, turns broadcasts into
 * messages for two main-looper handlers, uiHandler and actionHandler, which switch between scan,
 * connecting and error layouts and refresh the sheet. startConnection derives an encoder size from
 * the display and the receiver's size, saves it in the "td_preferences" store, rebuilds castEngine
 * and starts capture on a worker thread, with a PingThread watching the address. onCreate must run
 * before the rest, since it binds every view and builds the sheet they use; the last members serve
 * fragment screens that use this activity as their host.
 */
package com.lornevan.source.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import screencast.common.engine.util.factory.DeviceInfo;
import app.projection.capture.RecorderListener;
import app.projection.capture.ScreenEncoder;
import app.projection.capture.VirtualDisplayHandler;
import app.projection.client.ProjectionManager;
import app.state.AppState;
import ui.listeners.ActionClickListener;
import ui.listeners.CaptureClickListener;
import ui.listeners.DeviceScanThread;
import ui.listeners.DialogAccountClickListener;
import ui.listeners.DisconnectClickListener;
import ui.listeners.OpenMultiDeviceClickListener;
import ui.listeners.QrCodeClickListener;
import ui.listeners.ResetViewClickListener;
import ui.listeners.TabOneClickListener;
import ui.listeners.TabTwoClickListener;
import ui.listeners.UsbSettingsClickListener;
import app.netutil.IpAddressFilter;
import app.netutil.PingThread;
import app.netutil.WifiUtil;
import app.projector.usbshare.CameraPermissionClickListener;
import app.projector.usbshare.DeviceListDialog;
import app.projector.usbshare.DismissClickListener;
import app.projector.usbshare.ShareHintClickListener;

import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;
import com.lornevan.showscreen.activity.DialogForToast;
import com.lornevan.source.adapter.DeviceListNewAdapter;
import com.lornevan.source.service.BackService;
import com.lornevan.source.utils.ApkUpdateReceiver;
import com.lornevan.source.utils.Constants;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SourceMainNewActivity extends Activity {
    private static final String TAG = "SourceMainNewActivity";

    /**
     * Name of the receiver picked most recently; being static, it outlives this activity instance.
     */
    public static String deviceName;
    public ImageView qrcodeImage;
    public TextView createQrcodeText;
    public static Bitmap previewBitmap ;
    public DeviceListDialog actionSheet;
    public EventReceiver receiver;
    /**
     * Static list of discovered receivers, handed to the sheet through setDevices, to fragments
     * through getBoxList and to the popup adapter; each entry is a map keyed by "address", "port",
     * "name", "width", "height", "password", "system_type", "selected", "type", "rssi", "icon"
     * and, once added, "ttl".
     */
    public static List<Map<String, Object>> deviceList = new ArrayList<Map<String, Object>>();
    /**
     * Current capture engine from DeviceInfo.createEngine; onCreate creates one, startConnection
     * replaces it, and app.deviceBridge is set to the same object each time.
     */
    public RecorderListener castEngine;
    public SharedPreferences preferences;

    public TextView disconnectText;
    /**
     * Ping thread for the current address, reporting to uiHandler; replaced on each connection and
     * interrupted when a capture error arrives.
     */
    public PingThread pingThread;
    public TextView loadingText;
    public MainApplication app;
    public TextView wifiConnectButton;
    public TextView usbConnectButton;
    public TextView qrcodeButton;
    public TextView wifiUnderline;
    public TextView usbUnderline;
    public TextView qrcodeUnderline;
    public LinearLayout wifiDescribeLayout;
    public LinearLayout usbDescribeLayout;
    public LinearLayout qrcodeDescribeLayout;
    public LinearLayout setUsbButtonLayout;
    public TextView setUsbText;
    public LinearLayout accountLayout;
    public ImageView accountPic;
    public ImageView arrowDown;
    public Drawable notLoggedInIcon;
    public Drawable loggedInIcon;
    public Drawable boughtIcon;

    public TextView connectedText;

    /**
     * Main-looper handler fed by EventReceiver and handed to PingThread: case 0 forwards to
     * actionHandler, 6 tears the session down after a capture error, 12 restarts capture, 13 shows
     * the connecting layout, and 15 refreshes the account badge.
     */
    @SuppressLint("HandlerLeak")
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // the device list changed: redraw the sheet, or show its placeholder when empty
                case 0: {
                    actionHandler.sendEmptyMessage(deviceList.size() > 0 ? 0 : 1);
                    break;
                }
                // screen changed while the cast is paused
                case 12: {
                    String add = currentAddress;
                    // The receiver queues case 12 only while castEngine reports it is running, so
                    // this never touches an idle engine.
                    refreshCast();
                    break;
                }
                // virtual display error
                case 6: {
                    // quit(1) runs on its own thread, so the engine shutdown does not hold the
                    // main looper while the views below switch to the error layout at once.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            castEngine.quit(1);
                        }
                    }).start();
                    if (pingThread != null) {
                        pingThread.interrupt();
                    }
                    // Clears the selection mark on every discovered receiver, so none stays marked
                    // after the failed session.
                    for (Map<String, Object> client : deviceList) {
                        client.put("selected", 0);
                    }
                    castButtonLayout.setVisibility(View.VISIBLE);
                    firstButtonLayout.setVisibility(View.GONE);
                    secondButtonLayout.setVisibility(View.GONE);
                    scanView.setVisibility(View.GONE);
                    connectErrorView.setVisibility(View.VISIBLE);
                    connecting = false;
                    break;
                }
                case 13: {
                    // updateConnectingState(true) dismisses the sheet and shows
                    // secondButtonLayout, then updateConnectUi(false) hides it again and shows
                    // firstButtonLayout with the formatted name; the net result is the first
                    // layout, and swapping the two calls would leave the second one visible.
                    updateConnectingState(true);
                    updateConnectUi(false);
                    break;
                }
                case 15: {
                    updateVipStatus();
                    break;
                }
            }
        }
    };

    /**
     * Chooses the account icon and purchase banner from MainApplication.retryCount: -1 hides the
     * banner and shows the not-logged-in icon; 0, 1 and 2 show the banner with the not-logged-in,
     * logged-in or bought icon, and 2 switches the text to the renew string. Any other value
     * leaves the views as they were. It changes views, so it must run on the main thread after
     * onCreate has bound accountPic and setUsbButtonLayout.
     */
    public void updateVipStatus() {
        int retryCount = ((MainApplication) getApplication()).retryCount;
        if (retryCount != -1) {
            switch (retryCount) {
                case 0:
                    accountPic.setImageDrawable(notLoggedInIcon);
                    setUsbButtonLayout.setBackgroundColor(Color.parseColor("#F9E3AF"));
                    setUsbButtonLayout.setVisibility(View.VISIBLE);
                    setUsbText.setTextColor(Color.parseColor("#42280E"));
                    setUsbText.setText(R.string.text_bay_vip);
                    break;
                case 1:
                    accountPic.setImageDrawable(loggedInIcon);
                    setUsbButtonLayout.setBackgroundColor(Color.parseColor("#F9E3AF"));
                    setUsbButtonLayout.setVisibility(View.VISIBLE);
                    setUsbText.setTextColor(Color.parseColor("#42280E"));
                    setUsbText.setText(R.string.text_bay_vip);
                    break;
                case 2:
                    accountPic.setImageDrawable(boughtIcon);
                    setUsbButtonLayout.setBackgroundColor(Color.parseColor("#F9E3AF"));
                    setUsbButtonLayout.setVisibility(View.VISIBLE);
                    setUsbText.setTextColor(Color.parseColor("#42280E"));
                    setUsbText.setText(R.string.text_renew_vip);
                    break;
                default:
            }
        } else {
            accountPic.setImageDrawable(notLoggedInIcon);
            setUsbButtonLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Address given to the latest startConnection; empty until the first connection attempt.
     */
    public String currentAddress = "";
    public View tcdsLayout;
    public View scanView;
    public LinearLayout castButtonLayout;
    public LinearLayout oneButtonLayout;
    public LinearLayout multiButtonLayout;
    public RelativeLayout firstButtonLayout;
    public RelativeLayout secondButtonLayout;
    public TextView errorButton;
    public View connectErrorView;
    /**
     * True while a session is being set up or running; updateConnectingState sets it, and the
     * error and permission-refusal paths clear it.
     */
    public boolean connecting = false;

    /**
     * Second main-looper handler for the sheet and for bringing the app forward: 0 pushes
     * deviceList into the sheet, 1 empties it, 2 schedules 3 one second later, and 3 raises the
     * task and reopens the sheet.
     */
    public Handler actionHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    actionSheet.setDevices(deviceList);
                    actionSheet.refreshDeviceList();
                    break;
                }
                case 1: {
                    // Clears the sheet's own device list, not deviceList, and turns scrolling off
                    // for the empty state.
                    actionSheet.devices.clear();
                    actionSheet.setScrollMode(false);
                    break;
                }
                case 2: {
                    // The one-second wait is posted through uiHandler but ends as message 3 on
                    // actionHandler; both run on the main looper.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            actionHandler.sendEmptyMessage(3);
                        }
                    }, 1000);
                    break;
                }
                case 3: {
                    // AppState.connected works as a one-shot latch here: it is cleared after use,
                    // so repeated bring-to-front broadcasts only act while it is set.
                    if (AppState.connected) {
                        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        mActivityManager.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
                        AppState.connected = false;
                        Toast toast = Toast.makeText(SourceMainNewActivity.this, "正在发现USB设备，需要一段时间，请稍候", Toast.LENGTH_LONG);
                        toast.show();
                        showDeviceSheet();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Sizes the encoder from the real display and the receiver's reported width and height, saves
     * that size, rebuilds castEngine for the preferred encoder type, configures it, and starts
     * capture to address on a worker thread; it ends by replacing pingThread. sourceWidth and
     * sourceHeight must parse as integers, or Integer.parseInt throws before any state changes.
     * reconnect matters only for encoder type 0.
     */
    public final void startConnection(final String address, final boolean reconnect, final String sourceWidth, final String sourceHeight) {
        preferences = getSharedPreferences("td_preferences", MODE_PRIVATE);
        Point defaultDisplay = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(defaultDisplay);
        int encoderWidth = defaultDisplay.x;
        int encoderHeight = defaultDisplay.y;
        // Drops to a 720-line encode when the receiver is shorter than 1080 or narrower than the
        // display scaled to 1080 in either orientation. Example: a 1080x2400 phone and a 1920x1080
        // receiver give 1920 < 2400*1080/1080 = 2400, so the portrait branch sets height
        // 2400*720/1080 = 1600, already a multiple of 16, and the size becomes 720x1600.
        if (Integer.parseInt(sourceHeight) < 1080 || Integer.parseInt(sourceWidth) < defaultDisplay.x * 1080 / defaultDisplay.y || Integer.parseInt(sourceWidth) < defaultDisplay.y * 1080 / defaultDisplay.x) {
            if (defaultDisplay.x > defaultDisplay.y) {
                encoderWidth = defaultDisplay.x * 720 / defaultDisplay.y;
                if (encoderWidth % 16 != 0) {
                    // Rounds up to the next multiple of 16, for example 1560 becomes (97+1)*16 =
                    // 1568; values already divisible by 16 stay as they are.
                    encoderWidth = (encoderWidth / 16 + 1) * 16;
                }
                encoderHeight = 720;
            } else {
                encoderHeight = defaultDisplay.y * 720 / defaultDisplay.x;
                if (encoderHeight % 16 != 0) {
                    encoderHeight = (encoderHeight / 16 + 1) * 16;
                }
                encoderWidth = 720;
            }
            defaultDisplay.set(encoderWidth, encoderHeight);
        }
        // Second pass caps the short side at 1080: a landscape 2560x1600 display becomes
        // 2560*1080/1600 = 1728 wide and 1088 high. After the 720 step above the short side is
        // 720, so this pass only changes sizes that skipped that step.
        int mulWidth = 1080;
        if (defaultDisplay.x > defaultDisplay.y) {
            if (defaultDisplay.y > mulWidth) {
                encoderWidth = defaultDisplay.x * mulWidth / defaultDisplay.y;
                if (encoderWidth % 16 != 0) {
                    encoderWidth = (encoderWidth / 16 + 1) * 16;
                }
                // 1080 + 8 = 1088 = 68*16, so this side is a multiple of 16 as well.
                encoderHeight = mulWidth + 8;
                defaultDisplay.set(encoderWidth, encoderHeight);
            }
        } else {
            if (defaultDisplay.x > mulWidth) {
                encoderHeight = defaultDisplay.y * mulWidth / defaultDisplay.x;
                if (encoderHeight % 16 != 0) {
                    encoderHeight = (encoderHeight / 16 + 1) * 16;
                }
                encoderWidth = mulWidth + 8;
                defaultDisplay.set(encoderWidth, encoderHeight);
            }
        }
        // commit() writes synchronously, so the reads of "encoder_w" and "encoder_h" further down
        // return these values rather than their defaults.
        preferences.edit().putInt("encoder_w", defaultDisplay.x).commit();
        preferences.edit().putInt("encoder_h", defaultDisplay.y).commit();
        currentAddress = address;
        int signal = WifiUtil.defaultSignal;
        Log.i(TAG, "encoder: " + preferences.getInt("encoder", 0) + ", decoder: " + preferences.getInt("decoder", 0) + ", render: " + preferences.getInt("render", 0));
        // A new engine is built on every call from the "encoder", "decoder" and "render"
        // preferences and published as app.deviceBridge.
        castEngine = DeviceInfo.createEngine(this, preferences.getInt("encoder", 0), preferences.getInt("decoder", 0), preferences.getInt("render", 0));
        app.deviceBridge = castEngine;
        if (preferences.getInt("encoder", 0) == 0) {
            // 4194304 stays when the side checked below is under 480, and each higher band raises
            // it. In the 720x1600 example the width 720 is the short side and falls in the 720
            // band, giving 8533760; the 1728x1088 example falls in the 1080 band, giving 11467307.
            int bitrate = 4194304;
            int encWidth = preferences.getInt("encoder_w", 1920);
            int encHeight = preferences.getInt("encoder_h", 1080);
            // Bands are picked by the shorter side: the height when landscape, the width
            // otherwise.
            if (encWidth > encHeight) {
                if (encHeight >= 1080) {
                    bitrate = 11467307;
                } else if (encHeight < 1080 && encHeight >= 720) {
                    bitrate = 8533760;
                } else if (encHeight < 720 && encHeight >= 640) {
                    bitrate = 5066987;
                } else if (encHeight < 640 && encHeight >= 480) {
                    bitrate = 2933547;
                }
            } else {
                if (encWidth >= 1080) {
                    bitrate = 11467307;
                } else if (encWidth < 1080 && encWidth >= 720) {
                    bitrate = 8533760;
                } else if (encWidth < 720 && encWidth >= 640) {
                    bitrate = 5066987;
                } else if (encWidth < 640 && encWidth >= 480) {
                    bitrate = 2933547;
                }
            }
            encoderWidth = encWidth;
            encoderHeight = encHeight;
            // Frame rate and key-frame interval come from the "zl" and "zjg" preferences,
            // defaulting to 60 and 5.
            int frameRate = preferences.getInt("zl", 60);
            int iFrameInterval = preferences.getInt("zjg", 5);
            ScreenEncoder tmpEncoder = (ScreenEncoder) castEngine;
            preferences.getBoolean("encoderLog", false);
            tmpEncoder.bitrate = bitrate;
            tmpEncoder.frameRate = frameRate;
            tmpEncoder.iFrameInterval = iFrameInterval;
            tmpEncoder.encodeWidth = encoderWidth;
            tmpEncoder.encodeHeight = encoderHeight;
            // Capture starts off the main thread: with reconnect the engine first goes through
            // reconnectStopScreenCapture, otherwise through quit(1), and only then does
            // startScreenCapture run for address.
            new Thread(new Runnable() {
                public void run() {
                    if (reconnect) {
                        castEngine.reconnectStopScreenCapture();
                    } else {
                        castEngine.quit(1);
                    }
                    castEngine.startScreenCapture(address);
                }
            }).start();
        } else if (preferences.getInt("encoder", 0) == 1) {
            // Type 1 engines take a quality level ("sfcquality", default 2) and the saved size,
            // with 1280x720 as the fallback; reconnect is ignored and quit(1) always comes first.
            // For any other "encoder" value neither branch runs and no capture starts, though the
            // ping thread is still replaced.
            int quality = preferences.getInt("sfcquality", 2);
            int encWidth = preferences.getInt("encoder_w", 720 * 16 / 9);
            int encHeight = preferences.getInt("encoder_h", 720);
            VirtualDisplayHandler encoder = (VirtualDisplayHandler) castEngine;
            encoder.configure(encWidth, encHeight, quality);
            new Thread(new Runnable() {
                public void run() {
                    castEngine.quit(1);
                    castEngine.startScreenCapture(address);
                }
            }).start();
        }
        // The previous PingThread is interrupted and a new one is started for address, reporting
        // to uiHandler.
        if (pingThread != null) {
            pingThread.interrupt();
        }
        pingThread = new PingThread(address, uiHandler);
        pingThread.start();
    }

    /**
     * Dismisses the device sheet, stores the flag, then shows secondButtonLayout when true, or the
     * error view with the scan view hidden when false; the false branch leaves the three button
     * layouts as they are.
     */
    public void updateConnectingState(boolean connecting) {
        if (actionSheet != null) {
            actionSheet.dialog.dismiss();
        }

        this.connecting = connecting;
        if (this.connecting) {
            castButtonLayout.setVisibility(View.GONE);
            firstButtonLayout.setVisibility(View.GONE);
            secondButtonLayout.setVisibility(View.VISIBLE);
            connectErrorView.setVisibility(View.GONE);
        } else {
            scanView.setVisibility(View.GONE);
            connectErrorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up loadingText and connectedText again on each call, then shows either
     * secondButtonLayout with the fixed qt_text_7 string (true) or firstButtonLayout with
     * qt_text_16 formatted with the sheet's selectedName (false). actionSheet must exist, so this
     * has to run after onCreate.
     */
    public void updateConnectUi(boolean connecting) {
        loadingText = (TextView) findViewById(R.id.loading_text);
        connectedText = (TextView) findViewById(R.id.connected_text);
        String name = actionSheet.selectedName;
        if (connecting) {
            castButtonLayout.setVisibility(View.GONE);
            firstButtonLayout.setVisibility(View.GONE);
            secondButtonLayout.setVisibility(View.VISIBLE);
            connectedText.setText(getString(R.string.qt_text_7));
        } else {
            castButtonLayout.setVisibility(View.GONE);
            firstButtonLayout.setVisibility(View.VISIBLE);
            secondButtonLayout.setVisibility(View.GONE);
            String text = String.format(getResources().getString(R.string.qt_text_16), name);
            loadingText.setText(text);
        }
    }

    /**
     * Loads deviceList into the sheet when it has entries, redraws and shows the dialog, and
     * starts a DeviceScanThread when none has been stored yet; later calls reuse the stored thread
     * because scanThread is then non-null.
     */
    public void showDeviceSheet() {
        if (deviceList.size() > 0) {
            actionSheet.setDevices(deviceList);
        }
        actionSheet.refreshDeviceList();
        actionSheet.dialog.show();

        if (this.scanThread == null) {
            this.scanThread = new DeviceScanThread(this);
            this.scanThread.setDaemon(true);
            this.scanThread.start();
        }
    }

    public Thread scanThread = null;
    public String[] permissionList = null;

    /**
     * Set to false in onDestroy; public, so other holders of this activity can read it.
     */
    public boolean alive = true;

    /**
     * Routes results by request code: 100 is ignored, 200 only reveals the account arrow, and
     * every other code goes to castEngine.doActivityResult unless ProjectionManager reports state
     * -1. A result of -1 or -2 shows a toast and goes back to the scan view; any other value moves
     * to the connecting layout.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i(TAG, "requestCode " + requestCode + ", onActivityResult:" + 0);
        if (requestCode != 100) {
            if (requestCode == 200) {
                arrowDown.setVisibility(View.VISIBLE);
            } else {
                // A ProjectionManager state of -1 ends handling with a log line and leaves the
                // views unchanged.
                if (ProjectionManager.getInstance(SourceMainNewActivity.this).state == -1) {
                    Log.i(TAG, "###Connection broken.");
                    return;
                }
                // The engine gets the application context together with the raw request and result
                // data.
                int result = castEngine.doActivityResult(getApplicationContext(), requestCode, resultCode, data);
                if (result == -1) {
                    Toast toast = Toast.makeText(SourceMainNewActivity.this, getResources().getString(R.string.no_aur), Toast.LENGTH_SHORT);
                    toast.show();
                    int signal = WifiUtil.defaultSignal;
                    connectErrorView.setVisibility(View.GONE);
                    scanView.setVisibility(View.VISIBLE);
                    connecting = false;
                } else if (result == -2) {
                    Toast toast = Toast.makeText(SourceMainNewActivity.this, getResources().getString(R.string.refuse_aur), Toast.LENGTH_SHORT);
                    toast.show();
                    int signal = WifiUtil.defaultSignal;
                    connectErrorView.setVisibility(View.GONE);
                    scanView.setVisibility(View.VISIBLE);
                    connecting = false;
                    for (Map<String, Object> client : deviceList) {
                        client.put("selected", 0);
                    }
                } else {
                    updateConnectingState(true);
                    updateConnectUi(true);
                }
            }
        }
    }

    /**
     * Prepares everything the handlers and receiver later use: the first encoder size in
     * preferences, the rotation code in AppState, an initial castEngine, the broadcast receiver,
     * the hand-built device sheet, and all view references and click listeners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");
        setContentView(R.layout.source_main_new_layout);
        app = (MainApplication) getApplication();

        Point defaultDisplay = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(defaultDisplay);

        int encoderWidth = defaultDisplay.x;
        int encoderHeight = defaultDisplay.y;
        int mulWidth = 1080;

        // Same 1080 cap as the second pass of startConnection, without the receiver-based 720
        // step; startConnection recomputes and overwrites these values.
        if (defaultDisplay.x > defaultDisplay.y) {
            if (defaultDisplay.y > mulWidth) {
                encoderWidth = defaultDisplay.x * 1080 / defaultDisplay.y;
                if (encoderWidth % 16 != 0) {
                    encoderWidth = (encoderWidth / 16 + 1) * 16;
                }
                encoderHeight = mulWidth + 8;
                defaultDisplay.set(encoderWidth, encoderHeight);
            }
        } else {
            if (defaultDisplay.x > mulWidth) {
                encoderHeight = defaultDisplay.y * 1080 / defaultDisplay.x;
                if (encoderHeight % 16 != 0) {
                    encoderHeight = (encoderHeight / 16 + 1) * 16;
                }
                encoderWidth = mulWidth + 8;
                defaultDisplay.set(encoderWidth, encoderHeight);
            }
        }
        preferences = getSharedPreferences("td_preferences", MODE_PRIVATE);
        preferences.edit().putInt("encoder_w", defaultDisplay.x).commit();
        preferences.edit().putInt("encoder_h", defaultDisplay.y).commit();

        DatagramSocket socket = BackService.socket;
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int orientation = windowManager.getDefaultDisplay().getRotation();

        // Maps Surface rotations 0, 90, 180 and 270 to 1 through 4 for AppState.screenOrientation;
        // an unexpected value is logged and treated as 1.
        switch (orientation) {
            case Surface.ROTATION_0:
                orientation = 1;
                break;
            case Surface.ROTATION_90:
                orientation = 2;
                break;
            case Surface.ROTATION_180:
                orientation = 3;
                break;
            case Surface.ROTATION_270:
                orientation = 4;
                break;
            default:
                Log.e("BackService", "get screen orientation faild.So set default portrait");
                orientation = 1;
        }
        AppState.screenOrientation = orientation;

        // Creating an engine here gives onActivityResult and the SCREEN_OFF branch a non-null
        // castEngine before any connection; startConnection later replaces it.
        castEngine = DeviceInfo.createEngine(this, preferences.getInt("encoder", 0), preferences.getInt("decoder", 0), preferences.getInt("render", 0));
        app.deviceBridge = castEngine;
        receiver = new EventReceiver();
        IntentFilter ift = new IntentFilter("broadcast.msg.scan.devices");
        ift.addAction("broadcast.msg.tcds.notice.connect");
        ift.addAction("broadcast.msg.tcds.notice.update.ui.connect");
        ift.addAction("broadcast.msg.tcds.pc.notice.connect");
        ift.addAction("broadcast.msg.delete.outtime.devices");
        ift.addAction("broadcast.bring.app.to.front");
        ift.addAction("broadcast.msg.tcds.screen.change");
        ift.addAction("broadcast.remove.usb.devices");
        ift.addAction("virtualdisplay_brocast_msg_exception");
        ift.addAction("audio_permission_exception");
        ift.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        ift.addAction("android.intent.action.SCREEN_OFF");
        ift.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        ift.addAction("msg.wfd.connect");
        ift.addAction("BROADCAST_UPDATE_ACCOUNT_COMPONENT");
        // From API 33 the receiver is registered as not exported; older versions instead require
        // senders to hold Constants.RECEIVER_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, ift, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, ift, Constants.RECEIVER_PERMISSION, null);
        }

        // Clears the latch that actionHandler case 3 checks before bringing the task forward.
        AppState.connected = false;

        //actionsheet
        actionSheet = new DeviceListDialog(this);
        // The sheet's panels, buttons and Dialog are assigned to actionSheet one field at a time;
        // actionSheet.dialog must be set here before showDeviceSheet or updateConnectingState uses
        // it.
        View sheetView = LayoutInflater.from(actionSheet.context).inflate(R.layout.view_actionsheet, null);
        sheetView.setMinimumWidth(actionSheet.display.getWidth());
        actionSheet.scrollView = (ScrollView) sheetView.findViewById(R.id.sLayout_content);
        actionSheet.listContainer = (LinearLayout) sheetView.findViewById(R.id.lLayout_content);
        actionSheet.progressPanel = (LinearLayout) sheetView.findViewById(R.id.load_linearlayout_id);
        actionSheet.emptyPanel = (LinearLayout) sheetView.findViewById(R.id.guild_layout);
        actionSheet.headerPanel = (LinearLayout) sheetView.findViewById(R.id.scan_layout_id);
        actionSheet.closeButton = (ImageButton) sheetView.findViewById(R.id.goto_usb_settings);
        Locale locale = Locale.getDefault();
        // The scan description stays visible only for the country codes CN and TW.
        if (!(locale.getCountry().equals("CN") || locale.getCountry().equals("TW"))) {
            TextView scanDescribe = (TextView) sheetView.findViewById(R.id.describe_scan);
            scanDescribe.setVisibility(View.GONE);
        }
        actionSheet.closeButton.setOnClickListener(new ShareHintClickListener(actionSheet));
        actionSheet.headerPanel.setOnClickListener(new CameraPermissionClickListener(actionSheet));
        TextView titleText = (TextView) sheetView.findViewById(R.id.txt_title);
        actionSheet.cancelText = (TextView) sheetView.findViewById(R.id.txt_cancel);
        actionSheet.cancelText.setOnClickListener(new DismissClickListener(actionSheet));
        actionSheet.dialog = new Dialog(actionSheet.context, R.style.ActionSheetDialogStyle);
        actionSheet.dialog.setContentView(sheetView);
        // show the sheet at the bottom left of the screen
        Window dialogWindow = actionSheet.dialog.getWindow();
        // Anchors the sheet to the bottom-left corner with zero offsets.
        dialogWindow.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.x = 0;
        params.y = 0;
        dialogWindow.setAttributes(params);

        TextView textView = (TextView) findViewById(R.id.version);
        // Label shown when the package lookup throws and pi stays null.
        String version = "5.0.0";
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pi != null) {
            version = pi.versionName;
        }
        textView.setText(version);

        wifiConnectButton = findViewById(R.id.btn_wifi_connect);
        wifiUnderline = findViewById(R.id.underscore_wifi);
        wifiDescribeLayout = findViewById(R.id.wifi_describe);

        usbConnectButton = findViewById(R.id.btn_usb_connect);
        qrcodeButton = findViewById(R.id.btn_QRCord);
        usbUnderline = findViewById(R.id.underscore_usb);
        qrcodeUnderline = findViewById(R.id.underscore_qrcord);

        usbDescribeLayout = findViewById(R.id.usb_describe);
        qrcodeDescribeLayout = findViewById(R.id.qrcord_describe);

        setUsbButtonLayout = findViewById(R.id.btn_set_usb);
        setUsbText = findViewById(R.id.set_text);

        createQrcodeText = findViewById(R.id.text_create_qrcord);
        qrcodeImage = findViewById(R.id.img_qrcord);

        TextView usbSubTital = findViewById(R.id.usb_sub_tital_2);

        usbSubTital.setText(Html.fromHtml(getResources().getString(R.string.usb_sub_tital_2)));

        accountLayout = findViewById(R.id.account);
        accountPic = findViewById(R.id.account_pic);
        arrowDown = findViewById(R.id.array_down);
        notLoggedInIcon = getResources().getDrawable(R.drawable.svg_not_logged_in, null) ;
        loggedInIcon = getResources().getDrawable(R.drawable.svg_logged_in, null) ;
        boughtIcon = getResources().getDrawable(R.drawable.svg_bought, null) ;

        accountLayout.setOnClickListener(new DialogAccountClickListener(this));

        ImageView scanImage = findViewById(R.id.img_scan);
        scanImage.setOnClickListener(new CaptureClickListener(this));

        setUsbButtonLayout.setVisibility(View.GONE);

        Locale lc = Locale.getDefault();
        StringBuffer sb = new StringBuffer();
        sb.append(lc.getLanguage());
        sb.append("-");
        sb.append(lc.getCountry());
        String language = sb.toString();
        // Languages other than Chinese get the English step-two images for the Wi-Fi and USB
        // guides.
        if (!(language.startsWith("zh_") || language.startsWith("zh-"))) {
            ImageView wifiStep1 = findViewById(R.id.img_wifi_step2);
            wifiStep1.setImageResource(R.drawable.svg_wifi_step02_en);
            ImageView usbStep1 = findViewById(R.id.img_usb_step2);
            usbStep1.setImageResource(R.drawable.svg_usb_step02_en);
        }
        wifiConnectButton.setOnClickListener(new TabOneClickListener(this));
        usbConnectButton.setOnClickListener(new TabTwoClickListener(this));
        qrcodeButton.setOnClickListener(new QrCodeClickListener(this));
        setUsbButtonLayout.setOnClickListener(new UsbSettingsClickListener(this));
        // Runs after accountPic and setUsbButtonLayout are bound, which updateVipStatus needs.
        updateVipStatus();

        tcdsLayout = findViewById(R.id.tcds_linearLayout_id);
        tcdsLayout.setVisibility(View.VISIBLE);

        scanView = findViewById(R.id.tcds_scan_include_id);

        castButtonLayout = findViewById(R.id.cast_btn_layout);
        oneButtonLayout = findViewById(R.id.button_one_layout);
        multiButtonLayout = findViewById(R.id.button_multi_layout);

        firstButtonLayout = findViewById(R.id.button_layout_1);
        secondButtonLayout = findViewById(R.id.button_layout_2);
        connectErrorView = findViewById(R.id.tcds_connect_error_include_id);

        oneButtonLayout.setOnClickListener(new ActionClickListener(this));
        multiButtonLayout.setOnClickListener(new OpenMultiDeviceClickListener(this));

        disconnectText = findViewById(R.id.disconnect);
        disconnectText.setOnClickListener(new DisconnectClickListener(this));

        errorButton = findViewById(R.id.button_layout_error);
        errorButton.setOnClickListener(new ResetViewClickListener(this));
    }

    /**
     * Starts MainApplication's worker when international mode has a stored failure-order string,
     * then consumes a one-shot "ACTION" extra from the current intent: a version-match result may
     * open DialogForToast, a VIP update refreshes the badge, and a connect notice starts or
     * abandons a connection.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, this + ": onResume()");

        //拉起后台补单
        MainApplication mainApp = (MainApplication) getApplication();
        if (mainApp.international) {
            boolean isOrderIdNull = false;
            synchronized (mainApp.failureOrderLock) {
                String deviceOrderId = mainApp.preferences.getString("KEY_FAILURE_ORDERS", "");
                // Read under failureOrderLock; despite its name, isOrderIdNull is true when the
                // stored value is non-empty and longer than two characters.
                isOrderIdNull = (!deviceOrderId.equals("")) && (deviceOrderId.length() > 2);
            }
            if (isOrderIdNull)  mainApp.ensureWorkerThread();
        }

        String action = null;
        final Intent intent = getIntent();
        action = intent.getStringExtra("ACTION");
        if (!TextUtils.isEmpty(action)) {
            // Blanking the extra after reading it stops the same action from running again on the
            // next resume; setIntent in onNewIntent makes a new intent's action visible here.
            intent.putExtra("ACTION", "");
            Log.i(TAG, "action: " + action);
            if (action.equals("ACTION_VERSION_MATCH")) {
                int result = intent.getIntExtra("result", 0);
                String msg = null;
                // result 0 shows nothing, -1 picks version_high and 1 picks version_low; other
                // values also show nothing.
                switch (result) {
                    case 0:
                        break;
                    case -1:
                        msg = getString(R.string.version_high);
                        break;
                    case 1:
                        msg = getString(R.string.version_low);
                        break;
                    default:
                }
                if (msg != null) {
                    Intent dialog = new Intent(getApplicationContext(), DialogForToast.class);
                    dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    dialog.putExtra("KEY_CONTENT", msg);
                    startActivity(dialog);
                }
            } else if (action.equals("ACTION_UPDATE_VIP_STATUS")) {
                boolean result =
                        intent.getBooleanExtra("result", false);
                if (result) {
                    updateVipStatus();
                }
            } else if (action.equals("ACTION_NOTICE_CONNECT")) {
                boolean result = intent.getBooleanExtra("result", false);
                if (result) {
                    String address = intent.getStringExtra("address");
                    String name = intent.getStringExtra("name");
                    String width = intent.getStringExtra("width");
                    String height = intent.getStringExtra("height");
                    actionSheet.selectedName = name;
                    deviceName = name;
                    startConnection(address, false, width, height);
                } else {
                    updateConnectingState(false);
                    updateConnectUi(true);
                }
            }
        }
    }

    /**
     * Called from uiHandler case 12; it only asks the engine for a reconnect stop and starts
     * nothing itself.
     */
    public void refreshCast() {
        castEngine.reconnectStopScreenCapture();
    }

    /**
     * Only forwards to the framework; all setup is in the one-argument onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    /**
     * Marks the activity dead, unregisters the receiver, releases a held wake lock and drops the
     * account drawables; the static deviceList and deviceName are left in place, so a new instance
     * starts with the old list.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
        alive = false;

        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        notLoggedInIcon = null;
        loggedInIcon = null;
        boughtIcon = null;
        accountPic.setImageDrawable(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the home screen and consumes the key, so this activity is not finished and
        // its receiver stays registered.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent()");
        // Replacing the stored intent lets onResume, which follows, read the new ACTION extra.
        setIntent(intent);
    }

    /**
     * Created lazily by the SCREEN_OFF branch of EventReceiver and released in onDestroy.
     */
    public PowerManager powerManager;
    public PowerManager.WakeLock wakeLock;

    /**
     * Registered without a Handler, so onReceive runs on the main thread and changes deviceList
     * and views directly; several branches instead set msg, which is sent to uiHandler at the end.
     */
    public class EventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message msg = null;
            String action = intent.getAction();
            if (AppState.debug)
                Log.i(TAG, "onReceive(): " + action);
            if (action.equals("broadcast.msg.scan.devices")) {     //局域网扫描
                String address = intent.getStringExtra("address");
                String port = intent.getStringExtra("port");
                String name = intent.getStringExtra("name");
                String width = intent.getStringExtra("width");
                String height = intent.getStringExtra("height");
                String type = intent.getStringExtra("system_type");
                String address_new = intent.getStringExtra("password");
                int currentType = intent.getIntExtra("type", 0);
                // Each announcement becomes a map of the string extras plus "selected" set to 0,
                // the int "type", "rssi" from WifiUtil and an icon resource.
                Map<String, Object> newClient = new HashMap<>();
                newClient.put("address", address);
                newClient.put("port", port);
                newClient.put("name", name);
                newClient.put("width", width);
                newClient.put("height", height);
                newClient.put("password", address_new);
                newClient.put("system_type", type);
                newClient.put("selected", 0);
                newClient.put("type", currentType);
                int signal_icon = WifiUtil.getSignalIcon(SourceMainNewActivity.this);
                newClient.put("rssi", signal_icon);
                // One fixed address gets signal_type_2, a "WD" system type gets signal_type_3, and
                // everything else gets signal_type_1.
                int iconRes =
                        "192.168.43.1".equals(address)
                                ? R.drawable.signal_type_2
                                : "WD".equals(type) ? R.drawable.signal_type_3 : R.drawable.signal_type_1;
                newClient.put("icon", iconRes);

                // Entries are matched by address, so a repeated announcement updates the existing
                // map instead of adding a second one.
                boolean isNew = true;
                for (Map<String, Object> client : deviceList) {
                    if (client.get("address").equals(address)) {
                        isNew = false;
                        break;
                    }
                }

                // A new address is added only when its port is "20057"; a new address on any other
                // port falls into the else branch, matches no entry, and is not stored.
                if (isNew && "20057".equals(port)) {
                    if ("WD".equals(type)) {
                        int wdStatus = intent.getIntExtra("wd_status", 3);
                        newClient.put("wd_status", wdStatus);
                    }
                    Log.i(TAG, "new Client: " + newClient.toString());
                    // ttl is now plus ten seconds for "WD" entries and just now for others, e.g. a
                    // WD announcement at time T gets T+10000 ms.
                    long ttl = System.currentTimeMillis() + ("WD".equals(type) ? 1000 * 10 : 0);
                    newClient.put("ttl", ttl);
                    deviceList.add(newClient);
                } else {
                    // Refreshes ttl, rssi, password and name on every entry with this address;
                    // "wd_status" defaults to 3 when the extra is missing.
                    for (Map<String, Object> client : deviceList) {
                        if (address.equals(client.get("address"))) {
                            long ttl = System.currentTimeMillis() + ("WD".equals(type) ? 1000 * 10 : 0);
                            client.put("ttl", ttl);
                            client.put("rssi", WifiUtil.getSignalIcon(SourceMainNewActivity.this));
                            client.put("password", address_new);
                            client.put("name", name);
                            if ("WD".equals(type)) {
                                int wdStatus = intent.getIntExtra("wd_status", 3);
                                client.put("wd_status", wdStatus);
                            }
                        }
                    }
                }
                // Each scan result queues uiHandler case 0, which redraws the sheet or empties it
                // when deviceList is empty.
                msg = uiHandler.obtainMessage(0);
            } else if (action.equals("broadcast.msg.delete.outtime.devices")) {
                msg = uiHandler.obtainMessage(0);
            } else if ("virtualdisplay_brocast_msg_exception".equals(action)) {
                String error = intent.getStringExtra("exception");
                Log.e(TAG, "virtual display error number: " + error);
                msg = uiHandler.obtainMessage(6, error);
            } else if (action.equals("broadcast.msg.tcds.screen.change")) {
                // Screen changes are dropped unless the engine is running.
                if (castEngine != null && castEngine.isRunning()) {
                    msg = uiHandler.obtainMessage(12);
                }
            } else if ("audio_permission_exception".equals(action)) {
                msg = uiHandler.obtainMessage(11);
            } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {

            } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                int state = intent.getIntExtra("wifi_state", 0);
                Log.i(TAG, "state= " + state);
                // 13: hotspot enabled
                if (state == 13) {
                    IpAddressFilter filter = IpAddressFilter.getInstance(SourceMainNewActivity.this);
                    if (filter.wifiInfo.getBSSID() != null) {
                        filter.wifiInfo.getBSSID();
                    }
                }
            } else if (action.equals("msg.wfd.connect")) {
            } else if (action.equals("android.intent.action.SCREEN_OFF")) {
                // While the engine is active, the screen turning off takes a bright wake lock that
                // also wakes the device; it is not reference-counted, so release-then-acquire
                // leaves a single hold, which onDestroy releases. Failures are only logged.
                if (castEngine.isActive()) {
                    try {
                        Log.d(TAG, "acquireWakeLock init wakelock...");
                        if (powerManager == null) {
                            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                        }
                        if (wakeLock == null) {
                            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "USBDebug");
                            wakeLock.setReferenceCounted(false);
                        }

                        Log.d(TAG, "-------wakeLock.isHeld()=[" + wakeLock.isHeld() + "] | powerManager.isScreenOn() = [" + powerManager.isScreenOn() + "]");

                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                            Log.d(TAG, "====wakeLock.release()====");
                        }
                        wakeLock.acquire();

                    } catch (Exception e) {
                        Log.e(TAG, "unlock screen failed : ", e);
                    }
                    Log.d(TAG, "=====wakeLock.acquire()====");

                }
            } else if (action.equals("broadcast.msg.tcds.notice.connect")) {//获取回调的点击item信息 用于连接
                String address = null;
                try {
                    // Message 13 is queued first, so once this receiver returns the connecting
                    // layout appears; startConnection itself runs synchronously here.
                    uiHandler.obtainMessage(13).sendToTarget();
                    address = intent.getStringExtra("address");
                    String name = intent.getStringExtra("name");
                    String width = intent.getStringExtra("width");
                    String height = intent.getStringExtra("height");
                    actionSheet.selectedName = name;
                    deviceName = name;
                    startConnection(address, false, width, height);
                } catch (Exception e) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateConnectingState(false);
                            updateConnectUi(true);
                        }
                    });
                    return;
                }
            } else if (action.equals("broadcast.msg.tcds.notice.update.ui.connect")) {
                String name = intent.getStringExtra("name");
                actionSheet.selectedName = name;
                // Only records the name; message 13 then formats it into the loading text through
                // updateConnectUi(false).
                msg = uiHandler.obtainMessage(13);
            } else if (action.equals("broadcast.msg.tcds.pc.notice.connect")) {//获取回调的点击item信息 用于连接
                boolean result = intent.getBooleanExtra("result", false);
                if (result) {
                    String address = intent.getStringExtra("address");
                    String name = intent.getStringExtra("name");
                    String width = intent.getStringExtra("width");
                    String height = intent.getStringExtra("height");
                    actionSheet.selectedName = name;
                    deviceName = name;
                    startConnection(address, false, width, height);
                } else {
                    updateConnectingState(false);
                    updateConnectUi(true);
                }
            } else if (action.equals("broadcast.remove.usb.devices")) {
                // A missing or empty list needs no removal, so the receiver returns early without
                // redrawing.
                if (deviceList == null) {
                    return;
                }

                if (deviceList.size() <= 0) {
                    return;
                }
                // type 2: device connected over USB
                Iterator<Map<String, Object>> iterator = deviceList.iterator();
                while (iterator.hasNext()) {
                    // Removes each entry whose "type" is 2 through the iterator, avoiding
                    // ConcurrentModificationException; the (Integer) cast holds because scan
                    // entries store "type" as an int.
                    if ((Integer) iterator.next().get("type") == 2) {
                        iterator.remove();
                    }
                }

                if (actionSheet != null) {
                    // Redraws through actionHandler case 0 directly, so even an emptied list is
                    // pushed into the sheet rather than taking the empty-state path of uiHandler
                    // case 0.
                    actionHandler.sendEmptyMessage(0);
                }
            } else if ("broadcast.bring.app.to.front".equals(action)) {
                // Starts the delayed bring-to-front sequence: actionHandler case 2 schedules case
                // 3 one second later.
                actionHandler.sendEmptyMessage(2);
            } else if ("BROADCAST_UPDATE_ACCOUNT_COMPONENT".equals(action)) {
                updateVipStatus();
            }
            if (msg != null) {
                msg.sendToTarget();
            }
        }
    }

    // Members the older fragment screens (com.lornevan.source.activity.*Fragment) call on their host.
    public static Fragment currentFragment;
    /**
     * Holds the last popup opened by showDeviceSelectPopUp so getPopupWindow can return it.
     */
    public PopupWindow popupWindow;
    public ApkUpdateReceiver apkUpdateReceiver;

    /**
     * Returns the static list itself, so callers see and change the same entries the receiver
     * updates.
     */
    public static List<Map<String, Object>> getBoxList() {
        return deviceList;
    }

    // This launcher has no bottom bar for the fragment screens to show, hide or restyle.
    public void isShowBottom(int visibility) {}
    public void configBottom(boolean show) {}
    public void changeBottomStyle(String style) {}

    /**
     * Shows deviceList in a focusable dropdown as wide as anchor; the adapter is built over the
     * list at call time, and each tap goes to the caller's listener.
     */
    public void showDeviceSelectPopUp(View anchor, AdapterView.OnItemClickListener listener) {
        ListView list = new ListView(this);
        list.setAdapter(new DeviceListNewAdapter(this, deviceList));
        list.setOnItemClickListener(listener);
        popupWindow = new PopupWindow(list, anchor.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.showAsDropDown(anchor);
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    /**
     * Connect reads "address", "width" and "height" from the map, which must all be present, and
     * starts a fresh connection; disconnect runs the disconnect button's listener as if
     * disconnectText had been clicked.
     */
    public void handleDeviceConnect(Map<String, Object> device, boolean connect) {
        if (connect) {
            startConnection(device.get("address").toString(), false, device.get("width").toString(), device.get("height").toString());
        } else {
            new DisconnectClickListener(this).onClick(disconnectText);
        }
    }

    /**
     * Registers the update receiver on first use and returns the same instance on later calls.
     */
    public ApkUpdateReceiver getApkUpdateReceiver() {
        if (apkUpdateReceiver == null) {
            apkUpdateReceiver = ApkUpdateReceiver.register(this);
        }
        return apkUpdateReceiver;
    }
}
