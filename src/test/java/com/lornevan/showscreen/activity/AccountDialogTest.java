package com.lornevan.showscreen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.state.AppState;
import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;
import com.lornevan.source.activity.SourceMainNewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The account icon's dialog and the screens its rows open: account page, settings, about. */
@RunWith(RobolectricTestRunner.class)
public class AccountDialogTest {

    private static String next(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void accountIconOpensTheDialogWhoseRowsOpenTheirScreens() {
        SourceMainNewActivity launcher = Robolectric.buildActivity(SourceMainNewActivity.class).setup().get();
        launcher.accountLayout.performClick();
        Intent dialogIntent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(DialogAccount.class.getName(), dialogIntent.getComponent().getClassName());

        DialogAccount dialog = Robolectric.buildActivity(DialogAccount.class, dialogIntent).setup().get();
        dialog.accountManagementLayout.performClick();
        assertEquals(ActivityAccountManager.class.getName(), next(dialog));
        dialog.settingLayout.performClick();
        assertEquals(ActivitySetting.class.getName(), next(dialog));
        dialog.aboutLayout.performClick();
        assertEquals(ActivityAbout.class.getName(), next(dialog));

        DialogAccount other = Robolectric.buildActivity(DialogAccount.class).setup().get();
        other.nullAreaLayout.performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void accountPageStoresTheAccountThroughItsBridgeAndTheLauncherShowsIt() throws Exception {
        ActivityController<SourceMainNewActivity> launcher = Robolectric.buildActivity(SourceMainNewActivity.class).setup();
        MainApplication app = (MainApplication) launcher.get().getApplication();
        for (int i = 0; i < 500 && app.retryCount == -1; i++) Thread.sleep(10); // the start's check: no account
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(launcher.get().notLoggedInIcon, launcher.get().accountPic.getDrawable());
        launcher.pause(); // the account page comes up over it (from the dialog's row or the "buy VIP" button)
        ActivityAccountManager page = Robolectric.buildActivity(ActivityAccountManager.class).setup().get();
        ShadowWebView web = shadowOf(page.webView);
        assertTrue(web.getLastLoadedUrl().startsWith("file:///android_asset/dist/index.html"));

        // Robolectric's WebView runs no script: call the bridge as the page's "Log in" button does.
        ((ActivityAccountManager) web.getJavascriptInterface("ActivityAccountManager"))
                .loginResult(0, 1, "ann", "token-7", "", "");
        assertEquals("ann", app.preferences.getString("ACCOUNT_NAME", null));
        assertEquals("token-7", app.preferences.getString("ACCOUNT_TOKEN", null));
        assertEquals(1, app.retryCount);

        web.getWebViewClient().shouldOverrideUrlLoading(page.webView, "file:///android_asset/dist/index.html#vip");
        assertEquals("file:///android_asset/dist/index.html#vip", web.getLastLoadedUrl());
        web.getWebViewClient().shouldOverrideUrlLoading(page.webView, "https://pay.example/alipay?order=1");
        Intent out = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://pay.example/alipay?order=1", out.getDataString());

        page.webReturn(); // the page's "Back"
        launcher.newIntent(shadowOf(page).getNextStartedActivity()).resume();
        assertSame(launcher.get().loggedInIcon, launcher.get().accountPic.getDrawable());
    }

    @Test
    public void aboutShowsTheVersionAndThreeQuickTapsToggleTheDebugFlags() {
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        assertEquals(about.getString(R.string.about_version, "1.0.0"),
                ((TextView) about.findViewById(R.id.version)).getText().toString());

        boolean debug = AppState.debug;
        boolean test = ActivityAccountManager.flagTest;
        about.findViewById(R.id.icon_sigma).performClick();
        about.findViewById(R.id.icon_sigma).performClick();
        assertEquals(debug, AppState.debug);
        about.findViewById(R.id.icon_sigma).performClick();
        assertEquals(!debug, AppState.debug);
        assertEquals(!test, ActivityAccountManager.flagTest);
    }
}
