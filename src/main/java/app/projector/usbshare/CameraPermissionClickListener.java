/*
 * Each click either asks for the camera permission or opens the scan screen with fixed settings.
 * The request branch casts host.context to Activity, so it must be one. Granting the permission
 * does not open the scanner in the same click, so the user has to click again.
 */
package app.projector.usbshare;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lornevan.source.tcds.CaptureActivity;

/**
 * 打开相机权限点击监听
 */
public class CameraPermissionClickListener implements View.OnClickListener {
    public final DeviceListDialog host;

    public CameraPermissionClickListener(DeviceListDialog host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        // Below Android M, permissions are granted at install, so the check is skipped and the
        // scanner opens directly. The request uses code 1, and its result goes to the Activity's
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(host.context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            //没有权限
            ActivityCompat.requestPermissions((Activity) host.context, new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            // 打开扫码界面
            Intent intent = new Intent(host.context, CaptureActivity.class);
            // Options travel as one nested bundle under "SETTING_BUNDLE": beep and vibration on,
            // exposure off, flashlight and orientation modes 0.
            Bundle bundle = new Bundle();
            bundle.putBoolean("NEED_BEEP", true);
            bundle.putBoolean("NEED_VIBRATION", true);
            bundle.putBoolean("NEED_EXPOSURE", false);
            bundle.putByte("FLASHLIGHT_MODE", (byte) 0);
            bundle.putByte("ORIENTATION_MODE", (byte) 0);
            intent.putExtra("SETTING_BUNDLE", bundle);
            host.context.startActivity(intent);
        }
    }
}
