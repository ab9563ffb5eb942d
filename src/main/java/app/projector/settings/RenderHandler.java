/*
 * Runs ActivityRenderSurface's view work by message code. It sizes the decoder surface to the
 * picture, feeds the stored codec config frame, changes orientation, starts the audio path and
 * opens a toast dialog. It also applies watermarks. It reads and writes the activity's public
 * fields directly, such as picWidth, scale, surfaceReady and needsConfigFeed. Because it changes
 * layout params, the looper must be the main one. Unknown codes are ignored.
 */
package app.projector.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.RelativeLayout;

import app.netutil.DataUtil;
import audio.socket.AudioPlayerManager;
import audio.socket.ClientSocketThread;
import audio.socket.SocketServerManager;
import app.projection.message.Packet;
import app.projection.message.ScreenConfig;
import com.lornevan.showscreen.activity.ActivityRenderSurface;
import com.lornevan.showscreen.activity.DialogForToast;

import java.nio.ByteBuffer;

public class RenderHandler extends Handler {

    public final ActivityRenderSurface surface;

    public RenderHandler(ActivityRenderSurface srf, Looper looper) {
        super(looper);
        surface = srf;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 3: // HANDLER_CHANGE_DECODER_RESOLUTION
                Log.i("ActivityRenderSurface", "Handler message HANDLER_CHANGE_DECODER_RESOLUTION.");
                // arg1 and arg2 carry the new picture width and height.
                surface.picWidth = msg.arg1;
                surface.picHeight = msg.arg2;
                int paintAreaWidth = 0;
                int paintAreaHeight = 0;
                int orientation = surface.getRequestedOrientation();
                // Only fixed landscape or portrait gives a paint area. Any other value leaves it
                // at 0 by 0, so scale becomes 0 and the surface view is sized 0 by 0.
                if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    paintAreaWidth = surface.screenWidth;
                    paintAreaHeight = surface.screenHeight;
                } else {
                    Log.e("ActivityRenderSurface", "Error screen orientation "+orientation+".");
                }
                surface.picRateWidth = paintAreaWidth;
                // Width is fitted first. On a 1080x1920 screen, a 1920x1080 picture gets scale
                // 0.5625 and becomes 1080x607.
                surface.scale = (float) paintAreaWidth / surface.picWidth;
                surface.picRateHeight = (int) (surface.scale * surface.picHeight);
                // If the fitted height is too tall, the picture is fitted by height instead. A
                // 1080x2400 picture is first 2400 tall, over 1920, so scale 0.8 gives 864x1920.
                if (surface.picRateHeight > paintAreaHeight) {
                    surface.picRateHeight = paintAreaHeight;
                    surface.scale = (float) paintAreaHeight / surface.picHeight;
                    surface.picRateWidth = (int) (surface.scale * surface.picWidth);
                }

                Log.i("ActivityRenderSurface", "screenWidth*screenHeight: "+surface.screenWidth+"*"+surface.screenHeight+
                        ", picWidth*picHeight "+surface.picWidth+"*"+surface.picHeight+
                        ", picRateWidth*picRateHeight "+surface.picRateWidth+"*"+surface.picRateHeight+
                        ", paintAreaWidth*paintAreaHeight "+paintAreaWidth+"*"+paintAreaHeight+".");

                // When a surface already exists at exactly the fitted size and no codec is running
                // yet, the codec is started here without touching the layout.
                if (surface.surface != null && surface.surfaceView.getWidth() == surface.picRateWidth &&
                        surface.surfaceView.getHeight() == surface.picRateHeight && surface.mediaCodec == null) {
                    surface.initMediaCodec(surface.picWidth, surface.picHeight);
                    surface.surfaceReady = true;
                    break;
                }
                int w = surface.picRateWidth;
                int h = surface.picRateHeight;
                Log.i("ActivityRenderSurface", "Change surface view width*height: "+w+"*"+h);
                // This cast requires the surface view's parent to be a RelativeLayout; any other
                // parent throws ClassCastException.
                RelativeLayout.LayoutParams surfaceParams = (RelativeLayout.LayoutParams) surface.surfaceView.getLayoutParams();
                surfaceParams.width = w;
                surfaceParams.height = h;
                surface.surfaceView.setLayoutParams(surfaceParams);

                // Re-applies the stored watermark after a resize, but only once a name has been
                // set.
                if (surface.watermarkName != null) {
                    ActivityRenderSurface.applyWatermark(surface, surface.watermarkSwitch, surface.watermarkName, surface.watermarkColor);
                }

                break;
            case 7: { // HANDLER_SURFACE_ENABLE
                // Only a config frame whose size matches the current picture is fed, so a frame
                // from an older resolution never reaches the decoder.
                ScreenConfig config = SocketServerManager.getInstance(null).codecConfigFrame;
                // Feeds the config frame only when a codec exists, a feed is pending and the
                // frame's picWidth and picHeight equal the surface's.
                if (surface.mediaCodec != null && surface.needsConfigFeed && config != null
                        && config.picWidth == surface.picWidth && config.picHeight == surface.picHeight) {
                    // Cleared before feeding, so a feed that throws is not retried by later
                    // messages.
                    surface.needsConfigFeed = false;
                    Log.i("ActivityRenderSurface", "Handler message HANDLER_SURFACE_ENABLE. Freed config frame.");
                    try {
                        Log.i("ActivityRenderSurface", "Feed config frame.");
                        surface.feedInput(SocketServerManager.getInstance(null).codecConfigFrame.payload);
                        surface.feedKeyFrame();
                    } catch (Exception e) {
                        Log.e("ActivityRenderSurface", "MediaCodec decoder:", e);
                    }
                }
                // Set even when nothing was fed, for example when no codec exists yet.
                surface.surfaceReady = true;
                break;
            }
            case 2: // HANDLER_REQUEST_ORIENTATION
                Log.i("ActivityRenderSurface", "Handler message HANDLER_REQUEST_ORIENTATION.");
                // The screen-data interface is cleared first; msg.arg1 must be an ActivityInfo
                // orientation constant.
                SocketServerManager.getInstance(null).setScreenDataInterface(null);
                surface.setRequestedOrientation(msg.arg1);
                break;
            case 5:
                // The server starts on this thread. A new thread then waits 100 ms and sends
                // packet type 35 to the connected client, keeping the sleep and the socket write
                // off the looper.
                AudioPlayerManager.getInstance(surface.getApplicationContext()).startSocketServer();
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(100);
                            SocketServerManager manager = SocketServerManager.getInstance(null);
                            int mode = surface.preferences.getInt("SOUND_SELECT", 2);
                            ClientSocketThread clientThread = manager.clientThread;
                            if (clientThread != null) {
                                // Sets bit 16 on the stored SOUND_SELECT value, so the default 2
                                // is sent as 0x10002 (65538).
                                byte[] data = DataUtil.intToBytes(mode | 0x10000);
                                ByteBuffer buffer = new Packet(35, data).toByteBuffer();
                                // The write gets 1000 ms, and any exception it throws is logged
                                // below with no retry.
                                clientThread.writeFully(clientThread.channel, buffer, 1000L);
                            } else {
                                Log.e("SocketServerManager",
                                        "###Failed to openAudioTransmission, mThreadClientSocket is null!");
                            }
                        } catch (Exception e) {
                            Log.e("ActivityRenderSurface", "requestProperty()", e);
                        }
                    }
                }.start();
                break;
            case 4: {
                // Show DialogForToast without its cancel button.
                Activity activityForRequest = surface;
                Intent intentForRequest = new Intent(activityForRequest.getApplicationContext(), DialogForToast.class);
                intentForRequest.putExtra("KEY_HIDE_CANCEL_BUTTON",true);
                // Request code 4 comes back to ActivityRenderSurface's onActivityResult under that
                // code.
                activityForRequest.startActivityForResult(intentForRequest,4);
                break;
            }
            case 8:
                msg.getData().getString("name");
                surface.placeholder();
                break;
            case 9:
                // Missing int keys read as 0 and a missing name as null, and both are passed on as
                // they are.
                Bundle bundle = msg.getData();
                ActivityRenderSurface.applyWatermark(surface, bundle.getInt("watermarkSwitch"), bundle.getString("watermarkName"),
                        bundle.getInt("watermarkColor"));
                break;
            default:
                break;
        }
    }
}
