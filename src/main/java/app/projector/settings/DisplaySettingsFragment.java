/*
 * Hosts the watermark settings: an on/off image button, an editable name and a color button,
 * backed by the WATERMARK_SWITCH, WATERMARK_NAME and WATERMARK_COLOR preferences. onCreateView
 * reads the stored values and shows defaults in place of VIP-only choices for non-VIP users. It
 * hands this fragment to listeners that change the widgets, commit through the shared prefsEditor
 * and then call applyWatermark, which sends the values on a background task.
 */
package app.projector.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lornevan.projector_source.R;
import com.lornevan.showscreen.activity.ActivitySetting;
import com.lornevan.source.MainApplication;

public class DisplaySettingsFragment extends Fragment {
    public ActivitySetting activity;
    public int vipLevel;
    public MainApplication app;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    /**
     * Only vipLevel 2 lets the user turn the watermark off, rename it or recolor it; any other
     * value loads the defaults.
     */
    public DisplaySettingsFragment(ActivitySetting activity, int vipLevel) {
        this.activity = activity;
        this.vipLevel = vipLevel;
    }

    // control widget
    public ImageView soundSwitch;
    public EditText watermarkEdit;
    public ImageView editButton;
    public TextView colorButton;
    /**
     * The current color, kept in step with the preference by the color picker.
     */
    public int watermarkColor;

    /**
     * Queues the update on MainApplication.threadPool. Local connected devices (one-to-many) take
     * priority over a remote connection (1:1), and with neither nothing is sent, though callers
     * have already saved prefs.
     */
    public static void applyWatermark(DisplaySettingsFragment settings, int watermarkSwitch, String watermarkString, int watermarkColor) {
        if (settings.activity.hasConnectedDevices()) {
            MainApplication.threadPool.execute(
                    new WatermarkOneToManyTask(settings.activity, watermarkSwitch, watermarkString, watermarkColor));

        } else if (settings.activity.isConnectedToRemoteDevice()) {
            MainApplication.threadPool.execute(
                    new WatermarkOneToOneTask(settings.activity, watermarkSwitch, watermarkString, watermarkColor));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_display, container, false);

        app = (MainApplication) getActivity().getApplication();
        prefs = app.preferences;
        prefsEditor = prefs.edit();

        soundSwitch = view.findViewById(R.id.watermark_switch);
        watermarkEdit = view.findViewById(R.id.editText2);
        editButton = view.findViewById(R.id.imageView2);
        colorButton = view.findViewById(R.id.color_btn);

        // watermark switch
        int soundSwitchValue = prefs.getInt("WATERMARK_SWITCH", 1);
        // Non-VIP users cannot keep the watermark off: a stored 0 is shown as 1, though the
        // preference itself stays 0.
        if(vipLevel != 2 && soundSwitchValue == 0) {
            soundSwitchValue = 1;
        }
        if (soundSwitchValue == 0) {
            // The tag holds the state as an Integer, and SoundSwitchListener reads it to choose
            // the next state.
            soundSwitch.setTag(0);
            soundSwitch.setImageResource(R.drawable.svg_sound_close);
        } else {
            soundSwitch.setTag(1);
            soundSwitch.setImageResource(R.drawable.svg_sound_open);
        }
        soundSwitch.setOnClickListener(new SoundSwitchListener(this));

        // watermark edit
        watermarkEdit.setEnabled(false);
        String watermarkName = prefs.getString("WATERMARK_NAME", getString(R.string.text_default_watermark_name));
        if(vipLevel != 2) watermarkName = getString(R.string.text_default_watermark_name);
        // An empty name leaves the field as the layout defines it; otherwise the text is set and
        // the cursor is placed at the end.
        if (!watermarkName.equals("")) {
            watermarkEdit.setText(watermarkName);
            watermarkEdit.setSelection(watermarkName.length());
        }
        editButton.setOnClickListener(new WatermarkEditListener(this));

        // The watcher is attached after setText, so loading the stored name does not commit it or
        // send it again.
        WatermarkTextWatcher textWatcher = new WatermarkTextWatcher(this);
        watermarkEdit.addTextChangedListener(textWatcher);

        // color picker
        watermarkColor = prefs.getInt("WATERMARK_COLOR", 0xFFD9D9D9);
        // Non-VIP users always see the default color.
        if(vipLevel != 2) watermarkColor = 0xFFD9D9D9;
        colorButton.setBackgroundColor(watermarkColor);
        colorButton.setOnClickListener(new ColorPickerClickListener(this));

        return view;
    }

}
