package com.lornevan.virtualdisplay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.lornevan.virtualdisplay.service.AudioService;

import org.json.JSONObject;

/**
 * Singleton tying audio capture to headset detection. The last headset state is kept in the
 * "audio" preferences so a recorder thread created later starts with it.
 */
public class AudioDisplayHandler {
    private static final int SIGMA_DEVICE_RECOGNIZED = 0;
    private static final int SIGMA_DEVICE_UNRECOGNIZED = 1;

    private static final int HANDLER_FORCE_ROUTE_EARPIRCE = 11;
    private static final int HANDLER_FORCE_ROUTE_HEADSET = 12;
    private static final String SHARE_PREFERENCES_KEY_HEADSET_STATE = "headset_state";
    private boolean isRegist;
    private TelephonyManager manager;
    private static AudioDisplayHandler instance = null;
    private Activity context;
    private boolean isFirst;
    private String connectIP;
    public static final int TYPE_AUDIO_RECORD = 0;
    public static final int TYPE_MEDIA_RECORD = 1;
    private int rawID;
    private int recordType;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private AudioRecorderThread audioRecorderThread;
    private VirtualDisplayPicHandle displayHandle;
    private VirtualDisplayPicHandleH264 displayHandleH264;
    private RecognitionHeadset recognitionHeadset;
    private Handler handler;
    public boolean isStart = false;
    private HeadsetPlugReceiver headsetPlugReceiver;
    private IRecognizeHeadsetResult recognizeHeadsetResult;
    private static final String TAG = "AudioDisplayHandler ";

    /**
     * Private, so it is reached only through getInstance. The default result callback only logs.
     */
    private AudioDisplayHandler(Activity ac, int rawID, int recordType) {
        connectIP = "";
        context = ac;
        isFirst = true;
        isStart = false;
        isRegist = false;
        this.rawID = rawID;
        this.recordType = recordType;
        displayHandle = VirtualDisplayPicHandle.getInstance();
        displayHandleH264 = VirtualDisplayPicHandleH264.getInstance();
        recognizeHeadsetResult = new IRecognizeHeadsetResult() {
            @Override
            public void sigmaDevice(boolean isRecognized) {
                Log.i(TAG, "是否插入正确设备:" + isRecognized);
            }
        };

    }

    /**
     * Only the first call's arguments take effect. Later calls return the existing instance and
     * ignore ac, rawID and recordType.
     */
    public static AudioDisplayHandler getInstance(Activity ac, int rawID, int recordType) {
        if (instance == null) {
            instance = new AudioDisplayHandler(ac, rawID, recordType);
        }
        return instance;
    }

    /**
     * Returns null until getInstance(Activity, int, int) has run once.
     */
    public static AudioDisplayHandler getInstatnce() {
        return instance;
    }

    public void setConnectIP(String connectIP) {
        this.connectIP = connectIP;
    }

    /**
     * The isStart guard keeps a second call from starting the thread twice. Call setConnectIP
     * first, because the socket is opened on connectIP, port 20058.
     */
    public void start() {
        if (!isStart) {
            audioRecorderThread = getAudioRecorderThread();
            audioRecorderThread.initAudioSocket(connectIP, 20058);
            audioRecorderThread.setExit(false);
            audioRecorderThread.start();
            isStart = true;
        }
    }

    /**
     * The socket is closed before recording stops. Exceptions from stopRecord are ignored, so
     * isStart is always reset and the next start fetches a thread again.
     */
    public void stop() {
        if (isStart) {
            audioRecorderThread = getAudioRecorderThread();
            audioRecorderThread.audioSocketClose();
            try {
                audioRecorderThread.stopRecord();
            } catch (Exception e) {

            }
            audioRecorderThread = null;
            isStart = false;
        }
    }

    /**
     * Starts AudioService. No receiver is registered in this method.
     */
    public void registerHeadsetPlugService() {

        Intent startIntent = new Intent(context, AudioService.class);
        context.startService(startIntent);
    }

    /**
     * Static, so it can stop the service from any Context without an instance.
     */
    public static void
    unregisterHeadsetPlugService(Context ac) {

        Intent startIntent = new Intent(ac, AudioService.class);
        ac.stopService(startIntent);
    }

    /**
     * Fetches the thread lazily and seeds its headset flag from the stored state. The flag is true
     * only when that state is HEADSET_STATE_RECOGNITION (4).
     */
    private AudioRecorderThread getAudioRecorderThread() {
        if (audioRecorderThread == null) {
            audioRecorderThread = AudioRecorderThread.getInstance(context, recordType);
            Log.i(TAG, "setInsertHeadset:" + (getHeadsetState() == IRecognizeHeadsetResult.HEADSET_STATE_RECOGNITION));
            audioRecorderThread.setInsertHeadset(getHeadsetState() == IRecognizeHeadsetResult.HEADSET_STATE_RECOGNITION);
        }
        return audioRecorderThread;
    }

    /**
     * Each call makes a new editor and overwrites the cached fields. Commit on the editor that was
     * returned.
     */
    private SharedPreferences.Editor getEditor() {
        preferences = context.getSharedPreferences("audio",
                context.MODE_PRIVATE);
        editor = preferences.edit();
        return editor;
    }

    /**
     * Returns 0 when nothing is stored, which matches none of the IRecognizeHeadsetResult states.
     */
    public int getHeadsetState() {
        int result = context.getSharedPreferences("audio",
                context.MODE_PRIVATE).getInt(SHARE_PREFERENCES_KEY_HEADSET_STATE, 0);
        return result;
    }

    /**
     * Synchronized on this instance, so plug events are handled one at a time. "state" 0 means
     * unplugged and 1 means plugged; any other value writes nothing before the commit.
     */
    synchronized void recognizeHeadset(final Intent intent) {
        Log.d(TAG, "Entering recognizeHeadset ...");
        if (intent.hasExtra("state")) {
            SharedPreferences.Editor localEditor = getEditor();
            int state = intent.getIntExtra("state", 0);// 插孔状态 0 无设备 1 有设备
            String headsetName = intent.getStringExtra("name");// 插孔设备名称
            int headsetMicrophone = intent.getIntExtra("microphone", 0);// 是否有麦克风的标志位，1：有
            Log.i(TAG, String.format("state: %d, name: %s, microphone: %d", state, headsetName, headsetMicrophone));
            Log.i(TAG, String.format("isFirst: %d", isFirst ? 1 : 0));
            if (state == 0) {// 耳机拔开
                Log.i(TAG, "Headset is not inserted");
                // No toast for the first event handled after construction.
                if (!isFirst) {
                    Toast.makeText(context, "耳机已拔开", Toast.LENGTH_SHORT).show();
                }
                isFirst = false;
                // Stops any running recognition and drops it, so a later insert starts a fresh
                // one.
                if (recognitionHeadset != null) {
                    Log.d(TAG, "recognitionHeadset is not null");
                    recognitionHeadset.stopRecognize();
                    recognitionHeadset = null;
                } else {
                    Log.d(TAG, "recognitionHeadset is null");
                }
                // This creates the recorder thread if none exists yet.
                getAudioRecorderThread().setInsertHeadset(false);
                localEditor.putInt(SHARE_PREFERENCES_KEY_HEADSET_STATE,
                        IRecognizeHeadsetResult.HEADSET_STATE_UNINSERT);
            } else if (state == 1) {
                Log.d(TAG, "Headset is inserted");
                Toast.makeText(context, "耳机已插入", Toast.LENGTH_SHORT).show();
                isFirst = false;
                int intExtra = intent.getIntExtra("microphone", 0);
                // Recognition needs a microphone. This re-reads the same extra as
                // headsetMicrophone.
                if (intExtra == 1) {
                    Log.i(TAG, "headset has microphone.");
                    // Only one recognition runs at a time, so a repeated insert event is ignored
                    // while one is pending.
                    if (recognitionHeadset == null) {
                        recognitionHeadset = new RecognitionHeadset(this.context,
                                new IRecognizeHeadsetResult() {
                                    // On success this routes audio to the headset, stores
                                    // HEADSET_STATE_RECOGNITION and starts capture if a display
                                    // pipeline is running. On failure it stores
                                    // HEADSET_STATE_UNRECOGNITION.
                                    public void sigmaDevice(boolean isRecognized) {
                                        try {
                                            JSONObject localObject = new JSONObject();
                                            SharedPreferences.Editor localEditor = getEditor();
                                            if (isRecognized) {
                                                getAudioRecorderThread().setInsertHeadset(true);
                                                MyAudioSystem.forceRouteHeadset(true);
                                                Toast.makeText(AudioDisplayHandler.this.context,
                                                        "传音器已识别", Toast.LENGTH_SHORT).show();
                                                // recognitionHeadset is still set here, because it
                                                // is cleared only at the end of this callback.
                                                if (recognitionHeadset.getCurSystemMerdiaVolume() <= 0) {
                                                    localObject.put("headset_state", IRecognizeHeadsetResult.HEADSET_STATE_MEDIA_SILENCE);
                                                } else {
                                                    localObject.put("headset_state", IRecognizeHeadsetResult.HEADSET_STATE_RECOGNITION);
                                                }
                                                // The stored state is RECOGNITION even when the
                                                // volume check chose MEDIA_SILENCE.
                                                localEditor.putInt(SHARE_PREFERENCES_KEY_HEADSET_STATE, IRecognizeHeadsetResult.HEADSET_STATE_RECOGNITION);
                                                // start() is guarded by isStart, so calling it from
                                                // both checks starts capture at most once.
                                                if (displayHandle != null
                                                        && displayHandle.getRunningStatus()) {
                                                    start();
                                                }
                                                if (displayHandleH264 != null
                                                        && !displayHandleH264.getEncoderIsStop()) {
                                                    start();
                                                }
                                            } else {
                                                Toast.makeText(AudioDisplayHandler.this.context,
                                                        "传音器未识别", Toast.LENGTH_SHORT).show();
                                                localObject.put("headset_state", IRecognizeHeadsetResult.HEADSET_STATE_UNRECOGNITION);
                                                localEditor.putInt(SHARE_PREFERENCES_KEY_HEADSET_STATE, IRecognizeHeadsetResult.HEADSET_STATE_UNRECOGNITION);
                                                getAudioRecorderThread().setInsertHeadset(false);
                                            }
                                            // This commits its own editor, separate from the
                                            // commit at the end of recognizeHeadset.
                                            localEditor.commit();
                                        } catch (Exception localException) {
                                            Log.e(TAG, "", localException);
                                        }
                                        // Cleared after every outcome, including an exception, so
                                        // the next insert event can start a new recognition.
                                        recognitionHeadset = null;
                                    }
                                });
                        recognitionHeadset.startRecoginizingHeadset();
                    }
                } else {// 没有麦克风 不能识别
                    Log.e(TAG, "headset hasn't microphone.");
                    // Without a microphone no recognition can run, so any pending one is
                    // cancelled.
                    if (recognitionHeadset != null) {
                        recognitionHeadset.stopRecognize();
                        recognitionHeadset = null;
                    }
                    localEditor.putInt(SHARE_PREFERENCES_KEY_HEADSET_STATE,
                            IRecognizeHeadsetResult.HEADSET_STATE_MIC_INVALID);
                }
            }
            // One commit covers whichever branch ran for this event.
            localEditor.commit();
        }

    }

    /**
     * Opens the vendor permission screen for this app, chosen by a case-insensitive match on
     * Build.MANUFACTURER. Other vendors get the app details page. The calling activity is finished
     * afterwards.
     */
    public static void goToSettings(final Activity ac) {
        Log.i(TAG, "Build.MANUFACTURER:" + Build.MANUFACTURER);
        final String manufacturer = Build.MANUFACTURER.toUpperCase();
        Intent localIntent = new Intent();
        if(manufacturer.contains("HUAWEI")) {
            localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            localIntent.putExtra("packageName", ac.getPackageName());
            ComponentName componentName = new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");//华为权限管理
            localIntent.setComponent(componentName);
        } else if(manufacturer.contains("MEIZU")) {
            localIntent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("packageName", ac.getPackageName());
        } else if(manufacturer.contains("XIAOMI")) {
            localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            ComponentName componentName = new ComponentName("com.miui.securitycenter","com.miui.permcenter.permissions.AppPermissionsEditorActivity");//小米
            localIntent.setComponent(componentName);
            localIntent.putExtra("extra_pkgname", ac.getPackageName());
        } else if(manufacturer.contains("SONY")) {
            localIntent = new Intent();
            localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            localIntent.putExtra("packageName", ac.getPackageName());
            ComponentName comp = new ComponentName("com.sonymobile.cta", "com.sonymobile.cta.SomcCTAMainActivity");//索尼
            localIntent.setComponent(comp);
        }else if(manufacturer.contains("OPPO")) {
            localIntent = new Intent();
            localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            localIntent.putExtra("packageName", ac.getPackageName());
            ComponentName comp = new ComponentName("com.color.safecenter", "com.color.safecenter.permission.PermissionManagerActivity");//OPPO
            localIntent.setComponent(comp);
        }else if(manufacturer.contains("LG")) {
            localIntent = new Intent("android.intent.action.MAIN");
            localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            localIntent.putExtra("packageName", ac.getPackageName());
            ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.Settings$AccessLockSummaryActivity");//LG
            localIntent.setComponent(comp);
        }else if(manufacturer.contains("LETV")) {
            localIntent = new Intent();
            localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            localIntent.putExtra("packageName", ac.getPackageName());
            ComponentName comp = new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.PermissionAndApps");//乐视
            localIntent.setComponent(comp);
        } else {//其他的手机
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The two conditions cover every integer, so exactly one branch runs.
            if(Build.VERSION.SDK_INT >= 9) {
                localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                localIntent.setData(Uri.fromParts("package", ac.getPackageName(), null));
            } else if(Build.VERSION.SDK_INT <= 8) {
                localIntent.setAction(Intent.ACTION_VIEW);
                localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                localIntent.putExtra("com.android.settings.ApplicationPkgName", ac.getPackageName());
            }
        }
        // If the chosen activity cannot be started, the main system settings screen opens instead.
        // An exception from that second start is not caught.
        try {
            ac.startActivity(localIntent);
        }catch(Exception e) {
            Log.w(TAG, "Not found activity", e);
            localIntent = new Intent(Settings.ACTION_SETTINGS);
            ac.startActivity(localIntent);
        }
        // Reached only if one of the two launches did not throw.
        ac.finish();
    }
}
