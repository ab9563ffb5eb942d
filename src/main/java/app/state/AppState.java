/*
 * Process-wide static flags and values shared by any class that imports them; debug turns on extra
 * info logging.
 */
package app.state;

public class AppState {
    public static final Object lock = new Object();
    public static boolean debug = false;

    public static boolean connected = false;

    public static String tag = "";

    public static int screenOrientation = -1;

    public static int resultCode = -1;
}
