package app.listener;

/**
 * 屏显数据接收接口。
 */
public interface ScreenDataListener {
}
