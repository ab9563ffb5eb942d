package com.lornevan.source.activity.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lornevan.projector_source.R;
import com.lornevan.source.activity.BaseFragment;
import com.lornevan.source.adapter.SystemSettingAdvanceAdapter;
import com.lornevan.source.adapter.SystemSettingDetailAdapter;
import com.lornevan.source.utils.CommonTitle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 系统设置详情
 *
 */
public class SystemSettingDetailFragment extends BaseFragment {
    /**
     * Rows of the current page. Every getFunctionList call reassigns it, and the item-click
     * listener clears and re-marks whatever maps it holds at click time.
     */
    List<Map<String, Object>> list;
    /**
     * Opened in initLayout, and every read and write in this class goes through it, so nothing
     * that touches preferences may run before initLayout has set it.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Page selector read from the fragment arguments; the item-click listener's switch also
     * depends on it.
     */
    private int type;
    private static final String TAG = "SystemSettingDetailFragment";

    //图像setting 资源
    private int[] images = {R.string.setting_image_high, R.string.setting_image_normal, R.string.setting_image_low};
    /**
     * Values line up with the label array by index; the chosen one is stored under "encoderimage"
     * and compared back on load.
     */
    private int[] imagesValues = {0, 1, 2};

    private int[] fbls = {R.string.setting_fbl_720p, R.string.setting_fbl_640p};
    /**
     * Stored under "encoderfbl"; index 0 is the 720P label and index 1 the other resolution label.
     */
    private int[] fblsValues = {0, 1};

    /**高级*/
    private int[] advances = {R.string.setting_encoder, R.string.setting_decoder, R.string.setting_render};
    /**
     * One entry per advanced row, in fixed order: 0 encoder, 1 decoder, 2 render. The click
     * handlers switch on this row index.
     */
    private int[] advanceValues = {0, 1, 2};

    /**
     * Advanced rows: each map holds all options of one row under suffixed keys "titleN", "valueN"
     * and "selectedN". After getFunctionList(3) it is the same object as list.
     */
    private List<Map<String, Object>> list_3;
    private int[] encoders = {R.string.setting_encoder_h1, R.string.setting_encoder_sfc};
    private int[] encodersValues = {0, 1};

    private int[] decoders = {R.string.setting_decoder_h1, R.string.setting_decoder_hf, R.string.setting_decoder_sfc};
    /**
     * Decoder value 2 is selectable only while the stored encoder is 1; getFunctionList disables
     * it when the encoder is 0.
     */
    private int[] decodersValues = {0, 1, 2};

    private int[] renders = {R.string.setting_render_hardware, R.string.setting_render_software};
    private int[] rendersValues = {0, 1};

    private int[] audioSwitch = {R.string.setting_audio_close, R.string.setting_audio_open};
    /**
     * Index 0 is the off label and index 1 the on label, matching the boolean "isAudioStart"
     * turned into 0 or 1 in getFunctionList.
     */
    private int[] audioSwitchValues = {0, 1};

    /**
     * Adapter for every page except the advanced one.
     */
    SystemSettingDetailAdapter adapter;
    /**
     * Set only on the advanced page, where the three IClick handlers refresh it.
     */
    private SystemSettingAdvanceAdapter adapter_advance;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.system_setting_detail_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getArguments() must be non-null or this throws. A missing "type" key reads as 0, which
        // leaves the title empty and produces an empty option list.
        type = getArguments().getInt("type");

        String title = "";
        switch (type) {
            case 1:// 图像
                title = getString(R.string.setting_image);
                break;
            case 2: // 分辨率
                title = getString(R.string.setting_fbl);
                break;
            case 3: // 高级
                title = getString(R.string.setting_advance);
                break;
            case 4: // 版权信息
                title = getString(R.string.setting_copyright);
                break;
            case 5: // 音频
                title = getString(R.string.setting_audio);
                break;
        }
        CommonTitle.initTitleLayout(R.drawable.menu_back, title, getActivity(), "configDetail");
        initLayout();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back leaves this page by swapping in a new SystemSettingFragment through CommonTitle.
        CommonTitle.changeCurrentFragment(new SystemSettingFragment(), getActivity());
    }

    public void initLayout() {
        // Opened here rather than at attach time, so every later getFunctionList call and handler
        // depends on initLayout having run first.
        sharedPreferences = getActivity().getSharedPreferences("td_preferences", Context.MODE_PRIVATE);

        // Views are found through the activity, which works because by onActivityCreated the
        // layout from onCreateView is attached.
        ListView listView = (ListView) getActivity().findViewById(R.id.settingGridView);
        if (type == 4) { // 版权信息
            listView.setVisibility(View.GONE);
            TextView textView = (TextView) getActivity().findViewById(R.id.settingCopyRightText);
            textView.setVisibility(View.VISIBLE);
            textView.setText(R.string.setting_copyright_detail);
        }

        if (type == 3) { // 高级
            list_3 = getFunctionList(3);

            // Handles clicks on the first option of an advanced row.
            IClick clickEncoderH = new IClick() {
                @Override
                public void listViewItemClick(int position, View v) {
                    Map<String, Object> map = list_3.get(position);
                    // Acts only when the option is "0". A click on an option already chosen ("1")
                    // or disabled ("-1") changes nothing, though the preferences are still logged.
                    if (map.get("selected0").equals("0")) {
                        map.put("selected0", "1");
                        map.put("selected1", "0");
                        // position is the row, not the option: 0 encoder, 1 decoder, 2 render.
                        switch (position) {
                            case 0:
                                //选择第一种编码
                                sharedPreferences.edit().putInt("encoder", 0).commit();
                                //第一种解码选中，SFC解码不可选
                                Map<String, Object> map1 = list_3.get(1);
                                // Choosing the first encoder forces decoder 0: the SFC decoder
                                // becomes disabled, the first decoder chosen and HF selectable.
                                map1.put("selected2", "-1");
                                map1.put("selected0", "1");
                                sharedPreferences.edit().putInt("decoder", 0).commit();
                                map1.put("selected1", "0");
                                //硬件渲染不可选时，恢复可选并选择软件渲染
                                Map<String, Object> map2 = list_3.get(2);
                                // Render changes only if hardware was disabled, which follows an
                                // SFC encoder choice. It is re-enabled with software kept
                                // selected, so "render" becomes 1; otherwise the existing render
                                // choice stays.
                                if (map2.get("selected0").equals("-1")) {
                                    map2.put("selected0", "0");
                                    map2.put("selected1", "1");
                                    sharedPreferences.edit().putInt("render", 1).commit();
                                }
                                break;
                            case 1:
                                //第一种解码
                                sharedPreferences.edit().putInt("decoder", 0).commit();
                                break;
                            case 2:
                                //硬件渲染
                                sharedPreferences.edit().putInt("render", 0).commit();
                                break;
                        }
                        // Redraw only after every affected row map is updated, so the adapter
                        // shows a consistent set.
                        adapter_advance.refresh(list_3);
                    }
                    printSharePrefence();
                }
            };

            // Handles clicks on the second option of an advanced row, with the same "0" guard on
            // "selected1".
            IClick clickEncoderSFC = new IClick() {
                @Override
                public void listViewItemClick(int position, View v) {
                    Map<String, Object> map = list_3.get(position);
                    if (map.get("selected1").equals("0")) {
                        map.put("selected1", "1");
                        map.put("selected0", "0");
                        switch (position) {
                            case 0:
                                //SFC编码
                                sharedPreferences.edit().putInt("encoder", 1).commit();
                                //前两种解码不可选，默认选择SFC解码
                                Map<String, Object> map1 = list_3.get(1);
                                // The SFC encoder locks the decoder row to option 2 and the render
                                // row to software. Example: from encoder 0, decoder 0, render 0
                                // this leaves encoder 1, decoder 2, render 1, with the other
                                // options of both rows set to "-1".
                                map1.put("selected0", "-1");
                                map1.put("selected1", "-1");
                                map1.put("selected2", "1");
                                sharedPreferences.edit().putInt("decoder", 2).commit();
                                //硬件渲染不可选，默认选择软件渲染
                                Map<String, Object> map2 = list_3.get(2);
                                map2.put("selected0", "-1");
                                map2.put("selected1", "1");
                                sharedPreferences.edit().putInt("render", 1).commit();
                                break;
                            case 1:
                                // HF 解码
                                sharedPreferences.edit().putInt("decoder", 1).commit();
                                break;
                            case 2:
                                // 软件渲染
                                sharedPreferences.edit().putInt("render", 1).commit();
                                break;
                        }
                        adapter_advance.refresh(list_3);
                    }
                    printSharePrefence();
                }
            };

            // Handles clicks on the third option; among the rows built by getFunctionList, only
            // the decoder row has a third option.
            IClick clickdecoderSFC = new IClick() {
                @Override
                public void listViewItemClick(int position, View v) {
                    Map<String, Object> map = list_3.get(position);
                    // Needs "selected2" to be "0". While the SFC decoder is disabled ("-1") or
                    // already chosen ("1"), the click only refreshes and logs.
                    if (map.get("selected2").equals("0")) {
                        map.put("selected0", "0");
                        map.put("selected2", "1");
                        map.put("selected1", "0");
                        sharedPreferences.edit().putInt("decoder", 2).commit();
                    }
                    // The refresh runs even when nothing changed, unlike the other two handlers.
                    adapter_advance.refresh(list_3);
                    printSharePrefence();
                }
            };

            // Handlers are passed in first, second, third option order. IClick reads the row
            // position from each clicked view's tag, so the views they are attached to need that
            // tag.
            adapter_advance = new SystemSettingAdvanceAdapter(getActivity(), advances, list_3, clickEncoderH, clickEncoderSFC, clickdecoderSFC);

            listView.setAdapter(adapter_advance);
        } else {
            // getFunctionList also assigns list, so list and the adapter's data start out as the
            // same maps.
            adapter = new SystemSettingDetailAdapter(getActivity(), getFunctionList(type));

            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                    // 还原其他选项的 状态
                    for (Map<String, Object> map : list) {
                        map.put("selected", "0");
                    }
                    adapter.refresh(list);
                    switch (type) {
                        case 1:// 图像
                            // The stored encoder decides which key the quality choice writes:
                            // encoder 0 writes a bitrate to "btl", any other value writes
                            // "sfcquality".
                            int encoder = sharedPreferences.getInt("encoder", 0);
                            // The cast assumes the adapter's items are the maps in list. Marking
                            // the map "1" is what the following refresh shows.
                            Map<String, Object> imgMap = (Map<String, Object>) parent.getItemAtPosition(position);
                            imgMap.put("selected", "1");
                            if (encoder == 0) {
                                //第一种编码，设置码率
                                int bitrate = 4096 * 1024;
                                // Options are told apart by comparing the row title with the
                                // localized label, so the labels must differ. Any title matching
                                // neither high nor normal is treated as low.
                                if (getString(R.string.setting_image_high).equals(imgMap.get("title").toString())) { // 高
                                    sharedPreferences.edit().putInt("encoderimage", 0).commit();
                                    sharedPreferences.edit().putInt("btl", bitrate).commit();

                                } else if (getString(R.string.setting_image_normal).equals(imgMap.get("title").toString())) { // 标准
                                    sharedPreferences.edit().putInt("encoderimage", 1).commit();
                                    sharedPreferences.edit().putInt("btl", bitrate / 2).commit();
                                } else { // 低
                                    sharedPreferences.edit().putInt("encoderimage", 2).commit();
                                    sharedPreferences.edit().putInt("btl", bitrate / 4).commit();
                                }
                            } else {
                                //SFC编码，设置质量参数 1、2、4
                                if (getString(R.string.setting_image_high).equals(imgMap.get("title").toString())) { // 高
                                    sharedPreferences.edit().putInt("encoderimage", 0).commit();
                                    sharedPreferences.edit().putInt("sfcquality", 1).commit();

                                } else if (getString(R.string.setting_image_normal).equals(imgMap.get("title").toString())) { // 标准
                                    sharedPreferences.edit().putInt("encoderimage", 1).commit();
                                    sharedPreferences.edit().putInt("sfcquality", 2).commit();
                                } else { // 低
                                    sharedPreferences.edit().putInt("encoderimage", 2).commit();
                                    sharedPreferences.edit().putInt("sfcquality", 4).commit();
                                }
                            }
                            adapter.refresh(list);
                            break;
                        case 2:// 分辨率
                            Map<String, Object> fblMap = (Map<String, Object>) parent.getItemAtPosition(position);
                            fblMap.put("selected", "1");
                            // 720P stores 1280x720; any other title stores 960x540. "encoderfbl" 0
                            // or 1 restores the selection next time.
                            if (getString(R.string.setting_fbl_720p).equals(fblMap.get("title").toString())) { // 720P
                                sharedPreferences.edit().putInt("encoderfbl", 0).commit();
                                sharedPreferences.edit().putInt("encoder_h", 720).commit();
                                sharedPreferences.edit().putInt("encoder_w", 1280).commit();
                            } else { // 960 * 540
                                sharedPreferences.edit().putInt("encoderfbl", 1).commit();
                                sharedPreferences.edit().putInt("encoder_h", 540).commit();
                                sharedPreferences.edit().putInt("encoder_w", 960).commit();
                            }
                            adapter.refresh(list);
                            break;
                        case 5: // 音频开关
                            Map<String, Object> audioMap = (Map<String, Object>) parent.getItemAtPosition(position);
                            audioMap.put("selected", "1");
                            // Stored as a boolean; getFunctionList turns it back into 0 or 1 to
                            // mark the row.
                            if (getString(R.string.setting_audio_close).equals(audioMap.get("title").toString())) { // 关
                                sharedPreferences.edit().putBoolean("isAudioStart", false).commit();
                            } else { // 开
                                sharedPreferences.edit().putBoolean("isAudioStart", true).commit();
                            }
                            adapter.refresh(list);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Logs the three advanced values after each advanced-page click; each reads as 0 when unset.
     */
    protected void printSharePrefence() {
        Log.i(TAG, "--------------------------");
        Log.i(TAG, "encoder:" + sharedPreferences.getInt("encoder", 0));
        Log.i(TAG, "decoder:" + sharedPreferences.getInt("decoder", 0));
        Log.i(TAG, "render:" + sharedPreferences.getInt("render", 0));
    }


    /**
     * 得到配置项集合
     *
     * @param type
     * @return
     */
    private List<Map<String, Object>> getFunctionList(int type) {
        // Replaces list with a new ArrayList on every call, dropping the maps a previous call
        // built. A type with no case here (4 or unknown) returns it empty.
        list = new ArrayList<Map<String, Object>>();
        switch (type) {
            case 1: // 图像
                // 得到之前的选择状态

                int image = sharedPreferences.getInt("encoderimage", 0);

                for (int j = 0; j < images.length; j++) {
                    Map<String, Object> map = new HashMap<String, Object>();

                    map.put("title", getString(images[j]));
                    map.put("value", imagesValues[j]);
                    // Only the option whose value equals the stored one gets "1". A stored value
                    // outside 0..2 leaves no option selected.
                    if (imagesValues[j] == image) {
                        map.put("selected", "1");
                    } else {
                        map.put("selected", "0");
                    }
                    list.add(map);
                }

                break;
            case 2:// 分辨率
                // 得到之前的选择状态
                sharedPreferences.getInt("encoder", 0);
                int fbl = sharedPreferences.getInt("encoderfbl", 0);

                for (int j = 0; j < fbls.length; j++) {
                    Map<String, Object> map = new HashMap<String, Object>();

                    map.put("title", getString(fbls[j]));
                    map.put("value", fblsValues[j]);
                    if (fblsValues[j] == fbl) {
                        map.put("selected", "1");
                    } else {
                        map.put("selected", "0");
                    }
                    list.add(map);
                }

                break;

            case 3:// 高级

                // Read once per build; the encoder value decides which decoder and render options
                // are disabled.
                int encoderSharedPreference = sharedPreferences.getInt("encoder", 0);
                int decoderSharedPreference = sharedPreferences.getInt("decoder", 0);
                int renderSharedPreference = sharedPreferences.getInt("render", 0);

                for (int i = 0; i < advanceValues.length; i++) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    // These counters always equal j, giving key suffixes 0, 1, 2 in array order.
                    int encoderIndex = 0;
                    int decoderIndex = 0;
                    int renderIndex = 0;
                    switch (i) {
                        case 0: //编码
                            for (int j = 0; j < encodersValues.length; j++) {
                                map.put("title" + encoderIndex, getString(encoders[j]));
                                map.put("value" + encoderIndex, encodersValues[j]);
                                if (encodersValues[j] == encoderSharedPreference) {
                                    map.put("selected" + encoderIndex, "1");
                                } else {
                                    map.put("selected" + encoderIndex, "0");
                                }
                                encoderIndex++;
                            }
                            break;
                        case 1: //解码
                            for (int j = 0; j < decodersValues.length; j++) {
                                map.put("title" + decoderIndex, getString(decoders[j]));
                                map.put("value" + decoderIndex, decodersValues[j]);
                                // The stored decoder gets "1". With encoder 1 every other decoder
                                // is "-1"; with encoder 0 only the SFC decoder (value 2) is "-1".
                                // For any other encoder value the unchosen keys are not set.
                                // Example: encoder 0, decoder 1 gives "0", "1", "-1".
                                if (decodersValues[j] == decoderSharedPreference) {
                                    map.put("selected" + decoderIndex, "1");
                                } else {
                                    if (encoderSharedPreference == 1) {
                                        //SFC编码时，未选中的解码不可选
                                        map.put("selected" + decoderIndex, "-1");
                                    } else if (encoderSharedPreference == 0) {
                                        //SFC解码不可选
                                        if (decodersValues[j] == 2) {
                                            map.put("selected" + decoderIndex, "-1");
                                        } else {
                                            map.put("selected" + decoderIndex, "0");
                                        }
                                    }
                                }
                                decoderIndex++;
                            }
                            break;
                        case 2: //渲染
                            for (int j = 0; j < rendersValues.length; j++) {
                                map.put("title" + renderIndex, getString(renders[j]));
                                map.put("value" + renderIndex, rendersValues[j]);
                                if (rendersValues[j] == renderSharedPreference) {
                                    map.put("selected" + renderIndex, "1");
                                } else {
                                    // With encoder 1 the unchosen render option is disabled.
                                    // Example: encoder 1, render 1 gives hardware "-1", software
                                    // "1".
                                    if (encoderSharedPreference == 1) {
                                        //SFC编码时，未选中的渲染方式不可选
                                        map.put("selected" + renderIndex, "-1");
                                    } else {
                                        map.put("selected" + renderIndex, "0");
                                    }
                                }
                                renderIndex++;
                            }
                            break;
                    }
                    // Row maps are added as encoder, decoder, render, matching the positions the
                    // click handlers switch on.
                    list.add(map);
                }

                break;

            case 5:// 音频开关
                // 得到之前的选择状态
                boolean isAudioStart = sharedPreferences.getBoolean("isAudioStart", false);
                // Maps the boolean to the option index: false 0 (off), true 1 (on). A missing key
                // counts as off.
                int flag = 0;
                if (isAudioStart) {
                    flag = 1;
                }

                for (int j = 0; j < audioSwitch.length; j++) {
                    Map<String, Object> map = new HashMap<String, Object>();

                    map.put("title", getString(audioSwitch[j]));
                    map.put("value", audioSwitchValues[j]);
                    if (audioSwitchValues[j] == flag) {
                        map.put("selected", "1");
                    } else {
                        map.put("selected", "0");
                    }
                    list.add(map);
                }

                break;
        }
        return list;
    }

    /**
     * Base for the advanced handlers: onClick unboxes the view's tag as the row position. A view
     * with no tag throws NullPointerException, and a non-Integer tag throws ClassCastException.
     */
    public abstract class IClick implements View.OnClickListener {

        /**
         * position is the advanced row index taken from the tag; v is the clicked view.
         */
        public abstract void listViewItemClick(int position, View v);

        @Override
        public void onClick(View v) {
            listViewItemClick((Integer) v.getTag(), v);
        }
    }
}
