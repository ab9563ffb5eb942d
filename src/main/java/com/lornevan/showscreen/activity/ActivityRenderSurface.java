/*
 * Decodes AVC frames pushed by SocketServerManager through ScreenDataListener and renders them
 * full screen on a SurfaceView with a MediaCodec decoder. The activity registers as the listener
 * in onResume and clears it in onPause or on back. feedFrame drops frames while surfaceReady is
 * false; otherwise it feeds them, or on an orientation or size mismatch releases the codec and
 * posts a message to RenderHandler. initMediaCodec builds the codec once a valid surface exists,
 * and surfaceChanged rebuilds it. The server's stored config and key frames precede a new codec's
 * first frame; init and release serialize on lock.
 */
package com.lornevan.showscreen.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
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
import app.listener.ScreenDataListener;

import app.projector.settings.RenderHandler;
import audio.socket.SocketServerManager;
import app.state.AppState;

import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;
import com.lornevan.source.activity.SourceMainNewActivity;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ActivityRenderSurface extends Activity implements SurfaceHolder.Callback, View.OnClickListener, ScreenDataListener {

    private static final String TAG = "ActivityRenderSurface";

    /**
     * Flags passed to MediaCodec.configure; 0 leaves CONFIGURE_FLAG_ENCODE unset, so the codec is
     * set up as a decoder.
     */
    public static final int defaultFlag;

    public Surface surface;
    public SurfaceView surfaceView;
    public MediaCodec mediaCodec;
    public MediaCodec.BufferInfo bufferInfo;
    /**
     * Scratch state reused by every feedInput call, holding only the latest buffers, indexes and
     * info.
     */
    public ByteBuffer[] inputBuffers;
    public ByteBuffer inputBuffer;
    public int inputBufferIndex;
    public int outputBufferIndex;
    /**
     * Size the running codec was built for, compared with each frame's size; zeroed on an
     * orientation change, so the next frame always counts as a size change.
     */
    public int picWidth;
    public int picHeight;
    public int screenWidth;
    public int screenHeight;
    /**
     * Largest size the decoder format may take, also used to place the watermark over the centered
     * picture.
     */
    public int picRateWidth = 0;
    public int picRateHeight = 0;
    /**
     * While false, feedFrame drops every frame; cleared when the surface is destroyed and whenever
     * feedFrame tears the codec down.
     */
    public boolean surfaceReady = false;
    public float scale = 1.0f;
    /**
     * Zero-length array used only as the monitor for initMediaCodec and releaseMediaCodec.
     */
    public final byte[] lock = new byte[0];

    public TextView watermarkView;
    /**
     * True after each codec start until the config frame has been fed, so every new codec gets the
     * config and key frames before ordinary frames.
     */
    public boolean needsConfigFeed;
    /**
     * Counts frames between debug log lines; with AppState.debug on, every 181st frame is logged
     * and the count restarts.
     */
    public int frameCount = 0;
    public int watermarkSwitch;
    public String watermarkName;
    public int watermarkColor;

    public SharedPreferences preferences;
    public Handler handler;

    /**
     * Only the picture size, orientation state and buffer decide what happens; rotation, frameType
     * and the device size appear only in the debug log.
     */
    public void feedFrame(int rotation, int frameType, int width, int height, int picWidth2, int picHeight2, byte[] buffer) {
        if (!surfaceReady) {
            return;
        }
        // Orientation the frame needs, taken from its picture size; a square picture counts as
        // portrait.
        int direction = picWidth2 > picHeight2 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        int requestedOrientation = getRequestedOrientation();
        Message message;
        // A 1920x1080 frame arriving while the activity is portrait is dropped: the codec is
        // released, the recorded size zeroed, and message 2 with LANDSCAPE in arg1 is posted.
        if (direction == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            surfaceReady = false;
            releaseMediaCodec();
            picHeight = 0;
            picWidth = 0;
            message = new Message();
            message.what = 2;
            message.arg1 = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            handler.sendMessage(message);
            return;
        }
        if (direction == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            surfaceReady = false;
            releaseMediaCodec();
            picHeight = 0;
            picWidth = 0;
            message = new Message();
            message.what = 2;
            message.arg1 = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            handler.sendMessage(message);
            return;
        }
        // Frames are decoded only when a codec exists and was built for exactly this picture size.
        if (mediaCodec != null && picWidth == picWidth2 && picHeight == picHeight2) {
            try {
                byte[] frame = buffer;
                // If no config frame has arrived yet, needsConfigFeed stays true and the check
                // repeats on the next frame.
                if (!needsConfigFeed || SocketServerManager.getInstance(null).codecConfigFrame == null) {
                    frameCount++;
                    if (AppState.debug && frameCount > 180) {
                        Log.i(TAG, "===> surfaceValid " + surfaceReady + ", frameType " + frameType
                                + ", mediaCodec " + mediaCodec + ", picWidth " + picWidth2
                                + ", picHeight" + picHeight2 + ", angle " + rotation
                                + ", deviceWidth " + width + ", deviceHeight " + height
                                + ", buf len " + buffer.length + ".");
                        frameCount = 0;
                    }
                } else {
                    needsConfigFeed = false;
                    byte[] configFrame = SocketServerManager.getInstance(null).codecConfigFrame.payload;
                    Log.i(TAG, "Feed config frame.");
                    feedInput(configFrame);
                    feedKeyFrame();
                }
                // The current frame is fed after any config and key frames, in both branches.
                feedInput(frame);
            } catch (Exception e) {
                // Any failure, including a frame too large for the input buffer, releases the
                // codec; the next frame then finds no codec and takes the rebuild branch below.
                Log.e(TAG, "MediaCodec decoder:", e);
                releaseMediaCodec();
            }
        } else {
            // Posts message 3 with the new width and height in arg1 and arg2, and drops this
            // frame.
            Log.i(TAG, "old->picWidth*picHeight: " + picWidth + "*" + picHeight + ", new->picWidth*picHeight "
                    + picWidth2 + "*" + picHeight2 + ".");
            surfaceReady = false;
            releaseMediaCodec();
            message = new Message();
            message.arg1 = picWidth2;
            message.arg2 = picHeight2;
            message.what = 3;
            handler.sendMessage(message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, this + " onCreate()");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_FULLSCREEN is both the value and the mask, so only that window flag is changed.
        int status = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(status, flag);
        setContentView(R.layout.render_surface);

        preferences = ((MainApplication) getApplication()).preferences;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        Log.i(TAG, "screenWidth " + screenWidth + ", screenHeight " + screenHeight + ".");

        watermarkView = (TextView) findViewById(R.id.watermark);

        surfaceView = (SurfaceView) findViewById(R.id.mainDeviceSurfaceView);
        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);

        // The handler runs on the main looper, so messages posted from feedFrame and setWatermark
        // are handled on the UI thread.
        handler = new RenderHandler(this, getMainLooper());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult(): requestCode " + requestCode);
        // Request 3 releases the codec only when the result code is 1; request 4 closes this
        // screen and reorders SourceMainNewActivity to the front.
        if (requestCode == 0x03) {
            if (resultCode == 1) {
                releaseMediaCodec();
            }
        } else if (requestCode == 0x04) {
            finish();
            Intent query = new Intent(getApplicationContext(), SourceMainNewActivity.class);
            query.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(query);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, this + ": onDestroy()");
        // releaseMediaCodec does nothing when the codec is already null, so a second call after
        // onPause has no effect.
        releaseMediaCodec();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back clears the listener and stops the server's client thread before returning to
            // the main activity.
            SocketServerManager.getInstance(null).setScreenDataInterface(null);
            SocketServerManager.getInstance(null).stopClientThread();
            finish();
            Intent query = new Intent(getApplicationContext(), SourceMainNewActivity.class);
            query.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(query);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause()");
        // The listener is cleared before the codec is released; once onResume registers again, the
        // next frame finds no codec and, if surfaceReady is still true, posts message 3.
        SocketServerManager.getInstance(null).setScreenDataInterface(null);
        releaseMediaCodec();
    }

    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()");
        SocketServerManager.getInstance(null).setScreenDataInterface(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, "Surface changed. Orientation " + getRequestedOrientation()
                + ", Surface width " + width + ", Surface height " + height
                + ". picRateWidth " + picRateWidth + ", picRateHeight " + picRateHeight + ".");
        // A nonzero picWidth means a picture size is known, so the codec is rebuilt against the
        // changed surface; message 7 is posted either way.
        if (picWidth != 0) {
            releaseMediaCodec();
            initMediaCodec(picWidth, picHeight);
        }
        handler.sendEmptyMessage(7);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "Surface created.");
        // Only the surface is kept here; the codec is built later through initMediaCodec.
        surface = holder.getSurface();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "Surface destroyed.");
        // The codec is left running; feedFrame simply drops frames from now on.
        surfaceReady = false;
    }

    public final void placeholder() {

    }

    public final void initMediaCodec(int picWidth2, int picHeight2) {

        synchronized (lock) {

            // Returns without building when a codec already exists or the surface is missing or
            // invalid; the log shows the surface's validity, or null when there is none.
            if (mediaCodec != null || this.surface == null || !this.surface.isValid()) {
                Log.e(TAG, " Init MediaCodec failed: mSurface "
                        + (this.surface != null ? this.surface.isValid() : null));
                return;
            }

            try {
                MediaFormat format;
                // If either dimension exceeds the limit, both are replaced: with a 1280x720 limit,
                // a 1920x1080 picture gets a 1280x720 format, while a 1280x720 picture keeps its
                // own size.
                if (picWidth2 > picRateWidth || picHeight2 > picRateHeight) {
                    Log.i(TAG, "Create MediaCodec format: picRateWidth " + picRateWidth + ", picRateHeight " + picRateHeight + ".");
                    format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, picRateWidth, picRateHeight);
                } else {
                    Log.i(TAG, "Create MediaCodec format: picWidth " + picWidth2 + ", picHeight " + picHeight2 + ".");
                    format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, picWidth2, picHeight2);
                }

                mediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                // Each frame later queued in feedInput must fit in an input buffer of this many
                // bytes.
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2091008);
                // Passing the surface makes the decoder render straight to it, which is why the
                // color format is COLOR_FormatSurface and no output bytes are read.
                mediaCodec.configure(format, surface, null, defaultFlag);
                mediaCodec.start();
                needsConfigFeed = true;

                Log.i(TAG, "Init MediaCodec completed.");
            } catch (IOException e) {
                Log.e(TAG, "Init decoder:", e);
            }
        }
    }

    public final void feedInput(byte[] buf) {

        inputBuffers = mediaCodec.getInputBuffers();

        // A negative timeout blocks until an input buffer is free, so this call can wait on the
        // decoder.
        inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);
        // 有可用数据流
        if (inputBufferIndex >= 0) {
            inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            // put throws BufferOverflowException when buf is larger than the buffer, which
            // feedFrame catches.
            inputBuffer.put(buf);
            // Every frame is queued with presentation time 0 and no flags.
            mediaCodec.queueInputBuffer(inputBufferIndex, 0, buf.length, 0, 0);

            bufferInfo = new MediaCodec.BufferInfo();
            // Output is drained without waiting; the loop ends on the first negative index, such
            // as INFO_TRY_AGAIN_LATER or a format or buffers change notice, so a frame may be
            // rendered on a later call.
            outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            // 渲染解码出来的数据流
            while (outputBufferIndex >= 0) {
                mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
                outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            }
        }
    }

    public void releaseMediaCodec() {

        synchronized (lock) {
            if (mediaCodec != null) {
                // stop and release are tried separately so a failing stop still lets release run,
                // and the field is cleared either way.
                try {
                    mediaCodec.stop();
                } catch (Exception e) {
                    Log.e(TAG, "release Media Codec:", e);
                }
                try {
                    mediaCodec.release();
                } catch (Exception e) {
                    Log.e(TAG, "release Media Codec:", e);
                }
                mediaCodec = null;
                Log.i(TAG, "Release MediaCodec completed.");
            }
        }
    }

    public void feedKeyFrame() {
        if (SocketServerManager.getInstance(null).keyFrame != null) {
            Log.i(TAG, "Feed key frame.");
            byte[] buf = SocketServerManager.getInstance(null).keyFrame.payload;
            // Counts down from 0x1f to 1, so the stored key frame is queued 31 times.
            for (int i = 0x1f; i > 0; i--) {
                feedInput(buf);
            }
            Log.i(TAG, "Feed key frame completed.");
        }
    }

    /**
     * Stores the values and posts message 9 carrying them in a Bundle, so the watermark view
     * changes on the main thread; getData creates the Bundle when the message has none.
     */
    public void setWatermark(int watermarkSwitch2, String watermarkName2, int watermarkColor2) {
        watermarkSwitch = watermarkSwitch2;
        watermarkName = watermarkName2;
        watermarkColor = watermarkColor2;
        Message msg = new Message();
        msg.what = 9;
        Bundle bundle = msg.getData();
        bundle.putInt("watermarkSwitch", watermarkSwitch2);
        bundle.putString("watermarkName", watermarkName2);
        bundle.putInt("watermarkColor", watermarkColor2);
        handler.sendMessage(msg);
    }

    /**
     * Changes views, so it must run on the main thread; an enable value of 0 only hides the label.
     * Otherwise the label sits at the lower right of a picture centered on screen. On a 1080x1920
     * screen with a 1080x608 limit and density 3, topMargin is 960 + 304 - 84 = 1180 and
     * rightMargin is 0.
     */
    public static void applyWatermark(ActivityRenderSurface renderSurface, int enable, String name, int color) {
        if (enable == 0) {
            renderSurface.watermarkView.setVisibility(View.GONE);
        }  else {
            renderSurface.watermarkView.setText(name);
            renderSurface.watermarkView.setTextColor(color);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) renderSurface.watermarkView.getLayoutParams();
            renderSurface.watermarkView.setLayoutParams(params);
            params.topMargin = renderSurface.screenHeight / 2 + renderSurface.picRateHeight / 2
                    - (int) DeviceInfo.dpToPx(renderSurface.getApplicationContext(), 28.0f);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.rightMargin = (renderSurface.screenWidth - renderSurface.picRateWidth) / 2;

            renderSurface.watermarkView.setVisibility(View.VISIBLE);
        }
    }

    static {
        defaultFlag = 0;
    }

}
