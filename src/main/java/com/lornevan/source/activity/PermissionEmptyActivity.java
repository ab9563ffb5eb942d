/*
 * Runs a short-lived activity that asks for either the record-audio permission or screen-capture
 * consent and then finishes. A caller starts it with a request code in the intent extras, and
 * onCreate turns that code into a permission prompt or a screen-capture intent. The answer comes
 * back in onRequestPermissionsResult or onActivityResult, which clear the pending record and call
 * finish. The static requestRecords vector, the two flags and lock are shared across instances, so
 * repeat requests are dropped: within 60 seconds by startPermissionActivity, and while the flag is
 * still set by onCreate.
 */
package com.lornevan.source.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.projection.capture.AudioRecorder;
import app.projection.control.ProjectionControlServer;

import core.lang.text.builder.StringBuilderUtil;

import com.lornevan.multidevice.source.projection.service.MultiDeviceProjectionService;
import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class PermissionEmptyActivity extends Activity {
    private static final String TAG = "PermissionEmptyActivity";
    /**
     * These request codes serve as the intent extra value, as the requestPermissions code and as
     * the key stored in requestRecords.
     */
    private static final int PERMISSION_REQUEST_CODE_PROJECTION = 312;
    private static final int PERMISSION_REQUEST_CODE_AUDIO = 300;
    private static final String KEY_PERMISSION_REQUEST = "KEY_PERMISSION_REQUEST";
    private static final String KEY_REQUEST_KEY = "request_key";
    private static final String KEY_REQUEST_TIME = "request_time";
    private static final String KEY_PROJECTION_REQUEST = "KEY_PROJECTION_REQUEST";
    /**
     * The value -1 means nothing is pending; each path that removes the record resets it so
     * onDestroy does not remove it a second time.
     */
    public int pendingRequestCode = -1;
    /**
     * These flags are set to true in onCreate when a request is issued, and a later instance that
     * sees them set finishes at once.
     */
    public static boolean projectionRequested;
    public static boolean audioRequested;
    public static byte[] lock = {0};
    /**
     * Each map holds request_key, the code as a decimal string, and request_time, in milliseconds
     * as a string; the vector is created on the first add.
     */
    public static Vector<Map<String, String>> requestRecords;

    public PermissionEmptyActivity() {
    }

    /**
     * For example, a second call within 60 seconds of the first returns without launching
     * anything. After 60 seconds isRecentRequest drops the stale record and a new one is added.
     * audioRequested is cleared so the new instance is not taken as a duplicate.
     */
    public static void startPermissionActivity(Context context) {
        synchronized (lock){
            if (isRecentRequest(PERMISSION_REQUEST_CODE_AUDIO)) {
                Log.w(TAG, "Duplicate requesting \"record audio\" permission.");
                return;
            }
            Log.i(TAG, "start new activity to request \"record audio\" permission.");
            updateRequestRecords(1, PERMISSION_REQUEST_CODE_AUDIO);
            audioRequested = false;
            Intent intent = new Intent(context, PermissionEmptyActivity.class);
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as a service, start this
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(KEY_PERMISSION_REQUEST, PERMISSION_REQUEST_CODE_AUDIO);
            context.startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: requestCode " + requestCode + ", resultCode " + resultCode + ".");
        // Only request codes 2 and 3 are forwarded; the screen-capture code comes from
        // KEY_PROJECTION_REQUEST, which defaults to 3 in onCreate. A resultCode of 0 is
        // Activity.RESULT_CANCELED, so the user sees a failure toast.
        if (requestCode == 2 || requestCode == 3) {
            ProjectionControlServer cServer = ProjectionControlServer.getInstance(app);
            if (resultCode == 0) {
                Toast.makeText(this, "Casting failed!", Toast.LENGTH_LONG).show();
            } else if (Build.VERSION.SDK_INT >= 29) {
                Intent intent = new Intent(getApplicationContext(), MultiDeviceProjectionService.class);
                intent.putExtra("requestCode", requestCode);
                intent.putExtra("resultCode", resultCode);
                intent.putExtra("data", data);
                app.startForegroundService(intent);
            } else {
                cServer.onActivityResult(requestCode, resultCode, data);
            }
        }

        // This runs for every request code, so the record of whatever was pending is removed
        // before the activity closes.
        synchronized(lock){
            updateRequestRecords(0, pendingRequestCode);
            pendingRequestCode = -1;
            finish();
        }
    }

    public MainApplication app;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is locked on every version except Android O, API 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        app = (MainApplication) getApplication();
        synchronized (lock){
            // A missing extra yields -1, which the check below rejects after the duplicate test.
            int keyRequestCode = getIntent().getIntExtra(KEY_PERMISSION_REQUEST, -1);
            boolean isDuplicationRequest = false;
            switch (keyRequestCode) {
                case PERMISSION_REQUEST_CODE_AUDIO:
                    isDuplicationRequest = audioRequested;
                    break;
                case PERMISSION_REQUEST_CODE_PROJECTION:
                    isDuplicationRequest = projectionRequested;
                    break;
                default:
                    Log.i(TAG, "Unknown permission request code for checking: " + keyRequestCode);
                    break;
            }
            if (isDuplicationRequest) {
                Log.i(TAG, "Duplicate request code: " + keyRequestCode);
                finish();
                return;
            }

            // requestWindowFeature has to run before any content is set, so it comes before any
            // prompt.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            pendingRequestCode = keyRequestCode;
            if (pendingRequestCode == -1) {
                Log.e(TAG, "keyRequestCode: " + pendingRequestCode + ".");
                finish();
                return;
            }
            Log.i(TAG, "request permission key: " + pendingRequestCode + ".");
            switch (pendingRequestCode) {
                case PERMISSION_REQUEST_CODE_AUDIO:
                    Log.i(TAG, "request \"PERMISSION_REQUEST_CODE_AUDIO\".");
                    audioRequested = true;
                    // A result of 0 from checkSelfPermission means already granted. Below API 23,
                    // or when already granted, the activity finishes with no callback, and
                    // onDestroy then removes the record because pendingRequestCode is still 300.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this.getApplicationContext(), "android.permission.RECORD_AUDIO") != 0) {
                        Log.i(TAG, "Request record Audio permission.");
                        this.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, PERMISSION_REQUEST_CODE_AUDIO);
                    } else {
                        finish();
                    }
                    break;
                case PERMISSION_REQUEST_CODE_PROJECTION:
                    // The extra becomes the startActivityForResult code, so onActivityResult gets
                    // the same value back and checks it against 2 and 3.
                    int projectionReq = getIntent().getIntExtra(KEY_PROJECTION_REQUEST, 3);
                    Log.i(TAG, "request \"PERMISSION_REQUEST_CODE_PROJECTION\". " + projectionReq);
                    projectionRequested = true;
                    MediaProjectionManager mgr = (MediaProjectionManager) getSystemService(Activity.MEDIA_PROJECTION_SERVICE);
                    this.startActivityForResult(mgr.createScreenCaptureIntent(), projectionReq);
                    break;
                default:
                    Log.e(TAG, "Unknown permission request code: " + pendingRequestCode);
                    break;
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This builds a comma-terminated list for the log, for example
        // "android.permission.RECORD_AUDIO,".
        String params = "";
        if (permissions != null) {
            for (String p : permissions) {
                params = StringBuilderUtil.concat(params, p, ",");
            }
        }
        // grantResults is empty when the request was interrupted
        Log.i(TAG, "onRequestPermissionsResult: requestCode " + requestCode + ", permissions " + params + " result "
                + (grantResults.length > 0 ? String.valueOf(grantResults[0]) : "none"));
        if (requestCode == PERMISSION_REQUEST_CODE_AUDIO) {
            // An empty result array and a denial both show the error toast.
            if ((grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    || (grantResults.length == 0)) {
                Toast.makeText(this, getText(R.string.error_msg_for_record_audio), Toast.LENGTH_LONG).show();
            }

            // Waiting threads are woken whether or not the permission was granted, so they learn
            // the outcome by checking again.
            synchronized (AudioRecorder.startLock) {
                AudioRecorder.startLock.notifyAll();
            }
        }

        synchronized(lock){
            updateRequestRecords(0, pendingRequestCode);
            pendingRequestCode = -1;
            finish();
        }
    }

    public static void updateRequestRecords(int todo, int currentRequestCode) {
        String message = "controlRequestValueListPermission: type " +todo+ ", requestCode "+currentRequestCode;
        Log.i(TAG, message);

        switch (todo) {
            default:
                if (requestRecords == null) {
                    return;
                }
                boolean removed = false;
                Iterator<Map<String, String>> it = requestRecords.iterator();
                while(it.hasNext()){
                    Map<String, String> map = it.next();
                    // Codes are compared as strings, so 300 matches the stored "300".
                    if(map.get(KEY_REQUEST_KEY).equals(""+currentRequestCode)){
                        it.remove();
                        message = "remove map: " + map;
                        removed = true;
                        break;
                    }
                }
                if (!removed) {
                    return;
                }
                break;
            case 1:
                if (requestRecords == null) {
                    requestRecords = new Vector<Map<String, String>>();
                }

                boolean found = false;
                for (Map<String, String> map : requestRecords) {
                    if (map.get(KEY_REQUEST_KEY).equals(""+currentRequestCode)) {
                        found = true;
                        break;
                    }
                }

                if(!found){
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("request_key", ""+currentRequestCode);
                    map.put("request_time", ""+System.currentTimeMillis());
                    requestRecords.add(map);
                    message = "add "+map+" into list of currentRequestCode.";
                }else{
                    return;
                }
                break;

        }

        Log.i(TAG, message);
    }

    /**
     * Only the first record with a matching code is checked. A record stored at time t and checked
     * at t+61000 ms gives 61000 > 60000, so it is removed and false is returned. At exactly 60000
     * ms the request still counts as recent.
     */
    public static boolean isRecentRequest(int requestCode) {
        if (requestRecords != null) {
            Iterator<Map<String, String>> it = requestRecords.iterator();
            while(it.hasNext()){
                Map<String, String> map = it.next();
                if(map.get(KEY_REQUEST_KEY).equals(""+requestCode)){
                    // Long.parseLong relies on each record having request_time, which
                    // updateRequestRecords always sets when it adds one.
                    long time = System.currentTimeMillis() - Long.parseLong(map.get(KEY_REQUEST_TIME));
                    if(time > 60*1000){
                        it.remove();
                        Log.e(TAG, "### last request code " + requestCode + " spend " + time/1000+" second, remove it.");
                        return false;
                    }
                    Log.w(TAG, "### last request code " + map);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (lock) {
            // If the activity is destroyed before any result arrives, the record is removed here,
            // so the next startPermissionActivity call is not blocked for 60 seconds.
            if (pendingRequestCode != -1) {
                updateRequestRecords(0, pendingRequestCode);
            } else {
                Log.i(TAG, "remain list: " + requestRecords);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
