/*
 * Full-screen activity that decodes incoming video/avc frames onto a SurfaceView with MediaCodec.
 * While resumed, it is ConnectionManager's screen-data listener. decodeFrame feeds a frame to the
 * decoder only when the surface is marked valid and the frame matches the decoder's size and the
 * requested orientation; otherwise it releases the decoder and posts a message to the main-looper
 * handler. The decoder is rebuilt in surfaceChanged once picWidth is known, and initDecoder and
 * releaseDecoder are serialized on lock.
 */
package com.lornevan.multidevice.sink.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import core.common.android.view.metrics.DeviceInfo;
import app.screen.ScreenData;
import app.listener.ScreenDataListener;
import app.screen.handler.ScreenShowHandler;
import app.audio.ConnectionManager;
import app.state.AppState;

import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;
import com.lornevan.source.activity.SourceMainNewActivity;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ActivityScreenShow extends Activity implements View.OnClickListener, SurfaceHolder.Callback, ScreenDataListener {

    private static final String TAG = "ActivityScreenShow";

    /**
     * Gate checked first by decodeFrame. This class only ever clears it, on surface destruction
     * and before each decoder teardown in decodeFrame.
     */
    public boolean surfaceValid = false;
    public SurfaceView surfaceView;
    public Surface surface;
    public float scale = 1.0F;
    public TextView watermarkView;
    public int screenWidth = 0;
    public int screenHeight = 0;
    /**
     * Frame size the current decoder was built for. A value of 0 means no size is known, which
     * also stops surfaceChanged from building a decoder.
     */
    public int picWidth = 0;
    public int picHeight = 0;
    /**
     * Size cap for the decoder format used by initDecoder, and the box that the watermark is
     * positioned against.
     */
    public int picRateWidth = 0;
    public int picRateHeight = 0;

    public MediaCodec decoder;
    public MediaCodec.BufferInfo bufferInfo;
    public ByteBuffer[] inputBuffers;
    public ByteBuffer inputBuffer;

    public int inputBufferIndex;
    public int outputBufferIndex;

    public static final int rotation = 0;

    /**
     * Monitor that serializes initDecoder and releaseDecoder; feedInput does not take it.
     */
    public final byte[] lock = new byte[]{0};

    public String watermarkName;
    public int watermarkSwitch;
    public int watermarkColor;
    public Handler handler;
    public SharedPreferences prefs;

    /**
     * Counts frames between debug log lines in decodeFrame.
     */
    public int frameLogCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, this + " onCreate()");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.render_surface);

        MainApplication multiDeviceSourceApplication = (MainApplication) this
                .getApplication();
        prefs = multiDeviceSourceApplication.preferences;

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        Log.i(TAG, "screenWidth " + screenWidth + ", screenHeight " + screenHeight + ".");

        watermarkView = (TextView) this.findViewById(R.id.watermark);

        surfaceView = (SurfaceView) this
                .findViewById(R.id.mainDeviceSurfaceView);
        surfaceView.getHolder().addCallback(this);

        // The handler runs on the main looper, so messages posted from decodeFrame or
        // onShowWatermark are handled on the UI thread whatever thread sends them.
        handler = new ScreenShowHandler(this, Looper.getMainLooper());

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause()");
        // Unregistering here means no more frames are delivered to this activity while it is
        // paused, and the decoder is then freed.
        ConnectionManager.getInstance(null).setScreenDataListener(null);
        releaseDecoder();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, this + ": onDestroy()");
        releaseDecoder();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()");
        ConnectionManager.getInstance(null).setScreenDataListener(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "Surface created.");
        // Only stores the surface; the decoder is built in surfaceChanged, where the surface is
        // valid and sized.
        surface = holder.getSurface();

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, "Surface changed. Orientation " + getRequestedOrientation() +
                ", Surface width " + width + ", Surface height " + height +
                ". picRateWidth " + picRateWidth + ", picRateHeight " + picRateHeight + ".");

        // While picWidth is 0, only the handler is notified. Otherwise the decoder is rebuilt
        // against the changed surface at the stored frame size.
        if (picWidth != 0) {
            releaseDecoder();
            initDecoder(picWidth, picHeight);
        }
        handler.sendEmptyMessage(7);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "Surface destroyed.");
        // Clearing the flag makes decodeFrame drop frames; the decoder itself is not released
        // here.
        surfaceValid = false;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back unregisters the listener, finishes, and reorders the existing main activity to the
        // front instead of running the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ConnectionManager.getInstance(null).setScreenDataListener(null);
            finish();
            Intent intent = new Intent(getApplicationContext(),
                    SourceMainNewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult(): requestCode " + requestCode);
        // Request 3 with result 1 only drops the decoder. Request 4 closes this screen and returns
        // to the main activity, as Back does.
        switch (requestCode) {
            case 3:
                if (resultCode == 1) {
                    releaseDecoder();
                }
                break;
            case 4:
                finish();
                Intent intent = new Intent(getApplicationContext(),
                        SourceMainNewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    public void decodeFrame(ScreenData screenData) {

        if (!surfaceValid) {
            return;
        }

        int angle = screenData.angle;
        int frameType = screenData.frameType;
        int picWidth = screenData.width;
        int picHeight = screenData.height;
        byte[] buf = screenData.data;

        int currOrientation = 0;
        // Wider-than-tall frames count as 0 and all others, square ones included, as 1. These
        // values are compared with getRequestedOrientation, where 0 and 1 are the landscape and
        // portrait constants.
        if (picWidth > picHeight) {
            currOrientation = 0;
        } else {
            currOrientation = 1;
        }


        int requestedOrientation = getRequestedOrientation();
        Message message;
        switch (currOrientation) {
            case 0:       //横屏
                // The frame disagrees with the requested orientation, so the decoder and stored
                // size are dropped. The wanted orientation goes to the handler in arg1 of message
                // 2, and this frame is discarded.
                if (requestedOrientation == 1) {
                    surfaceValid = false;
                    releaseDecoder();
                    this.picWidth = 0;
                    this.picHeight = 0;
                    message = new Message();
                    message.what = 2;
                    message.arg1 = 0;
                    handler.sendMessage(message);
                    return;
                }
                break;
            case 1:       //竖屏
                if (requestedOrientation == 0) {
                    surfaceValid = false;
                    releaseDecoder();
                    this.picWidth = 0;
                    this.picHeight = 0;
                    message = new Message();
                    message.what = 2;
                    message.arg1 = 1;
                    handler.sendMessage(message);
                    return;
                }
                break;
        }


        // Decoding goes ahead only if a decoder exists for exactly this width and height;
        // otherwise control falls through to the resize path below.
        if (decoder != null && this.picWidth == picWidth
                && this.picHeight == picHeight) {

            try {

                ScreenData config = ConnectionManager.getInstance(null).configFrame;
                ScreenData keyFrame = ConnectionManager.getInstance(null).keyFrame;
                // Right after initDecoder, the stored config frame is fed once and the stored key
                // frame 31 times, as i runs from 31 down to 1, before this frame's own data.
                if (needFeedConfig && config != null) {
                    needFeedConfig = false;
                    Log.i(TAG, "feed config frame.");
                    feedInput(config.data);
                    Log.i(TAG, "feed key frame.");
                    byte[] b = keyFrame.data;
                    for (int i = 31; i > 0; i--) {
                        feedInput(b);
                    }
                } else if (AppState.debug && ++frameLogCount > 180) {
                    Log.i(TAG, "===> surfaceValid " + surfaceValid +
                            ", frameType " + frameType +
                            ", mediaCodec " + decoder +
                            ", picWidth " + picWidth +
                            ", picHeight" + picHeight +
                            ", angle " + angle +
                            ", buf len " + buf.length + ".");
                    frameLogCount = 0;
                }
                feedInput(buf);
            } catch (Exception ex) {
                // Any decoder error drops the decoder. With decoder null, the next frame takes the
                // resize path and asks the handler to rebuild.
                Log.e(TAG, "MediaCodec decoder:", ex);
                releaseDecoder();
            }
            return;

        }
        // Frame size differs from the decoder's: let the handler recreate the screen.
        Log.i(TAG, "old->picWidth*picHeight: " + this.picWidth + "*" + this.picHeight +
                ", new->picWidth*picHeight " + picWidth + "*" + picHeight + ".");
        surfaceValid = false;
        releaseDecoder();

        // Message 3 carries the new frame width and height in arg1 and arg2 for the handler.
        message = new Message();
        message.arg1 = picWidth;
        message.arg2 = picHeight;
        message.what = 3;
        handler.sendMessage(message);

    }

    /**
     * Set by initDecoder after start and cleared by the first decodeFrame that finds a stored
     * config frame, so config and key frames go in once per decoder.
     */
    public boolean needFeedConfig = false;

    public final void initDecoder(int picWidth, int picHeight) {
        synchronized (lock) {
            // A decoder is only created when none exists and the surface is valid; otherwise the
            // call just logs and leaves decoder null.
            if (decoder == null && surface != null && surface.isValid()) {
                try {

                    MediaFormat mediaFormat = null;
                    // If either dimension exceeds the cap, the format uses the cap size. For
                    // example, a 1920x1080 frame under a 1280x720 cap is configured as 1280x720,
                    // while a 1280x720 frame keeps its own size.
                    if (picWidth > picRateWidth || picHeight > picRateHeight) {
                        Log.i(TAG, "Create MediaCodec format: picRateWidth " + picRateWidth +
                                ", picRateHeight " + picRateHeight + ".");
                        mediaFormat = MediaFormat.createVideoFormat("video/avc", picRateWidth, picRateHeight);
                    } else {
                        Log.i(TAG, "Create MediaCodec format: picWidth " + picWidth +
                                ", picHeight " + picHeight + ".");
                        mediaFormat = MediaFormat.createVideoFormat("video/avc", picWidth, picHeight);
                    }

                    decoder = MediaCodec.createDecoderByType("video/avc");
                    mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                    // Surface color format, with the Surface passed to configure, sends decoded
                    // frames straight to the view, so no output buffers are read back.
                    mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2091008);

                    decoder.configure(mediaFormat, surface,
                            null, 0);
                    decoder.start();
                    needFeedConfig = true;
                    Log.i(TAG, "Init MediaCodec completed.");
                } catch (IOException e) {
                    Log.e(TAG, "Init decoder:", e);
                }
            } else {
                Log.e(TAG, " Init MediaCodec failed: mSurface " + (surface == null ? surface : surface.isValid()));
            }
        }

    }

    /**
     * Blocks until an input buffer is free (timeout -1), copies the whole frame in with
     * presentation time 0, then drains the outputs that are ready. It needs a started, non-null
     * decoder. A frame larger than the buffer makes put throw, and decodeFrame catches that.
     */
    public final void feedInput(byte[] frame) {
        inputBuffers = decoder.getInputBuffers();
        inputBufferIndex = decoder.dequeueInputBuffer(-1);
        if (inputBufferIndex >= 0) {
            inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(frame);
            decoder.queueInputBuffer(inputBufferIndex, 0, frame.length, 0, 0);

            bufferInfo = new MediaCodec.BufferInfo();
            // Timeout 0 polls without waiting. Any negative index, including the info codes such
            // as output format changed, ends the loop.
            outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);
            // Render every output buffer that is ready.
            while (outputBufferIndex >= 0) {

                decoder.releaseOutputBuffer(outputBufferIndex, true);
                outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);

            }

        }

    }

    /**
     * Stop and release are tried separately, so a failing stop still releases. Nulling decoder
     * makes repeat calls do nothing and lets initDecoder build a new decoder.
     */
    public void releaseDecoder() {
        synchronized (lock) {
            if (decoder != null) {
                try {
                    decoder.stop();
                } catch (Exception e) {
                    Log.e(TAG, "release Media Codec:", e);
                }
                try {
                    decoder.release();
                } catch (Exception e) {
                    Log.e(TAG, "release Media Codec:", e);
                }
                decoder = null;
                Log.i(TAG, "Release MediaCodec completed.");
            }
        }
    }

    public final void onPlaybackReady() {
    }

    public void onShowWatermark(int watermarkSwitch, String watermarkName, int watermarkColor) {

        this.watermarkSwitch = watermarkSwitch;
        this.watermarkName = watermarkName;
        this.watermarkColor = watermarkColor;

        // Message 9 carries the values in its bundle, so the view is changed on the main-looper
        // handler rather than on the caller's thread.
        Message message = new Message();
        message.what = 9;
        Bundle bundle = message.getData();
        bundle.putInt("watermarkSwitch", watermarkSwitch);
        bundle.putString("watermarkName", watermarkName);
        bundle.putInt("watermarkColor", watermarkColor);
        handler.sendMessage(message);
    }

    public static void updateWatermark(ActivityScreenShow activityScreenShow,
                                       int watermarkSwitch, String watermarkName, int watermarkColor) {
        // A switch value of 0 hides the watermark; any other value shows it near the bottom-right
        // corner of a picRate-sized area centered on the screen.
        if (watermarkSwitch == 0) {
            activityScreenShow.watermarkView.setVisibility(View.GONE);
        } else {

            activityScreenShow.watermarkView.setText(watermarkName);
            activityScreenShow.watermarkView.setTextColor(watermarkColor);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) activityScreenShow.watermarkView
                    .getLayoutParams();
            activityScreenShow.watermarkView.setLayoutParams(layoutParams);
            // For a 1920x1080 screen and a 1280x720 cap, topMargin is 540 + 360 minus 28 dp and
            // rightMargin is (1920 - 1280) / 2 = 320. This puts the text at the right edge, just
            // above the bottom, of the centered 1280x720 area.
            layoutParams.topMargin = activityScreenShow.screenHeight / 2
                    + activityScreenShow.picRateHeight / 2 - (int) DeviceInfo.dpToPx(
                    activityScreenShow.getApplicationContext(), 28f);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.rightMargin = (activityScreenShow.screenWidth
                    - activityScreenShow.picRateWidth) / 2;

            activityScreenShow.watermarkView.setVisibility(View.VISIBLE);
        }
    }

}
