package app.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.QrCamera.scan;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.lornevan.multidevice.source.ActivityMultiDevice;
import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;
import com.lornevan.source.activity.SourceMainNewActivity;
import com.lornevan.source.googlebill.ui.ActivityBill;
import com.lornevan.showscreen.activity.DialogForToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.PayServer;
import testsupport.Host;
import testsupport.QrCamera;

/**
 * The QR tab's code of this phone, and the scanner: a preview frame holding a QR code goes through
 * CaptureActivity, the decode thread and ScanResultThread to the screen its text asks for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScanTest {
    private static final String ADDRESSES = "\"addresses\":\"[{\\\"ip\\\":\\\"127.0.0.2\\\"},{\\\"ip\\\":\\\"127.0.0.1\\\"}]\"";
    private Application app;
    private ActivityController<SourceMainNewActivity> launcher;

    @Before
    public void setUp() {
        QrCamera.install();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a0d12e4b786");
        launcher = Robolectric.buildActivity(SourceMainNewActivity.class).setup();
    }

    @Test
    public void qrTabShowsThisPhonesJson() throws Exception {
        launcher.get().findViewById(R.id.btn_QRCord).performClick();
        assertEquals(View.VISIBLE, launcher.get().qrcodeImage.getVisibility());
        Bitmap bitmap = SourceMainNewActivity.previewBitmap;
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        JSONObject json = new JSONObject(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText());
        assertEquals("5f3c9a0d12e4b786", json.getString("imei"));
        assertEquals(Build.MODEL, json.getString("name"));
        assertEquals(20057, json.getInt("port"));
        assertEquals("720x1280", json.getString("w") + "x" + json.getString("h"));
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, json.getString("apkVersion"));
        JSONArray addresses = new JSONArray(json.getString("addresses"));
        assertTrue(addresses.length() > 0);
        for (int i = 0; i < addresses.length(); i++) { // this phone's own, not loopback
            InetAddress address = InetAddress.getByName(addresses.getJSONObject(i).getString("ip"));
            assertFalse(address.isLoopbackAddress());
            assertNotNull(NetworkInterface.getByInetAddress(address));
        }
    }

    /** The launcher's scan icon: a receiver's code; the first address open on 20059 gets the cast. */
    @Test
    public void scanFromTheLauncherCastsToTheScannedReceiver() throws Exception {
        try (ServerSocket probe = listen(20059); ServerSocket receiver = listen(20057)) {
            Intent back = scan(launcherScan(), "{\"name\":\"box\",\"w\":\"1920\",\"h\":\"1080\"," + ADDRESSES + "}");
            assertEquals(200L, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
            Host.await(() -> "box".equals(launcher.get().actionSheet.selectedName)); // ConnectNoticeThread
            assertEquals("Connecting to box…", launcher.get().loadingText.getText().toString());
            assertEquals("ACTION_NOTICE_CONNECT", back.getStringExtra("ACTION"));
            assertEquals("127.0.0.1", back.getStringExtra("address"));
            launcher.pause().newIntent(back).resume();
            receiver.setSoTimeout(10000);
            try (Socket cast = receiver.accept()) {
                assertEquals("127.0.0.1", cast.getInetAddress().getHostAddress());
            }
        }
    }

    /** ActivityMultiDevice's scan button: the bundle's ACTION wins over the text (a phone's QR tab). */
    @Test
    public void multiDeviceScanListsTheFirstReachableReceiver() throws Exception {
        ActivityController<ActivityMultiDevice> multi = Robolectric.buildActivity(ActivityMultiDevice.class).setup();
        multi.get().findViewById(R.id.scan).performClick();
        Intent start = shadowOf(multi.get()).getNextStartedActivity();
        String phone = "{\"imei\":\"a1\",\"name\":\"tv\",\"w\":\"1080\",\"h\":\"1920\",\"apkVersion\":\"9.0.0\"," + ADDRESSES + "}";
        Intent nothing = scan(start, phone); // nothing open on 20059
        assertEquals(ActivityMultiDevice.class.getName(), nothing.getComponent().getClassName());
        assertFalse(nothing.getBooleanExtra("result", true));
        try (ServerSocket probe = listen(20059)) {
            Intent back = scan(start, phone);
            multi.pause().newIntent(back).resume();
            Host.await(() -> ActivityMultiDevice.deviceList != null);
            assertEquals(1, ActivityMultiDevice.deviceList.size());
            assertEquals("tv@127.0.0.1 mode 2", ActivityMultiDevice.deviceList.get(0).name + "@"
                    + ActivityMultiDevice.deviceList.get(0).ip + " mode " + ActivityMultiDevice.deviceList.get(0).castMode);
            assertEquals("a1", back.getStringExtra("imei"));
            assertEquals(1, multi.get().listView.getAdapter().getCount());
        }
    }

    /** Another version is reported (1: the scanned one is newer); the same version goes on to connect. */
    @Test
    public void versionMismatchIsReportedAndTheSameVersionConnects() throws Exception {
        Intent newer = scan(launcherScan(), "{\"apkVersion\":\"1.0.1\"}");
        assertEquals("ACTION_VERSION_MATCH", newer.getStringExtra("ACTION"));
        assertEquals(1, newer.getIntExtra("result", 0));
        launcher.pause().newIntent(newer).resume();
        Intent dialog = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(DialogForToast.class.getName(), dialog.getComponent().getClassName());
        assertEquals(app.getString(R.string.version_low), dialog.getStringExtra("KEY_CONTENT"));
        assertEquals(-1, scan(launcherScan(), "{\"apkVersion\":\"1.0\"}").getIntExtra("result", 0)); // a prefix is older
        try (ServerSocket probe = listen(20059)) {
            Intent same = scan(launcherScan(), "{\"apkVersion\":\"1.0.0\",\"name\":\"phone\",\"w\":\"720\",\"h\":\"1280\"," + ADDRESSES + "}");
            assertEquals("ACTION_NOTICE_CONNECT", same.getStringExtra("ACTION"));
            assertTrue(same.getBooleanExtra("result", false));
        }
    }

    /** An order (uid, order_id and "env") opens ActivityBill with it and reports step 5 to the pay server. */
    @Test
    public void orderOpensTheBillAndReportsStep5() throws Exception {
        PayServer payServer = PayServer.start(18089);
        try {
            String order = "{\"uid\":42,\"order_id\":\"6621f0a0c3b1e2d4f5a6b7c8\",\"env\":1,\"product_id\":\"vip_month\"}";
            Intent bill = scan(launcherScan(), order);
            assertEquals(ActivityBill.class.getName(), bill.getComponent().getClassName());
            assertEquals(order, bill.getStringExtra("KEY_ORDER"));
            assertEquals(order, ((MainApplication) app).lastDevice);
            Host.await(() -> !payServer.steps.isEmpty());
            JSONObject step = payServer.steps.get(0);
            assertEquals(5, step.getInt("step"));
            assertEquals("6621f0a0c3b1e2d4f5a6b7c8", step.getString("order_id"));
            ActivityBill opened = Robolectric.buildActivity(ActivityBill.class, bill).create().get();
            assertEquals("6621f0a0c3b1e2d4f5a6b7c8", opened.order.orderId);
        } finally {
            payServer.server.stop(0);
        }
    }

    /** Text that is no order, not JSON, lacks a name or reaches no address: the launcher shows the connect error. */
    @Test
    public void anythingElseFailsToConnect() throws Exception {
        Intent back = null;
        for (String text : Arrays.asList("{\"uid\":42,\"order_id\":\"6621f0a0c3b1e2d4f5a6b7c8\"}", "hello",
                "{\"w\":\"1920\",\"h\":\"1080\"," + ADDRESSES + "}", "{\"name\":\"box\",\"w\":\"1920\",\"h\":\"1080\"," + ADDRESSES + "}")) {
            back = scan(launcherScan(), text);
            assertEquals(text, "ACTION_NOTICE_CONNECT", back.getStringExtra("ACTION"));
            assertFalse(text, back.getBooleanExtra("result", true));
        }
        launcher.pause().newIntent(back).resume();
        assertEquals(View.VISIBLE, launcher.get().connectErrorView.getVisibility());
    }

    private Intent launcherScan() {
        launcher.get().findViewById(R.id.img_scan).performClick();
        return shadowOf(launcher.get()).getNextStartedActivity();
    }

    private static ServerSocket listen(int port) throws Exception {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("127.0.0.1", port));
        return socket;
    }
}
