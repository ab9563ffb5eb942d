/*
 * Holds the app-wide values that other classes share: broadcast action strings, the preferences
 * file name with its keys and allowed values, key and command codes, network ports, paths and the
 * virtual display size. Most members are static final primitives or strings, so their values are
 * copied into calling classes at compile time, and changing one needs those callers rebuilt. Four
 * members (SOURCE_APK_ZIP_PATH, rotate, is_usb_share_goto, rotateValue) are plain mutable statics.
 * Any class may read and write them as process-wide state, and nothing here synchronizes that
 * access.
 */
package com.lornevan.source.utils;

public class Constants {

	/**
	 * A signature permission of this app: below Android 13 the app's own receivers ask it of a
	 * sender, so that only this app's broadcasts reach them.
	 */
	public static final String RECEIVER_PERMISSION = "com.lornevan.projector_source.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

	/**
	 * Intent action strings. A receiver gets a broadcast only when the action matches its filter
	 * exactly, so the sender and the receiver must both use the same constant.
	 */
	public static final String BROADCAST_MSG_SCAN_DEVICES = "broadcast.msg.scan.devices";
	public static final String BROADCAST_MSG_CHECK_PASSWORD = "broadcast.msg.check_password";
	/**
	 * This is the platform's own volume-change action, not one of this app's actions, so it
	 * arrives from the system.
	 */
	public static final String BROADCAST_MSG_VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
	public static final String BROADCAST_MSG_DELETE_OUTTIME_DEVICES = "broadcast.msg.delete.outtime.devices";
    public static final String BROADCAST_BRING_APP_TO_FRONT = "broadcast.bring.app.to.front";
    public static final String BROADCAST_MSG_SFC_INFO = "broadcast.msg.sfc.info";
	public static final String BROADCAST_MSG_INIT_JNI = "broadcast.msg.init.jni";
    public static final String BROADCAST_MSG_NOTICE_QUALITY_ONCHANGE = "broadcast.msg.quality.onchange";
    public static final String BROADCAST_MSG_SCREEN_ROTATE = "broadcast.msg.screen.rotate";

	/**
	 * Name of the preferences file. The PREFERENCES_KEY_* names are keys inside it, and each value
	 * group below belongs to one of those keys.
	 */
	public static final String PREFERENCES_NAME = "td_preferences";
	public static final String PREFERENCES_KEY_MOUSE_MODEL = "key_mouse_model";
	public static final String PREFERENCES_KEY_PAINT_COLOR = "key_paint_color";
	public static final String PREFERENCES_KEY_PAINT_SIZE = "key_paint_size";
	public static final String PREFERENCES_KEY_VIEWER_VERSION = "td_version";
    public static final String PREFERENCES_KEY_FLOAT_BUTTON_POSITION = "key_floatbutton_position";
	
	/**
	 * Paint colors in Android's packed ARGB int form. The leading 0xFF byte gives full opacity.
	 */
	public static final int PREFERENCES_VALUE_PAINT_COLOR_PINK = 0xFFFB6F6D;
	public static final int PREFERENCES_VALUE_PAINT_COLOR_WHITE = 0xFFFFFFFF;
	public static final int PREFERENCES_VALUE_PAINT_COLOR_RED = 0xFFFF0000;
	public static final int PREFERENCES_VALUE_PAINT_COLOR_YELLOW = 0xFFFFFF37;
	public static final int PREFERENCES_VALUE_PAINT_COLOR_BLUE = 0xFF0A0BFB;
	public static final int PREFERENCES_VALUE_PAINT_COLOR_GREEN = 0xFF00FF00;
	
	/**
	 * Only 0 and 1 are defined, so any other stored int matches neither mouse model.
	 */
	public static final int PREFERENCES_VALUE_MOUSE_MODEL_TOUCH = 0;
	public static final int PREFERENCES_VALUE_MOUSE_MODEL_AIR = 1;
	
	/**
	 * Pen sizes rise in steps of 5: 8, 13, 18, 23.
	 */
	public static final int PREFERENCES_VALUE_PAINT_SIZE_SMALL = 8;
	public static final int PREFERENCES_VALUE_PAINT_SIZE_MIDDLE = 13;
	public static final int PREFERENCES_VALUE_PAINT_SIZE_MAX = 18;
	public static final int PREFERENCES_VALUE_PAINT_SIZE_XMAX = 23;

    public static final int PREFERENCES_VALUE_FLOAT_BUTTON_POSITION_TOP = 0;
    public static final int PREFERENCES_VALUE_FLOAT_BUTTON_POSITION_BOTTOM = 1;
    public static final int PREFERENCES_VALUE_FLOAT_BUTTON_POSITION_LEFT = 2;
    public static final int PREFERENCES_VALUE_FLOAT_BUTTON_POSITION_RIGHT = 3;

	/**
	 * Key codes sent for phone keys. They are not Android KeyEvent codes, so the side that
	 * receives them must use the same table.
	 */
	public static final int MOBILE_KEY_HOME = 0xFF50;
	public static final int MOBILE_KEY_MENU = 0xFFBE;
	public static final int MOBILE_KEY_BACK = 0xFF1B;
	public static final int MOBILE_KEY_SEARCH = 0xFFE3;
	public static final int MOBILE_KEY_TAB = 0x0009;
	public static final int MOBILE_KEY_SPACE = 0x0020;
	public static final int MOBILE_KEY_ENTER = 0x000D;
	public static final int MOBILE_KEY_RECK = 0xFFA0;

	/**
	 * The arrow codes run in a row for left, up, right and down, 0xFF51 to 0xFF54, so adding an
	 * index 0 to 3 to MOBILE_EKY_LEFT selects a direction.
	 */
	public static final int MOBILE_EKY_LEFT = 0xFF51;
	public static final int MOBILE_EKY_UP = 0xFF52;
	public static final int MOBILE_KEY_RIGHT = 0xFF53;
	public static final int MOBILE_EKY_DOWN = 0xFF54;

	public static final int MRCP_MOUSE_EVENT_VALUE = 1;

	/**
	 * Up is 1 and down is 2, which is not the order in which a press happens, so compare against
	 * these names, never against raw numbers.
	 */
	public final static int MRCP_MOUSE_KEYSTATE_MOVE	= 0;
	public final static int MRCP_MOUSE_KEYSTATE_UP	= 1;
	public final static int MRCP_MOUSE_KEYSTATE_DOWN	= 2;
	
	/**
	 * The codes are not degrees divided by 90: rotate90 is 3 and rotate270 is 1, so use these
	 * constants rather than computing a code from an angle.
	 */
	public static final int rotate0 = 0;
	public static final int rotate90 = 3;
	public static final int rotate180 = 2;
	public static final int rotate270 = 1;
    /**
     * Not final, so any class can reassign it. It spells out WORKSPACE_PATH plus a subfolder by
     * hand, so changing one does not change the other.
     */
    public static String SOURCE_APK_ZIP_PATH = "/data/data/com.lornevan.projector_source/td_apk_source";

	/**
	 * Requests use odd numbers, and each reply is its request plus one, for example 95 followed by
	 * 96 for the duration.
	 */
	public final static int RDP_CMD_FILE_STREAM_PLAY_REQUEST = 81;
	public final static int RDP_CMD_FILE_STREAM_PAUSE_REQUEST = 83;
	public final static int RDP_CMD_FILE_STREAM_CONTINUE_REQUEST = 85;
	public final static int RDP_CMD_FILE_STREAM_STOP_REQUEST = 87;
	public final static int RDP_CMD_FILE_STREAM_SET_RATE_REQUEST = 89;
	public final static int RDP_CMD_FILE_STREAM_SET_POSITION_REQUEST = 91;
	public final static int RDP_CMD_FILE_STREAM_SET_VOLUME_REQUEST = 93;
	public final static int RDP_CMD_FILE_STREAM_GET_DURATION_REQUEST = 95;
	public final static int RDP_CMD_FILE_STREAM_GET_DURATION_REPLY = 96;
	public final static int RDP_CMD_FILE_STREAM_GET_POSITION_REQUEST = 97;
	public final static int RDP_CMD_FILE_STREAM_GET_POSITION_REPLY = 98;
	public final static int RDP_CMD_FILE_STREAM_REPLAY_REQUEST = 99;
	
	/**
	 * Account name, password, default server and port used to report logs. LOG_FOLDER_NAME names
	 * the folder that holds them.
	 */
	public static final String FTP_USER = "report_log";
	public static final String FTP_PASSWORD = "<FTP_PASSWORD>";
	public static final String DEFAULT_LOG_SERVER = "203.0.113.10";
	public static final int DEFAULT_LOG_PORT = 6623;
	public static final String LOG_FOLDER_NAME = "total_display_log";
	public static final String WORKSPACE_PATH = "/data/data/com.lornevan.projector_source";
	
    /**
     * The two project identifiers that code can compare against.
     */
    public static final String CURR_PROJECT_IDI = "IDI";
    public static final String CURR_PROJECT_TD = "TD";

    public static final String MA_UUID = "ma_uuid";
    public static final String MA_PASSWORD = "000000";

    /**
     * The starting value -1 matches none of rotate0 to rotate270, so it can be told apart from
     * every real rotation code.
     */
    public static int rotate = -1;
	public static boolean is_usb_share_goto = false;
	
	/**
	 * Because this is a compile-time constant, code guarded by it follows the value built into
	 * each caller.
	 */
	public static final boolean DEBUG = false;

    /**
     * Stream encoding choices. They are 1 and 2, so 0 matches neither.
     */
    public final static int ENCODE_TYPE_SFC = 1;
    public final static int ENCODE_TYPE_H264 = 2;
    /**
     * Also starts at -1, which is outside the rotation codes above.
     */
    public static int rotateValue = -1;

    /**
     * Further broadcast actions. The same exact-match rule applies as for those above.
     */
    public static final String BROADCAST_MSG_SCREEN_CONNECTING = "broadcast.msg.screen.connecting";
    public static final String BROADCAST_MSG_VIDEO_CONNECT_FLAG = "broadcast.msg.video.connect.flag";
    public static final String BROADCAST_REMOVE_USB_SERVICE = "broadcast.remove.usb.devices";

    /**
     * Fixed local port numbers. A service and its clients must agree on each one, and no two
     * services may use the same one.
     */
    public static final int HTTPD_PORT = 23457;
    public static final int HTTPD_UPDATE_PORT = 23458;
    public static final int SEND_USB_PORT = 20059;
    public static final int PORT_NATIVE_AUDIO = 12025;
    public static final String BROADCAST_MSG_TCDS_NOTICE_UPDATE_UI_CONNECT = "broadcast.msg.tcds.notice.update.ui.connect";
    public static final String BROADCAST_MSG_TCDS_NOTICE_CONNECT = "broadcast.msg.tcds.notice.connect";
    public static final String BROADCAST_MSG_TCDS_PC_NOTICE_CONNECT = "broadcast.msg.tcds.pc.notice.connect";
    public static final String BROADCAST_MSG_TCDS_SCREEN_CHANGE = "broadcast.msg.tcds.screen.change";

    /**
     * A portrait size with a 2:3 ratio: 640 wide by 960 high.
     */
    public static final int VIRTUAL_DISPLAY_WIDTH = 640;
	public static final int VIRTUAL_DISPLAY_HEIGHT = 960;

}
