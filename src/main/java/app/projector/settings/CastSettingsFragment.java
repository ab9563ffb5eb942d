/*
 * Shows and stores the cast video settings: a frame rate from a seek bar, one of four resolutions
 * from tappable rows, and a quality handled by a touch listener on a progress bar. The values live
 * in the application's shared preferences under FPS, RESOLUTION and VIDEO_QUALITY. onCreateView
 * loads them, shows defaults in place of premium choices for non-VIP users, and wires up listeners
 * that each hold this fragment. After a listener commits a new value it calls applyCastSettings,
 * which reads all three values back and sends them to the local encoder or over the remote device
 * bridge.
 */
package app.projector.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import app.projection.control.ProjectionControlServer;
import app.projection.control.ScreenEncoder;
import audio.socket.ClientSocketThread;

import com.lornevan.projector_source.R;
import com.lornevan.showscreen.activity.ActivitySetting;
import com.lornevan.source.MainApplication;

import java.math.BigDecimal;

public class CastSettingsFragment extends Fragment {
    public ActivitySetting activity;
    public int vipLevel;
    public MainApplication app;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    // Preference widgets
    public ConstraintLayout containerSet;
    public View divider;
    public SeekBar fpsSeekBar;
    public TextView fpsText;
    /**
     * Frame rate shown when the view was created, after clamping, so it can differ from the stored
     * FPS preference.
     */
    public int fps;

    // control widget
    public ProgressBar progressBar;
    public LinearLayout resolution480Layout;
    public LinearLayout resolution640Layout;
    public LinearLayout resolution720Layout;
    public LinearLayout resolution1080Layout;
    public ImageView mark480Image;
    public ImageView mark640Image;
    public ImageView mark720Image;
    public ImageView mark1080Image;

    /**
     * Only vipLevel 2 unlocks premium choices; any other value makes onCreateView show 30 fps and
     * 480 in place of stored premium values, and makes the 720 and 1080 listeners show a toast
     * instead.
     */
    public CastSettingsFragment(ActivitySetting activity, int vipLevel) {
        this.activity = activity;
        this.vipLevel = vipLevel;
    }

    /**
     * Converting through Double.toString keeps the short decimal form, and the result is rounded
     * half-up to 10 places; for example, divide2(1, 3) gives 0.3333333333.
     */
    public static double divide2(double v1, double v2) {
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));

        return b1.divide(b2, 10, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * True for any quality other than 1, 2 or 3, including 0 and negative values.
     */
    public static boolean isInvalidQuality(int quality) {
        return quality != 1
                && quality != 2
                && quality != 3;
    }

    /**
     * Every value other than 480 and 640 counts as premium, so an unknown stored value such as 0
     * also shows as 480 for non-VIP users.
     */
    public static boolean isHighResolution(int resolution) {
        return resolution != 480
                && resolution != 640;
    }

    public static boolean isNonDefaultFps(int fpsValue) {
        return fpsValue != 30;
    }

    /**
     * Exact decimal product; multiply2(0.1, 3) gives 0.3, where plain double math gives
     * 0.30000000000000004.
     */
    public static double multiply2(double d1, double d2) {
        BigDecimal b1 = new BigDecimal(Double.toString(d1));
        BigDecimal b2 = new BigDecimal(Double.toString(d2));
        return b1.multiply(b2).doubleValue();
    }

    /**
     * Needs onCreateView to have run first, because prefs is assigned there. Local connected
     * devices take priority over a remote connection, and with neither nothing is sent; quality
     * and resolution pass through ClientSocketThread's converters, and fps is passed unchanged.
     */
    public final void applyCastSettings() {
        if (activity.hasConnectedDevices()) {
            int quality = prefs.getInt("VIDEO_QUALITY", 3);
            int resolution = prefs.getInt("RESOLUTION", 480);
            int fpsValue = prefs.getInt("FPS", 30);
            // Only encode type 1 reaches ScreenEncoder; any other type is logged, and the new
            // settings are not applied locally.
            if (ProjectionControlServer.getInstance(null).encodeType != 1) {
                Log.e("ActivitySetting",
                        new StringBuilder("### unknown Projection encode type: ")
                                .append(ProjectionControlServer.getInstance(null).encodeType).toString());
            } else {
                ScreenEncoder.getInstance(activity.app).setVideoParams(
                        ClientSocketThread.toLevelValue(quality), ClientSocketThread.toResolutionCode(resolution), fpsValue);
            }
        } else if (activity.isConnectedToRemoteDevice()) {
            int quality = prefs.getInt("VIDEO_QUALITY", 3);
            int resolution = prefs.getInt("RESOLUTION", 480);
            int fpsValue = prefs.getInt("FPS", 30);
            activity.app.deviceBridge.updateProperties(
                    ClientSocketThread.toLevelValue(quality), ClientSocketThread.toResolutionCode(resolution), fpsValue);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cast, container, false);

        app = (MainApplication) getActivity().getApplication();
        prefs = app.preferences;
        // One editor is created here and shared by every listener, which all commit through it.
        prefsEditor = prefs.edit();

        containerSet = view.findViewById(R.id.container_set);
        progressBar = view.findViewById(R.id.progressBar);
        divider = view.findViewById(R.id.view3);
        fpsSeekBar = view.findViewById(R.id.progressBar2);
        fpsText = view.findViewById(R.id.tv_fps);
        resolution480Layout = view.findViewById(R.id.LinearLayout480);
        resolution640Layout = view.findViewById(R.id.LinearLayout640);
        resolution720Layout = view.findViewById(R.id.LinearLayout720);
        resolution1080Layout = view.findViewById(R.id.LinearLayout1080);
        mark480Image = view.findViewById(R.id.imageView_480);
        mark640Image = view.findViewById(R.id.imageView_640);
        mark720Image = view.findViewById(R.id.imageView_720);
        mark1080Image = view.findViewById(R.id.imageView_1080);

        ViewTreeObserver observer = containerSet.getViewTreeObserver();
        observer.addOnPreDrawListener(new ProgressBarPreDrawListener(this));

        progressBar.setOnTouchListener(new VideoQualityTouchListener(this));

        // fps
        fps = prefs.getInt("FPS", 30);
        // Display-only clamp: a non-VIP user with a stored 60 sees 30, and the FPS preference
        // itself is left as 60.
        if (vipLevel != 2 && isNonDefaultFps(fps)) fps = 30;

        fpsText.setText(new StringBuilder("").append(fps).toString());
        // The seek bar is offset by 20, so 30 fps becomes progress 10 and progress 0 stands for 20
        // fps.
        fpsSeekBar.setProgress(fps - 20);
        fpsSeekBar.setOnSeekBarChangeListener(new FpsSeekBarListener(this));

        // resolution
        int resolution = prefs.getInt("RESOLUTION", 480);
        // For example, a non-VIP user with a stored 1080 sees the 480 mark, while VIP users and
        // stored 480 or 640 values pass through unchanged.
        int selectedResolution = (vipLevel != 2 && isHighResolution(resolution)) ? 480 : resolution;
        setResolutionIcons(selectedResolution);


        resolution480Layout.setOnClickListener(new Resolution480ClickListener(this));
        resolution640Layout.setOnClickListener(new Resolution640ClickListener(this));
        resolution720Layout.setOnClickListener(new Resolution720Listener(this));
        resolution1080Layout.setOnClickListener(new Resolution1080Listener(this));

        return view;
    }

    /**
     * The 480 and 640 marks are shown or hidden. The 720 and 1080 marks stay visible and switch
     * between the svg_vip badge and the svg_blue_hook, which marks the selected row. Values other
     * than the four sizes change nothing.
     */
    public void setResolutionIcons(int resolution) {
        switch (resolution) {
            case 480:
                mark480Image.setVisibility(View.VISIBLE);
                mark640Image.setVisibility(View.INVISIBLE);
                mark720Image.setVisibility(View.VISIBLE);
                mark720Image.setImageResource(R.drawable.svg_vip);
                break;
            case 640:
                mark480Image.setVisibility(View.INVISIBLE);
                mark640Image.setVisibility(View.VISIBLE);
                mark720Image.setVisibility(View.VISIBLE);
                mark720Image.setImageResource(R.drawable.svg_vip);
                break;
            case 720:
                mark480Image.setVisibility(View.INVISIBLE);
                mark640Image.setVisibility(View.INVISIBLE);
                mark720Image.setVisibility(View.VISIBLE);
                mark720Image.setImageResource(R.drawable.svg_blue_hook);
                break;
            case 1080:
                mark480Image.setVisibility(View.INVISIBLE);
                mark640Image.setVisibility(View.INVISIBLE);
                mark720Image.setVisibility(View.VISIBLE);
                mark720Image.setImageResource(R.drawable.svg_vip);
                mark1080Image.setVisibility(View.VISIBLE);
                mark1080Image.setImageResource(R.drawable.svg_blue_hook);
                return;
            default:
                return;
        }
        // Reached only from the 480, 640 and 720 cases, which break; the 1080 case returns early
        // after giving its own mark the hook.
        mark1080Image.setVisibility(View.VISIBLE);
        mark1080Image.setImageResource(R.drawable.svg_vip);
    }

}
