package network.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;
import com.lornevan.source.activity.SourceMainNewActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.AccountServer;

/** The account level at start: the account server's answer, its rules, and the launcher's badge. */
@RunWith(RobolectricTestRunner.class)
public class AccountStatusTest {
    static HttpServer server;
    static AccountServer accountServer;

    /** An install with a stored account, the account stand-in up on SERVER_HOST's port before the app starts. */
    public static class StoredAccountApplication extends MainApplication {
        @Override
        public void onCreate() {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18089), 0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            accountServer = new AccountServer(server);
            server.start();
            getSharedPreferences("td_preferences", MODE_PRIVATE).edit()
                    .putString("ACCOUNT_NAME", "ann").putString("ACCOUNT_TOKEN", "token-7").commit();
            super.onCreate();
        }
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @Test
    @Config(application = StoredAccountApplication.class)
    public void startAsksForTheStoredTokenAndTheLauncherShowsTheNonVipBadge() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        SourceMainNewActivity launcher = Robolectric.buildActivity(SourceMainNewActivity.class).setup().get();
        for (int i = 0; i < 500 && app.retryCount == -1; i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("token-7", accountServer.tokens.get(0));
        assertEquals(1, app.retryCount);
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "BROADCAST_UPDATE_ACCOUNT_COMPONENT".equals(i.getAction())));
        assertSame(launcher.loggedInIcon, launcher.accountPic.getDrawable());
        assertEquals(View.VISIBLE, launcher.setUsbButtonLayout.getVisibility());
        assertEquals(launcher.getString(R.string.text_bay_vip), launcher.setUsbText.getText().toString());

        launcher.setUsbButtonLayout.performClick(); // "buy VIP" opens the account page
        assertEquals("com.lornevan.showscreen.activity.ActivityAccountManager",
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    /** No reply or status false: 0; is_vip 2: 2; any other is_vip: 1. No stored account: no request, 0. */
    @Test
    public void levelFollowsTheAnswer() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        String[] reply = {null};
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18089), 0);
        server.createContext("/CenterIndex/getUserVip", exchange -> {
            byte[] body = reply[0] == null ? new byte[0] : reply[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(reply[0] == null ? 500 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        for (int i = 0; i < 500 && app.retryCount == -1; i++) Thread.sleep(10);
        assertEquals(0, app.retryCount); // the start's own thread, with no stored account

        AccountStatusThread thread = new AccountStatusThread(app);
        app.saveAccount("ann", "token-7");
        String[] replies = {null, "{\"status\":false}", "{\"status\":true,\"result\":\"{\\\"is_vip\\\":2}\"}",
                "{\"status\":true,\"result\":\"{\\\"is_vip\\\":5}\"}", "{\"status\":true,\"result\":\"{}\"}"};
        int[] levels = {0, 0, 2, 1, 0};
        for (int i = 0; i < replies.length; i++) {
            reply[0] = replies[i];
            app.retryCount = -1;
            thread.run();
            assertEquals(replies[i], levels[i], app.retryCount);
        }
    }
}
