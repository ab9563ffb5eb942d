package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.billing.data.PurchaseInfo;

import com.lornevan.projector_source.R;
import com.lornevan.showscreen.activity.DialogForToast;
import com.lornevan.source.MainApplication;
import com.lornevan.source.activity.SourceMainNewActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testsupport.Host;
import testsupport.PayServerRule;

/** The background pass over unfinished orders, started by the application and the launcher's onResume. */
@RunWith(RobolectricTestRunner.class)
public class AbnormalOrderThreadTest {

    static final String FAILED = "{\"uid\":42,\"product_id\":\"vip_month\",\"order_id\":\"0123456789abcdef01234567\","
            + "\"env\":1,\"google_product_title\":\"VIP month\"}";

    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    @Rule
    public final PayServerRule server = new PayServerRule();

    @Before
    public void startPassEnds() throws Exception {
        // the pass the application started finds no purchases and ends, releasing the connect lock
        Host.await(() -> !app.workerThread.isAlive());
    }

    /** The launcher's onResume starts a new pass (orders are stored), which ends before this returns. */
    void resume(ActivityController<SourceMainNewActivity> launcher) throws InterruptedException {
        Thread before = app.workerThread;
        launcher.resume();
        assertNotSame(before, app.workerThread);
        app.workerThread.join(10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void storedFailedOrderIsRepostedAtTheLaunchersResume() throws Exception {
        app.recordFailureOrder("KEY_SERVER_FAILURE_ORDER", new PurchaseInfo(FAILED));
        resume(Robolectric.buildActivity(SourceMainNewActivity.class).create().start());

        assertEquals("VIP month", server.pay.orders.get("0123456789abcdef01234567").getString("google_product_title"));
        assertEquals("{}", app.preferences.getString("KEY_FAILURE_ORDERS", ""));
        Intent toast = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogForToast.class.getName(), toast.getComponent().getClassName());
        assertEquals(app.getString(R.string.add_vip_success, "VIP month"), toast.getStringExtra("KEY_CONTENT"));
    }

    /** -49 (the server has the order) drops it silently; any other status keeps it for a later pass. */
    @Test
    public void repostKeepsTheOrderUntilTheServerHasIt() throws Exception {
        ActivityController<SourceMainNewActivity> launcher = Robolectric.buildActivity(SourceMainNewActivity.class).setup();
        server.pay.orders.put("0123456789abcdef01234567", new JSONObject(FAILED));
        app.recordFailureOrder("KEY_SERVER_FAILURE_ORDER", new PurchaseInfo(FAILED));
        resume(launcher.pause());
        assertEquals("{}", app.preferences.getString("KEY_FAILURE_ORDERS", ""));

        app.recordFailureOrder("KEY_SERVER_FAILURE_ORDER", new PurchaseInfo("{\"uid\":42,\"env\":1}"));
        resume(launcher.pause());
        assertTrue(app.preferences.getString("KEY_FAILURE_ORDERS", "").contains("KEY_SERVER_FAILURE_ORDER"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
