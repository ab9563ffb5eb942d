/*
 * Click handler for the QR code tab. It styles the three tab buttons so this tab is selected and
 * collects the device's non-loopback IP addresses. It then encodes a JSON description of the
 * device as a QR bitmap: IMEI, model, port 20057, fixed w and h, app version and the address list.
 * The bitmap is cached in the static SourceMainNewActivity.previewBitmap and the address array in
 * activity.permissionList. A new code is built only when no bitmap is cached or the address list
 * differs. The final block shows the cached code or an error text.
 */
package ui.listeners;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import app.base.system.info.device.DeviceInfo;
import com.app.main.utils.NetworkUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lornevan.projector_source.R;
import com.lornevan.source.activity.SourceMainNewActivity;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class QrCodeClickListener implements View.OnClickListener {

    public final SourceMainNewActivity activity;

    public QrCodeClickListener(SourceMainNewActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The selected tab is made unclickable and drawn in the selected colors with its
        // description shown. The other two tabs are reset to clickable with a grey underline and
        // their descriptions hidden.
        activity.wifiConnectButton.setClickable(true);
        activity.wifiConnectButton.setTextColor(Color.parseColor("#995B99E4"));
        activity.wifiUnderline.setBackgroundColor(Color.parseColor("#AAAAAA"));
        activity.wifiDescribeLayout.setVisibility(View.GONE);

        activity.usbConnectButton.setClickable(true);
        activity.usbConnectButton.setTextColor(Color.parseColor("#995B99E4"));
        activity.usbUnderline.setBackgroundColor(Color.parseColor("#AAAAAA"));
        activity.usbDescribeLayout.setVisibility(View.GONE);

        activity.qrcodeButton.setClickable(false);
        activity.qrcodeButton.setTextColor(Color.parseColor("#2281E3"));
        activity.qrcodeUnderline.setBackgroundColor(Color.parseColor("#2281E3"));
        activity.qrcodeDescribeLayout.setVisibility(View.VISIBLE);

        // Hides the USB settings button that TabTwoClickListener makes visible.
        activity.setUsbButtonLayout.setVisibility(View.GONE);

        Bitmap bitmap = null;
        // 获取本机所有 IP 地址，以太网接口排在最前
        ArrayList<Map<String, String>> addressList = null;
        try {
            // When this returns null, addressList stays null and the end of the method shows the
            // IP lookup failure text.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                addressList = new ArrayList<>();
                for (NetworkInterface ni : Collections.list(interfaces)) {
                    String broadcastAddress = "";
                    if (!ni.isLoopback()) {
                        for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
                            InetAddress broadcast = interfaceAddress.getBroadcast();
                            if (broadcast != null) {
                                broadcastAddress = broadcast.toString().substring(1);
                                break;
                            }
                        }
                    }
                    for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                        // Each valid address becomes a map of interface name, broadcast address
                        // and IP. Only ip_address is read later.
                        if (!address.isLoopbackAddress() && NetworkUtils.isValidIpAddress(address.getHostAddress())) {
                            Map<String, String> info = new HashMap<>();
                            info.put("name", ni.getName());
                            info.put("broadcast_address", broadcastAddress);
                            info.put("ip_address", address.getHostAddress());
                            // Interfaces whose names contain rmnet_data or usbnet are skipped. An
                            // address on an eth interface is inserted at index 0, so with eth0 and
                            // wlan0 the eth0 address comes first. Several eth addresses end up in
                            // reverse order of discovery.
                            if (!ni.getName().contains("rmnet_data") && !ni.getName().contains("usbnet")) {
                                if (ni.getName().contains("eth")) {
                                    addressList.add(0, info);
                                } else {
                                    addressList.add(info);
                                }
                                Log.i("NetworkUtils", info.toString());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure partway keeps whatever was collected, so addressList may be partial but
            // non-null.
            Log.e("NetworkUtils", "getAllIpAddress", e);
        }
        String[] permissionList = null;
        // An empty list is treated like a failed lookup, and permissionList stays null.
        if (addressList != null && addressList.size() > 0) {
            permissionList = new String[addressList.size()];
            for (int i = 0; i < addressList.size(); i++) {
                permissionList[i] = addressList.get(i).get("ip_address");
            }
        }
        // permissionChanged is true when no bitmap is cached, no earlier list was saved, or the
        // lists differ in length or at any position. The same addresses in a new order count as
        // changed: a cached [a, b] against a new [a, b] reuses the bitmap, while [b, a] rebuilds
        // it.
        boolean permissionChanged = false;
        if(permissionList != null){
            if(SourceMainNewActivity.previewBitmap != null) {
                if(activity.permissionList == null){
                    permissionChanged = true;
                }else{
                    boolean flag = true;
                    if(permissionList.length == activity.permissionList.length){
                        for (int i = 0; i < permissionList.length; i++) {
                            if(!permissionList[i].equals(activity.permissionList[i])){
                                flag = false;
                                break;
                            }
                        }
                    }else{
                        flag = false;
                    }
                    permissionChanged = !flag;
                }
            }else{
                permissionChanged = true;
            }
        }
        // Rebuild path: show the creating text, free the old bitmap, then store the new list so
        // the next click compares against it.
        if(permissionList != null && permissionChanged) {
            activity.createQrcodeText.setText(R.string.create_qrcord);
            activity.createQrcodeText.setTextColor(Color.parseColor("#666666"));
            activity.createQrcodeText.setVisibility(View.VISIBLE);
            if(SourceMainNewActivity.previewBitmap != null) {
                // Nulled right after recycling so the display block below cannot hand the recycled
                // bitmap to qrcodeImage.
                SourceMainNewActivity.previewBitmap.recycle();//回收
                SourceMainNewActivity.previewBitmap = null;
            }
            activity.permissionList = permissionList;

            JsonObject requestParams = new JsonObject();
            requestParams.addProperty("imei", DeviceInfo.getImei(activity.getApplicationContext()));
            requestParams.addProperty("name", Build.MODEL);
            // With the port fixed above, the JsonNull branch is not taken and port is written as a
            // number.
            Integer port = 20057;
            requestParams.add("port", port == null ? JsonNull.INSTANCE : new JsonPrimitive(port));
            requestParams.addProperty("w", "720");
            requestParams.addProperty("h", "1280");

            Application application = activity.app;
            PackageManager packageManager = application.getApplicationContext().getPackageManager();
            String packageName = application.getApplicationContext().getPackageName();
            // If the package is not found, versionName stays null and apkVersion is written as
            // JSON null.
            String versionName = null;
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Log.i("MainApplication", "The version is [" + versionName + "]");

            requestParams.addProperty("apkVersion", versionName);

            JsonArray requestList = new JsonArray();
            for (String ip : activity.permissionList) {
                JsonObject requestParams1 = new JsonObject();
                requestParams1.addProperty("ip", ip);
                requestList.add(requestParams1);
            }
            requestParams.addProperty("addresses", requestList.toString());

            Context context = activity.getApplicationContext();
            String content = requestParams.toString();
            if (content != null) {
                // Both sides are 300 dp converted to pixels for the current display density, for
                // example 900 px at a density factor of 3.
                int QR_WIDTH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300.0F, context.getResources().getDisplayMetrics());
                int QR_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300.0F, context.getResources().getDisplayMetrics());
                try {
                    if ("".equals(content)) {
                        bitmap = null;
                    } else {
                        if (content.length() < 1) {
                            bitmap = null;
                        } else {
                            // UTF-8 is given as the character set so non-ASCII text in the JSON,
                            // such as a model name, is encoded as such.
                            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
                            hints.put(EncodeHintType.CHARACTER_SET, "utf-8"); // 利用生成二维码的工具
                            // (QRCodeWriter类的encode)
                            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE,
                                    QR_WIDTH, QR_HEIGHT, hints);
                            // 新建一个长度为宽度*高度的数组
                            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
                            // 循环
                            for (int y = 0; y < QR_HEIGHT; y++) {
                                for (int x = 0; x < QR_WIDTH; x++) {
                                    if (matrix.get(x, y)) {
                                        // Row-major index: pixel (x, y) is at y * QR_WIDTH + x.
                                        // Set modules become opaque black and unset ones opaque
                                        // white.
                                        pixels[y * QR_WIDTH + x] = 0xff000000;
                                    } else {
                                        pixels[y * QR_WIDTH + x] = 0xffffffff;
                                    }
                                }
                            }
                            // 生成二维码图片的格式
                            bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
                            bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
                        }
                    }
                } catch (WriterException e) {
                    // On WriterException, bitmap stays null, and that null is stored below.
                    e.printStackTrace();
                }
            }

            // Stored even when null, so the display block below and the next click both see the
            // failure.
            SourceMainNewActivity.previewBitmap = bitmap;
        }

        // A null list shows the IP lookup failure text. Otherwise the cached bitmap, new or
        // reused, is shown, or the create-failed text when encoding produced none.
        if(permissionList == null){
            activity.createQrcodeText.setText(R.string.get_ip_fail);
            activity.createQrcodeText.setTextColor(Color.parseColor("#FFFF0000"));
            activity.createQrcodeText.setVisibility(View.VISIBLE);
            activity.qrcodeImage.setVisibility(View.GONE);
        }else{
            if(SourceMainNewActivity.previewBitmap != null) {
                activity.createQrcodeText.setVisibility(View.GONE);
                activity.qrcodeImage.setImageBitmap(SourceMainNewActivity.previewBitmap);
                activity.qrcodeImage.setVisibility(View.VISIBLE);
            }else{
                activity.createQrcodeText.setText(R.string.create_qrcord_fail);
                activity.createQrcodeText.setTextColor(Color.parseColor("#FFFF0000"));
                activity.createQrcodeText.setVisibility(View.VISIBLE);
                activity.qrcodeImage.setVisibility(View.GONE);
            }
        }
    }
}
