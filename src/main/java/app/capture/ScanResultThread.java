/*
 * Acts on decoded QR text off the UI thread, and each path ends by starting one activity and
 * finishing the capture activity. The checks run in order: a multicast-search request in the
 * launch bundle, then text containing apkVersion, then text missing any of uid, order_id or "env",
 * and otherwise a billing order. The first and third paths probe the JSON's address list by TCP
 * connect and report the first reachable IP. A version check that finds equal versions, or that
 * fails, falls through to the later checks.
 */
package app.capture;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lornevan.multidevice.source.ActivityMultiDevice;
import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;
import com.lornevan.source.activity.SourceMainNewActivity;
import com.lornevan.source.googlebill.ui.ActivityBill;
import com.lornevan.source.tcds.CaptureActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

import app.state.AppState;
import app.billing.StepSenderThread;
import app.billing.data.ApiCallInfo;

public class ScanResultThread extends Thread {
    public final CaptureActivity activity;
    public final String scanResult;

    public ScanResultThread(CaptureActivity activity, String str) {
        this.activity = activity;
        this.scanResult = str;
    }

    @Override
    public void run() {
        Log.i(CaptureActivity.TAG, "scan result: \"" + this.scanResult + "\"");
        Bundle bundleExtra = this.activity.getIntent().getBundleExtra("SETTING_BUNDLE");
        // The empty default keeps equals from being called on null when the bundle has no ACTION.
        if (bundleExtra != null && bundleExtra.getString("ACTION", "").equals("ACTION_MULTICAST_SEARCH_DEVICE")) {
            Intent intent = new Intent(this.activity.getApplicationContext(), ActivityMultiDevice.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("ACTION", "ACTION_MULTICAST_SEARCH_DEVICE");
            try {
                // Expects a JSON object with addresses (JSON array text of objects with an ip),
                // name, w, h and an optional imei. Any parse error or missing key goes to the
                // catch below, which reports result false.
                JSONObject json = new JSONObject(this.scanResult);
                String addressesJson = json.getString("addresses");
                JSONArray addresses = new JSONArray(addressesJson);
                String addr = null;
                // Take the first address that accepts a connection
                for (int index = 0; index < addresses.length(); index++) {
                    // Each address gets a fresh socket. The connect, with a 2000 ms timeout to
                    // port 20059, serves only as a reachability probe, and the finally closes the
                    // socket whether or not it connected. An entry without an ip throws a
                    // JSONException, which is not an IOException, so it ends the loop and reaches
                    // the outer catch.
                    Socket socket = new Socket();
                    String ip = null;
                    try {
                        ip = addresses.getJSONObject(index).getString("ip");
                        if (AppState.debug) {
                            Log.i(CaptureActivity.TAG, "test connecting remote address: ip " + ip + ",  port " + 20059);
                        }
                        socket.connect(new InetSocketAddress(ip, 20059), 2000);
                        addr = ip;
                        break;
                    } catch (IOException e) {
                        if (AppState.debug) {
                            Log.i(CaptureActivity.TAG, "connect remote ip[" + ip + "]", e);
                        }
                    } finally {
                        try {
                            socket.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
                if (addr != null) {
                    Log.i(CaptureActivity.TAG, "get remote address: " + addr);
                    if (json.has("imei")) {
                        intent.putExtra("imei", json.getString("imei"));
                    } else {
                        // A missing imei becomes an empty string, so the extra is always present.
                        intent.putExtra("imei", "");
                    }
                    intent.putExtra("address", addr);
                    intent.putExtra("name", json.getString("name"));
                    intent.putExtra("width", json.getString("w"));
                    intent.putExtra("height", json.getString("h"));
                    intent.putExtra("result", true);
                } else {
                    intent.putExtra("result", false);
                }
                // The activity is started whether or not an address answered; the result extra
                // tells it which.
                this.activity.startActivity(intent);
            } catch (Exception e) {
                Log.i(CaptureActivity.TAG, "---", e);
                // Extras put before the failure stay on the intent, but this false result replaces
                // any true set earlier.
                intent.putExtra("result", false);
                this.activity.startActivity(intent);
            }
            // The capture activity finishes after either outcome, and the return skips every later
            // check.
            this.activity.finish();
            return;
        } else if (this.scanResult.contains("apkVersion")) {
            try {
                String scannedVersion = new JSONObject(this.scanResult).getString("apkVersion");
                String localVersion = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionName;
                String[] scannedParts = scannedVersion.split("\\.");
                String[] localParts = localVersion.split("\\.");
                if (scannedParts.length == 4 && localParts.length == 4) {
                    scannedVersion = scannedParts[0] + "." + scannedParts[1] + "." + scannedParts[2];
                    localVersion = localParts[0] + "." + localParts[1] + "." + localParts[2];
                }
                // 1: scanned version is newer, -1: older, 0: same
                int compareVersion;
                if (scannedVersion.equals(localVersion)) {
                    compareVersion = 0;
                } else {
                    String[] scannedNumbers = scannedVersion.split("\\.");
                    String[] localNumbers = localVersion.split("\\.");
                    int scannedLength = scannedNumbers.length;
                    int localLength = localNumbers.length;
                    int commonLength = scannedLength > localLength ? localLength : scannedLength;
                    int position = 0;
                    // Parts are matched as strings, and the first differing part is then compared
                    // as an integer, so 1.10 against 1.9 gives 1. If one version is a prefix of
                    // the other, the longer one is newer, so 1.2 against 1.2.1 gives -1. Parts of
                    // equal value written differently, such as 01 and 1, give -1. A non-numeric
                    // part throws into the catch below.
                    while (position < commonLength && scannedNumbers[position].equals(localNumbers[position])) {
                        position++;
                    }
                    if (position < commonLength) {
                        compareVersion = Integer.parseInt(scannedNumbers[position]) > Integer.parseInt(localNumbers[position]) ? 1 : -1;
                    } else if (scannedLength == localLength) {
                        compareVersion = 0;
                    } else {
                        compareVersion = scannedLength > localLength ? 1 : -1;
                    }
                }
                // Only a differing version leaves here. Equal versions and errors fall through to
                // the checks below.
                if (compareVersion == -1 || compareVersion == 1) {
                    Intent intent = new Intent(this.activity.getApplicationContext(), SourceMainNewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("ACTION", "ACTION_VERSION_MATCH");
                    intent.putExtra("result", compareVersion);
                    this.activity.startActivity(intent);
                    this.activity.finish();
                    return;
                }
            } catch (Exception e) {
                Log.e(CaptureActivity.TAG, "handle version:", e);
            }
        }
        // These are plain substring tests, not JSON key lookups: text lacking any one of them
        // takes the connect-notice path.
        if (!this.scanResult.contains("uid") || !this.scanResult.contains("order_id") || !this.scanResult.contains("\"env\"")) {
            Intent intent = new Intent(this.activity.getApplicationContext(), SourceMainNewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("ACTION", "ACTION_NOTICE_CONNECT");
            try {
                JSONObject json = new JSONObject(this.scanResult);
                String name = json.getString("name");
                // The notice thread starts before the probing, and only if name is present; it
                // runs as a daemon.
                ConnectNoticeThread connectNoticeThread = new ConnectNoticeThread(this.activity, name);
                connectNoticeThread.setDaemon(true);
                connectNoticeThread.start();
                String addressesJson = json.getString("addresses");
                JSONArray addresses = new JSONArray(addressesJson);
                String addr = null;
                // Take the first address that accepts a connection
                for (int index = 0; index < addresses.length(); index++) {
                    Socket socket = new Socket();
                    String ip = null;
                    try {
                        ip = addresses.getJSONObject(index).getString("ip");
                        if (AppState.debug) {
                            Log.i(CaptureActivity.TAG, "test connecting remote address: ip " + ip + ",  port " + 20059);
                        }
                        socket.connect(new InetSocketAddress(ip, 20059), 2000);
                        addr = ip;
                        break;
                    } catch (IOException e) {
                        if (AppState.debug) {
                            Log.i(CaptureActivity.TAG, "connect remote ip[" + ip + "]", e);
                        }
                    } finally {
                        try {
                            socket.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
                // Unlike the multicast path, no imei extra is set here, and name is the value read
                // before probing.
                if (addr != null) {
                    Log.i(CaptureActivity.TAG, "get remote address: " + addr);
                    intent.putExtra("address", addr);
                    intent.putExtra("name", name);
                    intent.putExtra("width", json.getString("w"));
                    intent.putExtra("height", json.getString("h"));
                    intent.putExtra("result", true);
                } else {
                    intent.putExtra("result", false);
                }
                this.activity.startActivity(intent);
            } catch (Exception e) {
                Log.i(CaptureActivity.TAG, "---", e);
                intent.putExtra("result", false);
                this.activity.startActivity(intent);
            }
            this.activity.finish();
            return;
        }
        // Reached only when the text contains uid, order_id and "env". The bill screen opens and
        // this activity finishes before the JSON is parsed, so a parse failure below only skips
        // the step report.
        Intent billIntent = new Intent(this.activity.getBaseContext(), ActivityBill.class);
        billIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        billIntent.putExtra("KEY_ORDER", this.scanResult);
        String order = this.scanResult;
        ((MainApplication) this.activity.getApplication()).lastDevice = order;
        this.activity.startActivity(billIntent);
        this.activity.finish();
        try {
            JSONObject json = new JSONObject(this.scanResult);
            // uid is read as a long and env as an int. An env of 1 selects the first payStatus
            // endpoint, and any other value selects the second.
            StepSenderThread.enqueue(new ApiCallInfo(json.getLong("uid"), json.getString("order_id"), 1, "receive order from QRCode", 5, this.activity.getString(R.string.step_5)), json.getInt("env") == 1 ? "https://billing-test.example/google.googleUnitl/payStatus" : "https://billing.example/google.googleUnitl/payStatus");
        } catch (Exception e) {
            Log.e(CaptureActivity.TAG, "parsing QRCode:", e);
        }
    }
}
