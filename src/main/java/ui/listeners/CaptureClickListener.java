/*
 * Click handler that opens the capture screen, asking for camera permission first. On API 23 and
 * up without camera permission, it only sends the request with request code 1 and does not open
 * the screen, so the user must click again after granting. Otherwise it launches CaptureActivity
 * with a settings bundle.
 */
package ui.listeners;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lornevan.source.activity.SourceMainNewActivity;
import com.lornevan.source.tcds.CaptureActivity;

public class CaptureClickListener implements View.OnClickListener {
    
    public final SourceMainNewActivity activity;

    public CaptureClickListener(SourceMainNewActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if ((Build.VERSION.SDK_INT >= 23)
                && (ContextCompat.checkSelfPermission(activity.getApplicationContext(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED))
        {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA},
                    1);
        } else
        {
            Intent intent = new Intent(activity.getApplicationContext(), CaptureActivity.class);

            // The settings travel nested in one Bundle under SETTING_BUNDLE rather than as
            // separate extras, so the receiving screen reads them from that bundle.
            Bundle bundle = new Bundle();
            bundle.putBoolean("NEED_BEEP", true);
            bundle.putBoolean("NEED_VIBRATION", true);
            bundle.putBoolean("NEED_EXPOSURE", false);
            bundle.putByte("FLASHLIGHT_MODE", (byte) 0);
            bundle.putByte("ORIENTATION_MODE", (byte) 0);

            intent.putExtra("SETTING_BUNDLE", bundle);
            activity.startActivity(intent);
        }
    }
}
