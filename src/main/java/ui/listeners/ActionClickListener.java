/*
 * Click handler that opens the host activity's device sheet by calling showDeviceSheet on the
 * activity it was built with.
 */
package ui.listeners;

import android.view.View;

import com.lornevan.source.activity.SourceMainNewActivity;

public class ActionClickListener implements View.OnClickListener {

    public final SourceMainNewActivity activity;

    public ActionClickListener(SourceMainNewActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showDeviceSheet();
    }
}
