/*
 * Holds shared constants only: JSON field names and the integer values they carry for click, move,
 * drag and key messages, mouse input modes and drag directions, plus network ports, handler
 * message codes and device-recognition values. It has no state and no methods.
 */
package com.lornevan.source.activity;

/**
 * type、mouse_type、drag_type都是常用字段，
 * x_increment、y_increment、x_orientation、y_orientation、都是拖拽字段 <br>
 * 
 */
public class TreatyType {
	public static final String JSON_KEY_TYPE = "treaty_type";
	public static final String JSON_KEY_MOUSE_TYPE = "mouse_type";
	public static final String JSON_KEY_MOUSE_DRAG_TYPE = "drag_type";
	public static final String JSON_KEY_X_INCREMENT = "x_increment";
	public static final String JSON_KEY_Y_INCREMENT = "y_increment";
	public static final String JSON_KEY_X_ORIENTATION = "x_orientation";
	public static final String JSON_KEY_Y_ORIENTATION = "y_orientation";
	/**
	 * Value for a field that has no meaning in a given message.
	 */
	public static final int NO_EFFECT_PARAMETER = -1;// 无用字段

	// Json中字段type的类型<br>
	public static final int TYPE_MOUSE_CLICK = 1;

	public static final int TYPE_MOUSE_MOVE = 2;
	public static final int TYPE_MOUSE_DRAG = 3;
	/**
	 * Drag start and end use 30 and 31, apart from the other type values 1 to 6.
	 */
	public static final int TYPE_MOUSE_DRAG_START = 30;
	public static final int TYPE_MOUSE_DRAG_END = 31;

	public static final int TYPE_BACK = 4;
	public static final int TYPE_HOME = 5;
	public static final int TYPE_RECENT = 6;

	// Json中字段mouse_type的类型
	public static final int TYPE_MOUSE_TYPE_TOUCH = 0;// 不使用重力感应时需要将其设置为此种模式
	public static final int TYPE_MOUSE_TYPE_GYROSCOPE = 1;// 使用重力感应时需要将其设置为此种模式

	/**
	 * A key name under which a server IP address is stored, not an address itself.
	 */
	public static final String TCP_SERVER_IP_ADDRESS = "ip_address";
	public static final int TCP_SERVER_PORT = 12001;
	public static final int UDP_CHECK_MOBILE_AGENT_PORT = 12024;// udp端口，用于检查移动端代理
	public static final int UDP_OPEN_SINK_FILE_PORT = 12025;// udp端口，用于告知sink端将要打开的文件

	// 拖拽方向<br>
	public static final int ORIENTATION_UP = 0;
	public static final int ORIENTATION_DOWN = 1;
	public static final int ORIENTATION_LEFT = 2;
	public static final int ORIENTATION_RIGHT = 3;

	public static final int HANDLER_ACTION_AUDIO_RECORD_ERROR = 2;
	public static final int HANDLER_ACTION_MEDIA_RECORD_ERROR = 3;

	public static final int SIGMA_DEVICE_RECOGNIZED = 0;
	public static final int SIGMA_DEVICE_UNRECOGNIZED = 1;

}
