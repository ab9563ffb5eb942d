/*
 * Click handler that starts ActivityMultiDevice with an explicit intent built from the application
 * context. It passes no extras and asks for no result.
 */
package ui.listeners;

import android.content.Intent;
import android.view.View;

import com.lornevan.multidevice.source.ActivityMultiDevice;
import com.lornevan.source.activity.SourceMainNewActivity;

public class OpenMultiDeviceClickListener implements View.OnClickListener {

    public final SourceMainNewActivity activity;

    public OpenMultiDeviceClickListener(SourceMainNewActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity.getApplicationContext(), ActivityMultiDevice.class);
        activity.startActivity(intent);
    }
}
