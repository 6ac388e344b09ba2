/*
 * Covers the rules behind the screens, run in Robolectric: how AppPreferences reads stored flags
 * and the stored app list, what AppInfo keeps across a Parcel, how both adapters filter, how risk
 * maps to colours and labels, how byte counts are scaled, how AppInfoDatabase counts and deletes,
 * how PermissionBaseAppCompatActivity splits permission results, and that receivers are registered
 * only once. Some tests write raw SharedPreferences entries to reach a stored state directly, such
 * as an integer 2 for the policy flag or a truncated app list.
 */
package com.dalralin.microphoneblockerantispyware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalralin.microphoneblockerantispyware.adapter.MicAccessAdapter;
import com.dalralin.microphoneblockerantispyware.adapter.MicAppListAdapter;
import com.dalralin.microphoneblockerantispyware.database.AppInfoDatabase;
import com.dalralin.microphoneblockerantispyware.f.AppInfo;
import com.dalralin.microphoneblockerantispyware.f.ProcessState;
import com.dalralin.microphoneblockerantispyware.receivers.AppAddRemovedReceiver;
import com.dalralin.microphoneblockerantispyware.receivers.UnblockStandByReceiver;
import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;
import com.dalralin.microphoneblockerantispyware.utils.PermissionBaseAppCompatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

public class RulesTest extends JobTestSupport {

    /** Records which permission callback ran, with what. */
    public static class PermissionProbe extends PermissionBaseAppCompatActivity {
        /**
         * Holds the most recent callback as "granted [...]" or "denied [...]", so each check
         * compares a single string.
         */
        String result;

        /**
         * Always asks with request code 7, the code the tests then use when they deliver results.
         * It returns false while a permission is still missing and true once it is granted, as the
         * final assertion shows.
         */
        boolean request(String... permissions) {
            return requestPermissionsIfNeeded(permissions, 7);
        }

        @Override
        public void onPermissionsGranted(int requestCode, ArrayList<String> permissionIds) {
            result = "granted " + permissionIds;
        }

        @Override
        public void onPermissionsDenied(int requestCode, ArrayList<String> permissionIds) {
            result = "denied " + permissionIds;
        }
    }

    private static AppInfo app(String name, String packageName) {
        AppInfo info = new AppInfo(name);
        info.setPackageName(packageName);
        return info;
    }

    @Test
    public void preferencesGateThePolicyAndLaunchersByTheirStoredValues() {
        AppPreferences store = AppPreferences.getInstance(app);
        // The policy flag is stored as an int under should_show_privacy_policy_popup. A raw 2
        // still reads as not shown, and once the flag is set to true a later false does not clear
        // it, so acceptance sticks.
        assertFalse(store.isPrivacyPolicyPopupShown());
        app.getSharedPreferences("frenzycodersmicrophoneblocker", Context.MODE_PRIVATE).edit()
                .putInt("should_show_privacy_policy_popup", 2).commit();
        assertFalse(store.isPrivacyPolicyPopupShown());
        store.setPrivacyPolicyPopupShown(true);
        store.setPrivacyPolicyPopupShown(false);
        assertTrue(store.isPrivacyPolicyPopupShown());

        // No launcher slot is on at first. Turning on the third slot alone makes
        // hasAnyLauncherStatus true, so that check covers slots beyond the first.
        assertFalse(store.isFirstLauncherStatus());
        assertFalse(store.hasAnyLauncherStatus());
        store.setThirdLauncherStatus(true);
        assertTrue(store.hasAnyLauncherStatus());
    }

    @Test
    public void storedAppListRoundTripsAndADamagedOneReadsEmpty() {
        AppPreferences store = AppPreferences.getInstance(app);
        // The list is stored as JSON under microphone_apps. Processes survive the round trip but
        // the Drawable icon comes back null, and a truncated document reads as an empty list
        // instead of throwing.
        AppInfo recorder = app("Voice Recorder", "com.example.recorder");
        recorder.setIcon(new ColorDrawable());
        recorder.getProcesses().add(new ProcessState(true, false, "Upload"));
        store.setMicrophoneApps(new ArrayList<>(Arrays.asList(recorder)));
        AppInfo read = store.getMicrophoneApps().get(0);
        assertEquals("com.example.recorder", read.getPackageName());
        assertEquals("Upload", read.getProcesses().get(0).getName());
        assertNull(read.getIcon());

        app.getSharedPreferences("frenzycodersmicrophoneblocker", Context.MODE_PRIVATE).edit()
                .putString("microphone_apps", "[{\"name\":").commit();
        assertTrue(store.getMicrophoneApps().isEmpty());
    }

    @Test
    public void appInfoSurvivesAParcelButForItsIdAndIcon() {
        // The id is set but never compared. The other fields read back here are expected to
        // survive, including the nested ProcessState, whose constructor takes enabled, running and
        // name in that order, as the assertions on the copy show.
        AppInfo info = app("Caller", "com.example.caller");
        info.setId(4);
        info.setChecked(true);
        info.setMuted(true);
        info.setAlerted(true);
        info.setLevel(3);
        info.setThreshold(2);
        info.setPinned(true);
        info.getProcesses().add(new ProcessState(false, true, "Sync"));
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // The parcel is rewound to position 0 first; otherwise createFromParcel would start
        // reading at the end of the written data.
        parcel.setDataPosition(0);
        AppInfo copy = AppInfo.CREATOR.createFromParcel(parcel);
        assertEquals("Caller", copy.getName());
        assertEquals("com.example.caller", copy.getPackageName());
        assertTrue(copy.isChecked() && copy.isMuted() && copy.isPinned());
        assertEquals(3, copy.getLevel());
        assertEquals(2, copy.getThreshold());
        ProcessState process = copy.getProcesses().get(0);
        assertEquals("Sync", process.getName());
        assertFalse(process.isEnabled());
        assertTrue(process.isRunning());
    }

    @Test
    public void filtersDropHeadersAndAnEmptyQueryRestoresEverything() {
        // MicAccessAdapter works on the same header set that is passed to it. A non-empty query
        // clears both headers, and an empty query restores positions 0 and 2.
        ArrayList<AppInfo> items = new ArrayList<>();
        TreeSet<Integer> headers = new TreeSet<>();
        MicAccessAdapter access = new MicAccessAdapter(items, headers);
        items.addAll(Arrays.asList(new AppInfo("Microphone apps"), app("Caller", "a"), new AppInfo("Other apps"), app("Call log", "b"), app("Notes", "c")));
        headers.addAll(Arrays.asList(0, 2));
        access.addItems(new ArrayList<>(items));
        // Filtering is asynchronous, hence the waits. The query is matched after trimming and
        // without regard to case, so " CALL " keeps Caller and Call log, two rows, with Call log
        // at position 1.
        access.getFilter().filter(" CALL ");
        waitFor(() -> access.getCount() == 2);
        assertEquals("Call log", access.getItemAt(1).getName());
        assertTrue(headers.isEmpty());
        access.getFilter().filter("");
        waitFor(() -> access.getCount() == 5);
        assertEquals(new TreeSet<>(Arrays.asList(0, 2)), headers);

        MicApplicationListActivity screen = Robolectric.buildActivity(MicApplicationListActivity.class).setup().get();
        ArrayList<AppInfo> shown = new ArrayList<>();
        // MicAppListAdapter takes the activity as its context. updateList replaces its rows, "cam"
        // keeps only Camera, and an empty query brings both rows back.
        MicAppListAdapter list = new MicAppListAdapter(screen, shown);
        list.updateList(new ArrayList<>(Arrays.asList(app("Camera", "a"), app("Recorder", "b"))));
        list.getFilter().filter("cam");
        waitFor(() -> list.getCount() == 1);
        list.getFilter().filter("");
        waitFor(() -> list.getCount() == 2);
    }

    @Test
    public void riskLabelsFollowUploadServicesAndPinning() {
        MicApplicationListActivity screen = Robolectric.buildActivity(MicApplicationListActivity.class).setup().get();
        AppInfo safe = app("Safe", "a");
        AppInfo low = app("Low", "b");
        low.setMuted(true);
        AppInfo medium = app("Medium", "c");
        medium.setMuted(true);
        medium.setLevel(2);
        AppInfo high = app("High", "d");
        high.setMuted(true);
        high.setLevel(2);
        high.setPinned(true);
        // Risk rises with each flag: no flag is safe, muted alone is low, muted with level 2 is
        // medium, and pinned on top of that is high. The colour follows all four levels, but the
        // status text only separates safe from may upload.
        MicAppListAdapter list = new MicAppListAdapter(screen, new ArrayList<>(Arrays.asList(safe, low, medium, high)));
        int[] colours = {R.color.card_no_risk, R.color.card_low_risk, R.color.card_med_risk, R.color.card_high_risk};
        for (int i = 0; i < colours.length; i++) {
            TextView status = list.getView(i, null, new ListView(screen)).findViewById(R.id.tvStatus);
            assertEquals(app.getColor(colours[i]), status.getCurrentTextColor());
            assertEquals(app.getString(i == 0 ? R.string.text_safe : R.string.text_may_upload), status.getText().toString());
        }

        // The detail screen's label is checked for the three lower levels, and the disclaimer
        // title is hidden only for the safe app.
        int[] labels = {R.string.text_safe_caps, R.string.text_low_risk, R.string.text_medioum_risk};
        AppInfo[] apps = {safe, low, medium};
        for (int i = 0; i < labels.length; i++) {
            Intent intent = new Intent(app, AppStatDetailActivity.class).putExtra("app_statistic", apps[i]);
            AppStatDetailActivity detail = Robolectric.buildActivity(AppStatDetailActivity.class, intent).setup().get();
            assertEquals(app.getString(labels[i]), ((TextView) detail.findViewById(R.id.tvRiskState)).getText().toString());
            assertEquals(i == 0 ? View.GONE : View.VISIBLE, detail.findViewById(R.id.tvDesclaimTitle).getVisibility());
        }
    }

    @Test
    public void bytesScaleToTheLargestWholeUnit() {
        // scaleBytes steps down by 1024 for each unit and keeps the whole part, and formatBytes
        // names the unit it reaches. Negative input gives 0 and 1000 stays 1000 B. 1536/1024 = 1.5
        // becomes 1 Kb; 5,000,000/1024/1024 ≈ 4.77 becomes 4 Mb; 3·2^30 gives 3 Gb; and 2·2^40
        // reaches Tb.
        assertEquals(0, AppStatDetailActivity.scaleBytes(-5));
        assertEquals(1000, AppStatDetailActivity.scaleBytes(1000));
        assertEquals("B", AppStatDetailActivity.formatBytes(1000));
        assertEquals(1, AppStatDetailActivity.scaleBytes(1536));
        assertEquals("Kb", AppStatDetailActivity.formatBytes(1536));
        assertEquals(4, AppStatDetailActivity.scaleBytes(5_000_000));
        assertEquals("Mb", AppStatDetailActivity.formatBytes(5_000_000));
        assertEquals(3, AppStatDetailActivity.scaleBytes(3L << 30));
        assertEquals("Gb", AppStatDetailActivity.formatBytes(3L << 30));
        assertEquals("Tb", AppStatDetailActivity.formatBytes(2L << 40));
    }

    @Test
    public void databaseInsertsCountsAndDeletesByPackage() {
        // Inserts are not deduplicated: the same caller twice plus Notes gives 3 rows, read back
        // in insert order with the checked flag kept. Deleting by package removes both caller rows
        // and returns 2, and a null package deletes nothing and returns 0.
        AppInfoDatabase database = AppInfoDatabase.getInstance(app);
        AppInfo caller = app("Caller", "com.example.caller");
        caller.setChecked(true);
        database.insertApp(caller);
        database.insertApp(caller);
        database.insertApp(app("Notes", "com.example.notes"));
        assertEquals(3, database.countApps());
        ArrayList<AppInfo> stored = database.getAllApps();
        assertTrue(stored.get(0).isChecked());
        assertFalse(stored.get(2).isChecked());
        assertEquals(2, database.deleteByFullName("com.example.caller"));
        assertEquals("Notes", database.getAllApps().get(0).getName());
        assertEquals(0, database.deleteByFullName(null));
    }

    @Test
    public void permissionResultsSplitIntoGrantedAndDenied() {
        PermissionProbe probe = Robolectric.buildActivity(PermissionProbe.class).setup().get();
        // Without RECORD_AUDIO granted, request returns false. A single denied entry turns the
        // whole result into a denial that lists only the denied permissions, and an empty result
        // also counts as a denial with an empty list. Only when every entry is granted does
        // onPermissionsGranted receive the full list.
        assertFalse(probe.request(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE));
        String[] asked = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};
        probe.onRequestPermissionsResult(7, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("denied [" + Manifest.permission.READ_PHONE_STATE + "]", probe.result);
        probe.onRequestPermissionsResult(7, new String[0], new int[0]);
        assertEquals("denied []", probe.result);
        probe.onRequestPermissionsResult(7, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("granted " + Arrays.asList(asked), probe.result);
        grant(Manifest.permission.RECORD_AUDIO);
        assertTrue(probe.request(Manifest.permission.RECORD_AUDIO));
    }

    /**
     * Counts receivers registered on the application that are instances of the given type and
     * whose filter includes the action, so counts taken before and after a launch can be compared.
     */
    private int registered(Class<?> type, String action) {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            count += type.isInstance(wrapper.getBroadcastReceiver()) && wrapper.getIntentFilter().hasAction(action) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void registrarRegistersItsReceiversOnceHoweverOftenTheMainScreenStarts() {
        acceptPolicy();
        // The package receiver may already be registered before any main screen starts, so its
        // count is taken as a baseline. One setup adds exactly one. A second activity taken
        // through stop and start adds none, and the user-present receiver stays at one.
        int packages = registered(AppAddRemovedReceiver.class, Intent.ACTION_PACKAGE_ADDED);
        Robolectric.buildActivity(MainMicBlockerActivity.class).setup();
        assertEquals(1, registered(UnblockStandByReceiver.class, Intent.ACTION_USER_PRESENT));
        assertEquals(packages + 1, registered(AppAddRemovedReceiver.class, Intent.ACTION_PACKAGE_ADDED));
        Robolectric.buildActivity(MainMicBlockerActivity.class).setup().stop().start();
        assertEquals(1, registered(UnblockStandByReceiver.class, Intent.ACTION_USER_PRESENT));
        assertEquals(packages + 1, registered(AppAddRemovedReceiver.class, Intent.ACTION_PACKAGE_ADDED));
    }
}
