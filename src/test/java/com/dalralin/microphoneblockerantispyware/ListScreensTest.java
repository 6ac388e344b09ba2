/*
 * Drives four list screens end to end in Robolectric: the microphone app list with its risk labels
 * and search, the per-app statistics screen, the auto-block and smart-sense delay pickers, and the
 * access manager. Each test arranges installed packages, permissions and stored state through the
 * helpers inherited from JobTestSupport, builds the activity, and then reads adapters, dialogs,
 * started intents, preferences, the AppInfoDatabase and scheduled alarms to check the outcome. The
 * two private helpers turn a row into its text and an app name into an adapter position, so the
 * assertions never depend on where the screen sorts a row.
 */
package com.dalralin.microphoneblockerantispyware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalralin.microphoneblockerantispyware.database.AppInfoDatabase;
import com.dalralin.microphoneblockerantispyware.f.AppInfo;
import com.dalralin.microphoneblockerantispyware.f.SelectableDelay;
import com.dalralin.microphoneblockerantispyware.services.MicrophoneSmartSenseBroadcast;
import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class ListScreensTest extends JobTestSupport {

    /**
     * Reads the text of a TextView inside a row; if the id names another kind of view the cast
     * throws ClassCastException, and if the id is absent the null lookup gives a
     * NullPointerException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Scans by AppInfo name and returns the first matching position, or -1 when nothing matches.
     * Every item is cast to AppInfo, so the access manager's header rows must be AppInfo as well
     * for the header lookups below to work.
     */
    private static int rowNamed(ListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((AppInfo) adapter.getItem(i)).getName())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void appListShowsMicrophoneAppsWithRiskFiltersAndOpensStatistics() throws Exception {
        // Only packages that declare RECORD_AUDIO are expected in the list, so Notes, with
        // INTERNET alone, is the excluded case. Voice Recorder also holds INTERNET and is expected
        // to read as possibly uploading, while Guitar Tuner without it reads as safe.
        install("com.example.recorder", "Voice Recorder", Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET);
        install("com.example.tuner", "Guitar Tuner", Manifest.permission.RECORD_AUDIO);
        install("com.example.notes", "Notes", Manifest.permission.INTERNET);
        MicApplicationListActivity screen = Robolectric.buildActivity(MicApplicationListActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lvMicApps);
        // The list becomes visible only when loading ends, so the test waits for that and then
        // expects the progress bar to be hidden.
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.pBar).getVisibility());
        ListAdapter adapter = list.getAdapter();
        assertEquals(-1, rowNamed(adapter, "Notes"));
        assertEquals(app.getString(R.string.text_may_upload),
                text(adapter.getView(rowNamed(adapter, "Voice Recorder"), null, list), R.id.tvStatus));
        assertEquals(app.getString(R.string.text_safe),
                text(adapter.getView(rowNamed(adapter, "Guitar Tuner"), null, list), R.id.tvStatus));

        ((EditText) screen.findViewById(R.id.etSearchApp)).setText("voice");
        // The search filter publishes its result later, so the count is awaited. Only Voice
        // Recorder matches "voice", which makes it position 0 for the click that follows.
        waitFor(() -> adapter.getCount() == 1);
        list.performItemClick(null, 0, 0);
        // The click is expected to open AppStatDetailActivity with the tapped AppInfo under the
        // "app_statistic" extra, the same key the statistics test fills by hand.
        Intent statistics = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppStatDetailActivity.class.getName(), statistics.getComponent().getClassName());
        assertEquals("com.example.recorder", ((AppInfo) statistics.getParcelableExtra("app_statistic")).getPackageName());
    }

    @Test
    public void statisticsShowRiskServicesAndTrafficOrTheEmptyLayout() {
        // The AppInfo is built directly rather than loaded. Level 3 and threshold 2 are expected
        // to appear as the total and running service counts, and muted plus level plus pinned is
        // expected to read as high risk.
        AppInfo recorder = new AppInfo("Voice Recorder");
        recorder.setPackageName("com.example.recorder");
        recorder.setMuted(true);
        recorder.setLevel(3);
        recorder.setThreshold(2);
        recorder.setPinned(true);
        install("com.example.recorder", "Voice Recorder", Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET);
        Intent intent = new Intent(app, AppStatDetailActivity.class).putExtra("app_statistic", recorder);
        AppStatDetailActivity screen = Robolectric.buildActivity(AppStatDetailActivity.class, intent).setup().get();
        idle();
        assertEquals(app.getString(R.string.text_high_risk), text(screen.getWindow().getDecorView(), R.id.tvRiskState));
        assertEquals("3", text(screen.getWindow().getDecorView(), R.id.tvTotalService));
        assertEquals("2", text(screen.getWindow().getDecorView(), R.id.tvRunningServices));
        // Under the configured SDK the permission dialog carries the _q message. The block below
        // lowers SDK_INT to P to reach the other branch.
        assertEquals(app.getString(R.string.app_need_permissions_q), latestDialogMessage());

        // SDK_INT is saved and then forced to P through reflection so the activity takes its pre-Q
        // path. The finally block puts it back, because the static field is shared by every later
        // test in the same process.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            AppStatDetailActivity beforeQ = Robolectric.buildActivity(AppStatDetailActivity.class, intent).setup().get();
            assertEquals(app.getString(R.string.app_need_permissions), latestDialogMessage());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // Accepting the dialog is expected to request permissions, which Robolectric records
            // as a started activity with ACTION_REQUEST_PERMISSIONS. A granted READ_PHONE_STATE
            // result then moves the user on to usage access settings.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(beforeQ).getNextStartedActivityForResult().intent.getAction());
            grant(Manifest.permission.READ_PHONE_STATE);
            // The request code is read from the recorded request instead of being hard-coded, so
            // the result reaches the branch the activity itself asked for.
            beforeQ.onRequestPermissionsResult(shadowOf(beforeQ).getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
            assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(beforeQ).getNextStartedActivityForResult().intent.getAction());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // Without the extra there is no AppInfo to show, so the statistics layout is hidden and
        // the empty layout is shown in its place.
        AppStatDetailActivity empty = Robolectric.buildActivity(AppStatDetailActivity.class).setup().get();
        assertEquals(View.GONE, empty.findViewById(R.id.llStat).getVisibility());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.llNoStat).getVisibility());
    }

    @Test
    public void autoBlockMarksTheStoredDelayAndStoresATap() {
        MicAutoBlockActivity screen = Robolectric.buildActivity(MicAutoBlockActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lvMicBlockDuration);
        // The adapter has one row per value in the resource array. With nothing stored yet, every
        // row whose value is 60 is expected to be selected and every other row not.
        int[] seconds = app.getResources().getIntArray(R.array.microphone_block_delay_int);
        assertEquals(seconds.length, list.getAdapter().getCount());
        for (int i = 0; i < seconds.length; i++) {
            assertEquals(seconds[i] == 60, ((SelectableDelay) list.getAdapter().getItem(i)).isSelected());
        }
        // Tapping row 0 stores that row's seconds, read back through getCameraAutoBlockTime, and
        // moves the selection from the default row to row 0.
        list.performItemClick(null, 0, 0);
        assertEquals(seconds[0], AppPreferences.getInstance(app).getCameraAutoBlockTime());
        assertTrue(((SelectableDelay) list.getAdapter().getItem(0)).isSelected());
        assertFalse(((SelectableDelay) list.getAdapter().getItem(1)).isSelected());
    }

    @Test
    public void smartSenseStoresATapAndReschedulesWhileTheBlockerIsInactive() {
        MicSmartSenseActivity screen = Robolectric.buildActivity(MicSmartSenseActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lvMicBlockDuration);
        int[] seconds = app.getResources().getIntArray(R.array.microphone_smart_sense_int);
        // The smart-sense default is 300 seconds, checked row by row in the same way as the
        // auto-block default.
        for (int i = 0; i < seconds.length; i++) {
            assertEquals(seconds[i] == 300, ((SelectableDelay) list.getAdapter().getItem(i)).isSelected());
        }
        // Tapping position 1 stores seconds[1]. Because the blocker is not running here, the
        // screen is expected to schedule an alarm whose PendingIntent targets
        // MicrophoneSmartSenseBroadcast.
        list.performItemClick(null, 1, 1);
        assertEquals(seconds[1], AppPreferences.getInstance(app).getSmartSenseTime());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(MicrophoneSmartSenseBroadcast.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void accessManagerStoresAndRemovesAppsUpToThreeWithoutPro() throws Exception {
        // Four microphone apps are one more than the three allowed without pro. Notes is the app
        // without the microphone permission and belongs under the second header.
        for (int i = 1; i <= 4; i++) {
            install("com.example.caller" + i, "Caller " + i, Manifest.permission.RECORD_AUDIO);
        }
        install("com.example.notes", "Notes", Manifest.permission.INTERNET);
        giveUsageAccess();
        MicrophoneAccessMangerActivity screen = Robolectric.buildActivity(MicrophoneAccessMangerActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.recyclerView);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        ListAdapter adapter = list.getAdapter();
        // The rows are grouped under two header rows. The microphone header sits at position 0,
        // every microphone app comes before the other-apps header, and Notes comes after it.
        assertEquals(0, rowNamed(adapter, app.getString(R.string.microphone_apps)));
        int otherHeader = rowNamed(adapter, app.getString(R.string.other_apps));
        assertTrue(rowNamed(adapter, "Caller 4") < otherHeader);
        assertTrue(rowNamed(adapter, "Notes") > otherHeader);

        AppInfoDatabase database = AppInfoDatabase.getInstance(app);
        // Each tap toggles the app in the database. The first tap on Notes stores one row and the
        // second removes it, so the count goes from 1 to 0.
        list.performItemClick(null, rowNamed(adapter, "Notes"), 0);
        assertEquals(1, database.countApps());
        list.performItemClick(null, rowNamed(adapter, "Notes"), 0);
        assertEquals(0, database.countApps());
        // Tapping all four callers stores only the first three. The fourth stays unchecked, and
        // the unlock dialog is shown instead.
        for (int i = 1; i <= 4; i++) {
            list.performItemClick(null, rowNamed(adapter, "Caller " + i), 0);
        }
        assertEquals(3, database.countApps());
        assertFalse(((AppInfo) adapter.getItem(rowNamed(adapter, "Caller 4"))).isChecked());
        assertEquals(app.getString(R.string.text_access_man_unlock), latestDialogMessage());
    }
}
