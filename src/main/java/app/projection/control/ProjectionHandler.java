/*
 * Runs ScreenEncoder's capture commands on the looper passed in, turning message codes into start,
 * stop, pause, resume or re-initialise calls. ProjectionControlServer posts the start message and
 * forwards rotation changes here. A rotation re-initialises the encoder only when the new rotation
 * differs, a projection exists, the send loop is running and capture is not paused. Code 6 is
 * accepted silently, and unknown codes are logged.
 */
package app.projection.control;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class ProjectionHandler extends Handler {
    private static final String TAG_AVC = "ProjectionH264";
    static final int HANDLE_FLAG_SCREEN_ROTATE = 1;
    static final int MSG_CODE_STOP_SCREEN_CAPTURE = 3;
    static final int HANDLE_FLAG_SCREEN_RESUME = 4;
    static final int HANDLE_FLAG_SCREEN_PAUSE = 5;
    static final int MSG_CODE_START_SCREEN_CAPTURE = 100;

    public final ScreenEncoder service;

    public ProjectionHandler(ScreenEncoder service, Looper backgroundLooper) {
        super(backgroundLooper);
        this.service = service;
    }

    @Override
    @SuppressLint("NewApi")
    public void handleMessage(Message msg) {
        Log.i(TAG_AVC, "handleMessage " + msg.what);
        switch (msg.what) {
            // The guards are checked in order. For example, with service.rotation 0, arg1 1, a
            // projection, a running send loop and changing false, initialAndRun rebuilds the
            // capture. If any guard fails, the message is dropped.
            case HANDLE_FLAG_SCREEN_ROTATE:
                int nowRotation = msg.arg1;
                Log.i(TAG_AVC, "HANDLE_FLAG_SCREEN_ROTATE: currently using screen rotation " + service.rotation + " and new rotation " + nowRotation + ".");
                if (service.rotation == nowRotation) {
                    break;
                }
                if (service.projection == null) {
                    Log.w(TAG_AVC, "handleMessage HANDLE_FLAG_SCREEN_ROTATE projection is null.");
                    break;
                }
                if (!service.sendLoopRunning) {
                    Log.i(TAG_AVC, "handleMessage HANDLE_FLAG_SCREEN_ROTATE issendlooprun  value: " + service.sendLoopRunning + ".");
                    break;
                }
                if (!service.changing) {
                    service.initialAndRun();
                    break;
                } else {
                    Log.i(TAG_AVC, "handleMessage HANDLE_FLAG_SCREEN_ROTATE capturePause value: " + service.changing);
                    break;
                }
            case HANDLE_FLAG_SCREEN_PAUSE:
                Log.i(TAG_AVC, "pause projection-avc capture.");
                // changing is set before coding stops so that rotate messages are ignored while
                // paused. Within this handler, the resume case does not reset it;
                // startH264Projection does.
                service.changing = true;
                service.stopCoding(false);
                break;
            case HANDLE_FLAG_SCREEN_RESUME:
                service.initialAndRun();
                Log.i(TAG_AVC, "HANDLE_FLAG_SCREEN_RESUME completed.");
                break;
            case MSG_CODE_START_SCREEN_CAPTURE:
                service.initialAndRun();
                break;
            case MSG_CODE_STOP_SCREEN_CAPTURE:
                // The stop command releases the service rather than only stopping coding.
                service.release();
                break;
            case 6:
                // accepted, nothing to do
                break;
            default:
                Log.e(TAG_AVC, "handleMessage err no use command");
                break;
        }
    }
}
