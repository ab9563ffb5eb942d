package com.lornevan.source.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.lornevan.source.adapter.ApkZipTextAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The file-type rule of the file manager's apk list: any folder of external storage, extension in any case. */
@RunWith(RobolectricTestRunner.class)
public class ScanTypeFileAsyncTaskTest {

    @Test
    public void listsFilesEndingInTheTypeInAnyCaseAndFolder() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        for (String name : new String[] {"a.apk", "Download/b.APK", "c.txt", "Download/apk"}) {
            File file = new File(storage, name);
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }
        Application app = RuntimeEnvironment.getApplication();
        ApkZipTextAdapter adapter = new ApkZipTextAdapter(app, new ArrayList<Map<String, Object>>());
        ProgressBar progress = new ProgressBar(app);
        new ScanTypeFileAsyncTask(new ListView(app), adapter, progress, Collections.singletonList(".apk")).execute(1000);

        for (long end = System.currentTimeMillis() + 10000; adapter.getCount() == 0; Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Set<String> found = new TreeSet<>();
        for (Map<String, Object> row : adapter.getArrayList()) {
            found.add((String) row.get("name"));
        }
        assertEquals(new TreeSet<>(List.of("a.apk", "b.APK")), found);
    }
}
