/*
 * A main-looper Handler that drives ActivityScreenShow from message codes. The codes rotate the
 * screen, resize the video surface, prime the decoder, update the watermark, show a dialog, start
 * audio, or signal playback ready. A resolution change fits the frame inside the screen at its
 * aspect ratio. The decoder is created only once the surface already has that size; otherwise the
 * view is resized. Priming feeds ConnectionManager's cached config and key frames while
 * needFeedConfig is set. Starting audio launches AudioPlayerManager's receiver and then asks the
 * source to send sound.
 */
package app.screen.handler;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.RelativeLayout;

import app.audio.AudioPlayerManager;
import app.audio.ConnectionManager;
import app.screen.ScreenData;

import com.lornevan.multidevice.sink.activity.ActivityScreenShow;
import com.lornevan.showscreen.activity.DialogForToast;

public class ScreenShowHandler extends Handler {

    public final ActivityScreenShow activity;

    public ScreenShowHandler(ActivityScreenShow activity, Looper mainLooper) {
        super(mainLooper);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        RelativeLayout.LayoutParams lp;
        switch (msg.what) {
            case 2:     // HANDLER_REQUEST_ORIENTATION
                Log.i("ActivityScreenShow", "Handler message HANDLER_REQUEST_ORIENTATION.");
                // 旋转屏幕，要断开数据广播
                ConnectionManager.getInstance(null).setScreenDataListener(null);
                activity.setRequestedOrientation(msg.arg1);
                break;
            case 3:     // HANDLER_CHANGE_DECODER_RESOLUTION
                Log.i("ActivityScreenShow", "Handler message HANDLER_CHANGE_DECODER_RESOLUTION.");
                activity.picWidth = msg.arg1;
                activity.picHeight = msg.arg2;
                int paintAreaWidth = 0;
                int paintAreaHeight = 0;

                // Only plain portrait or landscape gives a paint area. Any other orientation
                // leaves it at 0 by 0, so the computed size is also 0.
                int orientation = activity.getRequestedOrientation();
                if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        || orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    paintAreaWidth = activity.screenWidth;
                    paintAreaHeight = activity.screenHeight;
                } else {
                    Log.e("ActivityScreenShow", "Error screen orientation " + orientation + ".");
                }

                // The frame is fitted to the width first, then clamped by height. For a 1920x1080
                // area and a 1080x1920 frame: scale 1.778 gives height 3413, over 1080, so height
                // becomes 1080, scale 0.5625 and width 607.
                activity.picRateWidth = paintAreaWidth;
                activity.scale = activity.picRateWidth / (float) activity.picWidth;
                activity.picRateHeight = (int) (activity.scale * activity.picHeight);
                if (activity.picRateHeight > paintAreaHeight) {
                    activity.picRateHeight = paintAreaHeight;
                    activity.scale = activity.picRateHeight / (float) activity.picHeight;
                    activity.picRateWidth = (int) (activity.scale * activity.picWidth);
                }
                Log.i("ActivityScreenShow", "screenWidth*screenHeight: " + activity.screenWidth + "*"
                        + activity.screenHeight + ", picWidth*picHeight " + activity.picWidth + "*" + activity.picHeight
                        + ", picRateWidth*picRateHeight " + activity.picRateWidth + "*" + activity.picRateHeight
                        + ", paintAreaWidth*paintAreaHeight " + paintAreaWidth + "*" + paintAreaHeight + ".");

                // The decoder is created only if a surface exists, the view already has the fitted
                // size, and no decoder exists yet. Otherwise the view is resized to that size.
                if (activity.surface != null && activity.surfaceView.getWidth() == activity.picRateWidth
                        && activity.surfaceView.getHeight() == activity.picRateHeight && activity.decoder == null) {
                    // 创建解码器
                    activity.initDecoder(activity.picWidth, activity.picHeight);
                    activity.surfaceValid = true;
                } else {
                    int width = activity.picRateWidth;
                    int height = activity.picRateHeight;
                    Log.i("ActivityScreenShow", "Change surface view width*height: " + width + "*" + height);
                    lp = (RelativeLayout.LayoutParams) activity.surfaceView.getLayoutParams();
                    lp.width = width;
                    lp.height = height;
                    activity.surfaceView.setLayoutParams(lp);

                    // The watermark is redrawn to match the new view size.
                    if (activity.watermarkName != null) {
                        ActivityScreenShow.updateWatermark(activity, activity.watermarkSwitch, activity.watermarkName,
                                activity.watermarkColor);
                    }
                }
                break;

            case 7:     // 喂入配置帧和关键帧
                ScreenData configFrame = ConnectionManager.getInstance(null).configFrame;
                ScreenData keyFrame = ConnectionManager.getInstance(null).keyFrame;
                // Priming happens only with a decoder that still needs config, and only if the
                // cached config frame has the current picture size.
                if (activity.decoder != null && activity.needFeedConfig) {
                    if (configFrame != null && configFrame.width == activity.picWidth
                            && configFrame.height == activity.picHeight) {
                        // The flag is cleared before feeding, so a feed that throws is not retried
                        // on the next message.
                        activity.needFeedConfig = false;
                        try {
                            Log.i("ActivityScreenShow", "feed config frame.");
                            activity.feedInput(configFrame.data);
                            Log.i("ActivityScreenShow", "feed key frame.");
                            byte[] keyData = keyFrame.data;
                            // i runs from 31 down to 1, so the key frame is fed 31 times.
                            for (int i = 31; i > 0; i--) {
                                activity.feedInput(keyData);
                            }
                        } catch (Exception e) {
                            Log.e("ActivityScreenShow", "MediaCodec decoder:", e);
                        }
                    }
                }
                // surfaceValid is set whether or not anything was fed.
                activity.surfaceValid = true;
                break;

            case 9:     // 更新水印控制命令
                Bundle extras = msg.getData();
                ActivityScreenShow.updateWatermark(activity, extras.getInt("watermarkSwitch"),
                        extras.getString("watermarkName"), extras.getInt("watermarkColor"));
                break;

            case 4: {   // 显示提示对话框（隐藏取消按钮）
                Activity clsActivity = activity;
                int rcValue = 4;
                // Request code 4 identifies this dialog's result in onActivityResult.
                Intent intent = new Intent(clsActivity.getApplicationContext(), DialogForToast.class);
                intent.putExtra("KEY_HIDE_CANCEL_BUTTON", true);
                clsActivity.startActivityForResult(intent, rcValue);
                break;
            }

            case 5:     // 启动音频播放服务
                AudioPlayerManager.getInstance(activity.getApplicationContext()).startServer();
                // sendCommand does socket I/O and can wait on a selector for seconds, so it runs
                // on a new thread instead of the main looper.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 需要在子线程中处理的逻辑
                        try {
                            // The pause runs after startServer, so the audio server thread, which
                            // binds port 20067 on its own, has begun before the request goes out;
                            // nothing waits for the bind itself.
                            Thread.sleep(100);
                            // 请求打开发送 音频数据
                            ConnectionManager.getInstance(null).sendCommand(
                                    activity.prefs.getInt("SOUND_SELECT", 2));
                        } catch (Exception e) {
                            Log.e("ActivityScreenShow", "requestProperty()", e);
                        }
                    }
                }).start();
                break;

            case 8: {
                msg.getData().getString("name");
                activity.onPlaybackReady();
                break;
            }

            default:
                break;
        }
    }
}
