/*
 * Sound page of ActivitySetting. It inflates the layout, takes the shared preferences from
 * MainApplication and shows the sound on/off state and which of two sources is selected. It also
 * wires the listeners that write those choices back. Views and the editor sit in public fields so
 * the listener classes can reach them. The mode given at construction decides whether the first
 * source may appear selected.
 */
package app.projector.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lornevan.projector_source.R;
import com.lornevan.showscreen.activity.ActivitySetting;
import com.lornevan.source.MainApplication;

public class SoundSettingsFragment extends Fragment {

    public ActivitySetting activity;
    /**
     * Only mode 2 lets a stored SOUND_SELECT of 1 show as selected.
     */
    public int mode;
    public MainApplication app;
    public SharedPreferences prefs;
    /**
     * A single editor shared with the listeners; RecordOutClickListener puts and commits through
     * it.
     */
    public SharedPreferences.Editor prefsEditor;
    public ImageView soundSwitch;
    public LinearLayout recordInPart;
    public ImageView recordInImage;
    public TextView recordInToast;
    public LinearLayout recordOutPart;
    public ImageView recordOutImage;
    public TextView recordOutToast;

    /**
     * Only activity and mode are set here; the preferences and views are filled in by
     * onCreateView.
     */
    public SoundSettingsFragment(ActivitySetting act, int mod) {
        activity = act;
        mode= mod;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sound, container, false);

        // Needs the fragment to be attached, and the application must be a MainApplication or the
        // cast throws.
        app = (MainApplication)getActivity().getApplication();
        prefs = app.preferences;
        prefsEditor = prefs.edit();

        soundSwitch = view.findViewById(R.id.sound_switch);
        recordInPart = view.findViewById(R.id.record_in_part);
        recordInImage = view.findViewById(R.id.imageView_record_in);
        LinearLayout recordInExpand = view.findViewById(R.id.record_in_expand);
        ImageView recordInSwitch = view.findViewById(R.id.record_in_switch);
        recordInToast = view.findViewById(R.id.sound_record_in_toast);
        recordOutPart = view.findViewById(R.id.record_out_part);
        recordOutImage = view.findViewById(R.id.imageView_record_out);
        LinearLayout recordOutExpand = view.findViewById(R.id.record_out_expand);
        ImageView recordOutSwitch = view.findViewById(R.id.record_out_switch);
        recordOutToast = view.findViewById(R.id.sound_record_out_toast);

        // Any stored value other than 0 counts as on and is tagged 1, so the tag always holds 0 or
        // 1.
        int ss = prefs.getInt("SOUND_SWITCH", 0);
        if (ss == 0) { // off
            soundSwitch.setTag(0);
            soundSwitch.setImageResource(R.drawable.svg_sound_close);
        } else { // on
            soundSwitch.setTag(1);
            soundSwitch.setImageResource(R.drawable.svg_sound_open);
        }
        soundSwitch.setOnClickListener(new SoundSwitchClickListener(this));

        // Unset defaults to 2. A stored 1 in mode 1 is shown as 2, but the preference itself is
        // not rewritten here.
        int sm = prefs.getInt("SOUND_SELECT", 2);
        // Selection 1 is only kept in mode 2.
        if (mode != 2 && sm == 1) {
            sm = 2;
        }
        // Any value other than 1 shows the out image.
        if (sm == 1) {
            recordInImage.setVisibility(View.VISIBLE);
            recordOutImage.setVisibility(View.INVISIBLE);
        } else {
            recordInImage.setVisibility(View.INVISIBLE);
            recordOutImage.setVisibility(View.VISIBLE);
        }
        recordInPart.setOnClickListener(new SoundSelectClickListener(this));
        recordOutPart.setOnClickListener(new RecordOutClickListener(this));

        // Makes links inside the two hint texts clickable.
        recordInToast.setMovementMethod(LinkMovementMethod.getInstance());
        recordOutToast.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }
}
