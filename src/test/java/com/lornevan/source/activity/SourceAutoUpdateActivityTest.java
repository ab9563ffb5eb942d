package com.lornevan.source.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.await;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.lornevan.source.utils.ApkUpdateUtil;
import com.lornevan.source.widget.CommonDialog;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.update.UpdateServer;

/** The update screen's check, download, unzip and install, against the update stand-in (the app is 1.0.0). */
@RunWith(RobolectricTestRunner.class)
public class SourceAutoUpdateActivityTest {
    // The app's data folder, named in the code; Android makes it when the app is installed.
    private static final File DATA = new File("/data/data/com.lornevan.projector_source");
    private static final byte[] APK = "apk of 1.1.0".getBytes();

    @Rule public TemporaryFolder releases = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        DATA.mkdirs();
        new File(DATA, "update.zip").delete();
        new File(DATA, "update.apk").delete();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18089), 0);
        new UpdateServer(releases.getRoot(), server);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void newerReleaseIsOfferedDownloadedUnzippedAndInstalled() throws Exception {
        release("1.1.0");
        SourceAutoUpdateActivity activity = Robolectric.buildActivity(SourceAutoUpdateActivity.class).setup().get();
        await(() -> activity.msgText.getText().toString().equals("New version available: 1.1.0")
                && ShadowDialog.getLatestDialog() instanceof CommonDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, activity.rightNowButton.getVisibility());

        activity.rightNowButton.performClick();
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(new File(DATA, "update.apk").getPath(), install.getData().getPath());
        assertArrayEquals(APK, Files.readAllBytes(new File(DATA, "update.apk").toPath()));
        await(() -> activity.checkUpdateLayout.getVisibility() == View.VISIBLE); // download.complete2
        assertEquals(View.GONE, activity.downApkLayout.getVisibility());
    }

    @Test
    public void aReleaseDifferingOnlyInTheLastPartIsNoUpdate() throws Exception {
        release("1.0.9"); // the app asks with its version less the last part: "1.0"
        SourceAutoUpdateActivity activity = Robolectric.buildActivity(SourceAutoUpdateActivity.class).setup().get();
        await(() -> activity.msgText.getText().toString().equals("You are using version 1.0.0, the latest one"));
        assertEquals(View.GONE, activity.rightNowButton.getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !dialog.isShowing());
    }

    @Test
    public void aPackageServedWithoutItsSizeHeaderIsDownloadedWhole() throws Exception {
        server.createContext("/plain", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        File zip = new File(DATA, "update.zip");
        ApkUpdateUtil.downApk(RuntimeEnvironment.getApplication(), "http://127.0.0.1:18089/plain", zip.getPath(), "apk");
        assertArrayEquals(APK, Files.readAllBytes(zip.toPath()));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> ApkUpdateUtil.BROADCAST_MSG_DOWNLOAD_COMPLETE.equals(i.getAction())));
    }

    private void release(String version) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(releases.newFile(version + ".zip")))) {
            zip.putNextEntry(new ZipEntry("projector.apk"));
            zip.write(APK);
        }
    }
}
