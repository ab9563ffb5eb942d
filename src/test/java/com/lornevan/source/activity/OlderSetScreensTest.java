package com.lornevan.source.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lornevan.projector_source.R;
import com.lornevan.source.MainApplication;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older version's small screens, each started as the host starts it: about, fault report, quality, guide. */
@RunWith(RobolectricTestRunner.class)
public class OlderSetScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aboutShowsTheVersionAndOpensUpdateAndFaultReportWhichLeadsBack() {
        AboutSetActivity about = Robolectric.buildActivity(AboutSetActivity.class).setup().get();
        assertEquals("1.0.0", about.items.get(0).get("desc"));
        about.listView.performItemClick(null, 1, 1);
        assertEquals(SourceAutoUpdateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        about.listView.performItemClick(null, 2, 2);
        assertEquals(FaultDiagnosisActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        FaultDiagnosisActivity report = Robolectric.buildActivity(FaultDiagnosisActivity.class).setup().get();
        report.backImageBtn.performClick();
        assertEquals(AboutSetActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void qualityRowIsStoredAndADuringCastPickTellsTheCast() {
        DensitySetActivity density = Robolectric.buildActivity(DensitySetActivity.class,
                new Intent(app, DensitySetActivity.class).putExtra("connect", true)).setup().get();
        density.listView.performItemClick(null, 1, 1);
        assertEquals(1, density.prefs.getInt("quality", 0));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("broadcast.msg.quality.onchange", sent.get(sent.size() - 1).getAction());
        assertTrue(density.isFinishing());
    }

    @Test
    public void guideRemembersDoNotShowAgainAndOpensTheHelpPage() {
        ActivityLockGuild guide = Robolectric.buildActivity(ActivityLockGuild.class).setup().get();
        ((CheckBox) guide.findViewById(R.id.checkbox_no_show)).setChecked(true);
        assertTrue(((MainApplication) app).preferences.getBoolean("KEY_SHARED_NO_SHOW_DIALOG", false));
        ((TextView) guide.findViewById(R.id.btn_view_document)).performClick();
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://www.docs-host.example/en/tcdisplay/qa/?u=13", help.getDataString());
    }
}
