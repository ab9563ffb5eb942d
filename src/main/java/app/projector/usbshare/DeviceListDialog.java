/*
 * Backs a device-picking dialog whose view fields are assigned by other code, since nothing here
 * creates them. setDevices turns raw maps into DeviceInfo entries without drawing anything, and
 * refreshDeviceList must then be called to rebuild one row per entry. A row click goes through a
 * ClickHandler, which drops fast repeat clicks using a static timestamp. Accepted clicks record
 * selectedName and send a connect broadcast limited to this app's package. The panels and
 * scrollView must be set before setScrollMode, setDevices or refreshDeviceList run.
 */
package app.projector.usbshare;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lornevan.projector_source.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceListDialog {

    public Context context;
    public Dialog dialog;
    public LinearLayout headerPanel;
    public TextView titleView;
    public TextView cancelText;
    public LinearLayout emptyPanel;
    public LinearLayout progressPanel;

    public LinearLayout listContainer;
    public ScrollView scrollView;
    public ImageButton closeButton;

    public Display display;
    public List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
    /**
     * Holds the name from the last row click that passed the one-second filter.
     */
    public String selectedName;
    // Height of scrollView from its layout, kept while the list is capped; null until then.
    private Integer normalScrollHeight;

    public DeviceListDialog(Context context) {
        this.context = context;

        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // Read once here; refreshDeviceList uses its height to cap the list.
        display = windowManager.getDefaultDisplay();
    }

    /**
     * true 隐藏占位面板并显示设备列表，false 显示占位面板并隐藏设备列表
     */
    public void setScrollMode(boolean isScroll) {
        // The empty and progress panels always switch together, opposite to scrollView.
        if (isScroll) {
            emptyPanel.setVisibility(View.GONE);
            progressPanel.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        } else {
            emptyPanel.setVisibility(View.VISIBLE);
            progressPanel.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
        }
    }

    /**
     * 设置设备列表
     */
    public DeviceListDialog setDevices(List<Map<String, Object>> deviceList) {
        // Switches to list mode before filling, even when deviceList is empty.
        setScrollMode(true);

        // The list is reused and cleared, so each call replaces the previous entries instead of
        // appending.
        if (devices == null) {
            devices = new ArrayList<>();
        } else {
            devices.clear();
        }

        // Each map needs String values for name, address, width and height and an Integer under
        // "type". A missing "type" throws NullPointerException on unboxing, and a wrong value
        // class throws ClassCastException. Every entry gets its own ClickHandler bound to this
        // dialog.
        for (Map<String, Object> item : deviceList) {
            devices.add(new DeviceInfo((String) item.get("name"),
                    (String) item.get("address"),
                    (String) item.get("width"),
                    (String) item.get("height"),
                    (int) item.get("type"),
                    new ClickHandler(this)));
        }

        return this;
    }

    /**
     * Static, so one timestamp is shared by every handler of every dialog instance; 0 means no
     * click yet.
     */
    public static long lastClickTime = 0;

    static class ClickHandler implements DeviceClickListener {
        DeviceListDialog owner;
        ClickHandler(DeviceListDialog owner) {
            this.owner = owner;
        }

        /*1秒内的连续点击不处理*/
        private boolean newClick() {
            // The timestamp is updated even when a click is rejected. Clicks at 5000, 5600 and
            // 6400 ms: the second is 600 ms after the first and is dropped. The third is 800 ms
            // after the second and is dropped too, so clicks spaced under one second keep being
            // ignored.
            long curTime = System.currentTimeMillis();
            boolean ret = (curTime - lastClickTime >= 1000 || lastClickTime == 0);
            lastClickTime = curTime;
            return ret;
        }

        @Override
        public void onClick(String name, String address, String width, String height) {
            /*1秒内的连续点击不处理*/
            if (!newClick()) {
                return;
            }

            Intent intent = new Intent("broadcast.msg.tcds.notice.connect");
            intent.putExtra("address", address);
            intent.putExtra("name", name);/* 设备名 */
            intent.putExtra("width", width);/* 分辨率 */
            intent.putExtra("height", height);/* 分辨率 */
            owner.selectedName = name;
            // setPackage limits delivery to receivers inside this app.
            intent.setPackage(owner.context.getPackageName());
            owner.context.sendBroadcast(intent);
        }
    };

    /**
     * 更新设备列表
     */
    public void refreshDeviceList() {

        // With no entries it returns before touching any view, so rows drawn earlier stay on
        // screen.
        if (devices == null || devices.size() <= 0) {
            return;
        }

        int size = devices.size();
        // From 7 devices up the list height becomes half the display, e.g. 1920 px gives 960. It
        // is restored when the list shrinks later.
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
        if (size >= 7) { // 超过6个设备时，列表显示区域高度为屏幕高度一半
            // The layout height is saved only the first time, so a later cap never stores the
            // halved value as the normal one.
            if (normalScrollHeight == null) {
                normalScrollHeight = linearParams.height;
            }
            linearParams.height = display.getHeight() / 2;
            scrollView.setLayoutParams(linearParams);
        } else if (normalScrollHeight != null) {
            linearParams.height = normalScrollHeight;
            scrollView.setLayoutParams(linearParams);
        }
        // Rows are rebuilt from scratch each refresh.
        listContainer.removeAllViews();
        for (int i = 1; i <= size; i++) {
            DeviceInfo item = devices.get(i - 1);
            // Copied into finals so the anonymous click listener below can capture them.
            final String name = item.name;
            final String address = item.address;
            final String width = item.width;
            final String height = item.height;
            final DeviceClickListener listener = item.listener;
            final int type = item.type;

            String line = item.name + "("+ item.address + ")";

            View lineview = LayoutInflater.from(context).inflate(
                    R.layout.qrdevicelist, null);
            TextView textView = lineview.findViewById(R.id.text_id);
            ImageView iconView = lineview.findViewById(R.id.usb_iv);

            textView.setText(line);

            iconView.setVisibility(View.VISIBLE);
            // Type 2 shows usb_pic_3; any other value shows usb_pic_5.
            iconView.setBackgroundResource(type == 2 ? R.drawable.usb_pic_3 : R.drawable.usb_pic_5);

            View clickView = lineview.findViewById(R.id.click_layout_id);
            // The listener is cast to ClickHandler, which holds for entries built by setDevices.
            // An entry built with another DeviceClickListener would throw ClassCastException here.
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ClickHandler)listener).onClick(name, address, width, height);
                }
            });
            listContainer.addView(lineview);

        }
    }

    public static enum ThemeColor {
        Blue("#037BFF"), Red("#FD4A2E"), BLACK("#666666");

        private ThemeColor(String name) {
        }

    }

    public static interface DeviceClickListener {
        public void onClick(String name, String address, String width, String height);
    }

    /**
     * A non-static inner class, so each entry is tied to a DeviceListDialog instance. Width and
     * height stay strings because they are forwarded unchanged as broadcast extras.
     */
    public class DeviceInfo {
        public String name;
        public String address;
        public String width;
        public String height;
        public ThemeColor color;
        public int type;
        public DeviceClickListener listener;

        public DeviceInfo(String name, String address, String width, String height, int type, DeviceClickListener listener) {
            this.name = name;
            this.address = address;
            this.width = width;
            this.height = height;
            color = color;
            this.type = type;
            this.listener = listener;
        }
    }

}
