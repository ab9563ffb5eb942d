/*
 * Click handler for the USB tab. It marks the USB tab as selected: unclickable, drawn in the
 * selected colors, with its description shown. It resets the Wi-Fi and QR tabs to clickable and
 * grey with their descriptions hidden. It then shows the USB settings button, with its text set to
 * the usb_set string.
 */
package ui.listeners;

import android.graphics.Color;
import android.view.View;

import com.lornevan.projector_source.R;
import com.lornevan.source.activity.SourceMainNewActivity;

public class TabTwoClickListener implements View.OnClickListener {

    public final SourceMainNewActivity activity;

    public TabTwoClickListener(SourceMainNewActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.wifiConnectButton.setClickable(true);
        activity.wifiConnectButton.setTextColor(Color.parseColor("#995B99E4"));
        activity.wifiUnderline.setBackgroundColor(Color.parseColor("#AAAAAA"));
        activity.wifiDescribeLayout.setVisibility(View.GONE);

        activity.usbConnectButton.setClickable(false);
        activity.usbConnectButton.setTextColor(Color.parseColor("#2281E3"));
        activity.usbUnderline.setBackgroundColor(Color.parseColor("#2281E3"));
        activity.usbDescribeLayout.setVisibility(View.VISIBLE);

        activity.qrcodeButton.setClickable(true);
        activity.qrcodeButton.setTextColor(Color.parseColor("#995B99E4"));
        activity.qrcodeUnderline.setBackgroundColor(Color.parseColor("#AAAAAA"));
        activity.qrcodeDescribeLayout.setVisibility(View.GONE);

        activity.setUsbButtonLayout.setBackgroundColor(Color.parseColor("#C1DAF8"));
        activity.setUsbButtonLayout.setVisibility(View.VISIBLE);
        activity.setUsbText.setTextColor(Color.parseColor("#5B99E4"));
        // UsbSettingsClickListener compares this text with usb_set to choose between opening
        // system Settings and the account manager. This line therefore puts the button in its
        // Settings mode.
        activity.setUsbText.setText(R.string.usb_set);
    }
}
