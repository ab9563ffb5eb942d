/*
 * Background job that reads the saved account name and token from app.preferences and, when a name
 * exists, calls httpGet on the getUserVip endpoint. ActivityAccountManager.flagTest picks the test
 * or production address, which is then passed through DeviceInfo.serverUrl. The JSON reply's
 * is_vip value is reduced to 1 or 2 and written to app.retryCount. That field is 0 when there is
 * no account, the request fails, or the reply is unusable. Last, run sends
 * BROADCAST_UPDATE_ACCOUNT_COMPONENT to this app's package.
 */
package network.account;

import android.content.Intent;
import android.util.Log;

import app.state.AppState;
import app.util.DeviceInfo;
import com.lornevan.showscreen.activity.ActivityAccountManager;
import com.lornevan.source.MainApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AccountStatusThread extends Thread {

    public MainApplication app;

    public AccountStatusThread(MainApplication app) {
        this.app = app;
    }

    @Override
    public void run() {
        super.run();
        String result = null;
        try {
            String accountName = app.preferences.getString("ACCOUNT_NAME", null);
            String accountToken = app.preferences.getString("ACCOUNT_TOKEN", null);
            Map<String, String> params = null;
            // Without a saved name no request is made, so result stays null and retryCount ends at
            // 0. The token may still be null when a name is present.
            if (accountName != null) {
                params = new HashMap<>();
                params.put("ACCOUNT_NAME", accountName);
                params.put("ACCOUNT_TOKEN", accountToken);
            }
            if (params != null) {
                // The token is sent as the Authorization header, and the 5,000 ms timeout applies
                // to both connecting and reading.
                result = httpGet(params.get("ACCOUNT_TOKEN"),
                        DeviceInfo.serverUrl(ActivityAccountManager.flagTest ? "http://203.0.113.10:8033/CenterIndex/getUserVip?type=json" : "http://api.example/CenterIndex/getUserVip?type=json"), null, 5 * 1000);
            }

        } catch (IOException e) {
            // Network failures are only logged; result stays null and is handled below as no
            // answer.
            Log.e("ThreadUpdateAccountStatus", "post:", e);
        }

        if (AppState.debug) Log.i("ThreadUpdateAccountStatus", "get result: " + result);
        // Stays 0 unless the reply has status true and a readable integer at result.is_vip.
        int retryCount = 0;
        if (result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getBoolean("status")) {
                    // The result field holds a JSON object encoded as a string, so it is parsed a
                    // second time.
                    JSONObject resultObject = new JSONObject(jsonObject.getString("result"));
                    retryCount = resultObject.getInt("is_vip");
                    // any value other than 2 is stored as 1
                    retryCount = retryCount == 2 ? 2 : 1;
                }
            } catch (Exception e) {
                Log.e("ThreadUpdateAccountStatus", result, e);
            }
        }
        // Assigned on every run, so a failed check replaces any earlier value with 0.
        app.retryCount = retryCount;

        Intent updateAccountComponent = new Intent("BROADCAST_UPDATE_ACCOUNT_COMPONENT");
        // setPackage limits delivery to receivers in this app.
        updateAccountComponent.setPackage(app.getPackageName());
        app.sendBroadcast(updateAccountComponent);
    }

    /**
     * On HTTP 200, returns the body with each line followed by \r\n, so a body "a\nb" becomes
     * "a\r\nb\r\n". Any other status gives null, and connection or read errors surface as
     * IOException.
     */
    public final String httpGet(String token, String url, String postData,
                           int timeout) throws IOException {
        StringBuilder ret = new StringBuilder();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("accept", "*/*");
        conn.setRequestProperty("user-agent",
                "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
        conn.setRequestProperty("Content-type",
                "application/x-www-form-urlencoded");
        conn.setRequestProperty("Authorization", token);
        conn.setRequestMethod("GET");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.connect();
        int responseCode = conn.getResponseCode();
        if(responseCode == 200){
            InputStream is = conn.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(is);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String strRead = null;
            while ((strRead = bufferedReader.readLine()) != null) {
                ret.append(strRead);
                ret.append("\r\n");
            }
            try {
                conn.disconnect();
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return ret.toString();
        }else{
            return null;
        }
    }
}
