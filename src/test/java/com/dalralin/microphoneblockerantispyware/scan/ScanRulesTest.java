/*
 * Robolectric tests, built on the app and helpers of JobTestSupport, for four rules: which listed
 * app the recording detector reports in front, which declared service the mic-permission scanner
 * marks running, how the time-block notification words its delay, and what the smart-sense
 * broadcast reports while the microphone stays busy. inFront feeds the usage-stats shadow. Each
 * call makes a newer app the latest one in front, so its calls within a test build on one another.
 */
package com.dalralin.microphoneblockerantispyware.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;

import com.dalralin.microphoneblockerantispyware.JobTestSupport;
import com.dalralin.microphoneblockerantispyware.R;
import com.dalralin.microphoneblockerantispyware.f.AppInfo;
import com.dalralin.microphoneblockerantispyware.f.NamedItem;
import com.dalralin.microphoneblockerantispyware.services.MicrophoneSmartSenseBroadcast;
import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.Collections;

public class ScanRulesTest extends JobTestSupport {

    /**
     * Adds a daily record whose last use is at, plus a MOVE_TO_FOREGROUND event at the same time,
     * so the package with the latest at is the one in front.
     */
    private void inFront(String packageName, long at) {
        UsageStatsManager manager = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(manager).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder
                .newBuilder().setPackageName(packageName).setFirstTimeStamp(at - 1000).setLastTimeStamp(at)
                .setLastTimeUsed(at).build());
        shadowOf(manager).addEvent(packageName, at, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    @Test
    public void detectorAnswersListedOtherOrOwnAppInFront() {
        ArrayList<AppInfo> listed = new ArrayList<>();
        AppInfo caller = new AppInfo("Caller");
        caller.setPackageName("com.example.caller");
        listed.add(caller);
        RecordingAppDetector detector = new RecordingAppDetector(app);
        long now = System.currentTimeMillis();
        NamedItem name = new NamedItem();
        // Each app comes to the front a second after the last. The listed caller gives 1 and fills
        // in its name, an unlisted app gives 0, and the app's own package gives -1.
        inFront("com.example.caller", now - 3000);
        assertEquals(1, detector.findRecordingApp(listed, name));
        assertEquals("Caller", name.name);
        inFront("com.example.notes", now - 2000);
        assertEquals(0, detector.findRecordingApp(listed, new NamedItem()));
        inFront(app.getPackageName(), now - 1000);
        assertEquals(-1, detector.findRecordingApp(listed, new NamedItem()));
    }

    @Test
    public void scannerMarksTheServiceThatRunsNotTheFirstDeclared() throws Exception {
        install("com.example.recorder", "Voice Recorder", Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET);
        PackageInfo info = app.getPackageManager().getPackageInfo("com.example.recorder", 0);
        String[] names = {"com.example.recorder.Sync", "com.example.recorder.Upload"};
        // Sync is declared first, but only Upload is made running below, so marking the first
        // declared service would fail the asserts.
        info.services = new ServiceInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            info.services[i] = new ServiceInfo();
            info.services[i].packageName = info.packageName;
            info.services[i].name = names[i];
            info.services[i].applicationInfo = info.applicationInfo;
        }
        shadowOf(app.getPackageManager()).installPackage(info);
        ActivityManager.RunningServiceInfo upload = new ActivityManager.RunningServiceInfo();
        upload.service = new ComponentName(info.packageName, names[1]);
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(Collections.singletonList(upload));

        AppInfo scanned = new MicPermissionScanner(app).getAppInfoIfPermitted(info.packageName, Manifest.permission.RECORD_AUDIO, manager);
        // The test expects an app holding RECORD_AUDIO and INTERNET, with one running service, to
        // get level 2 and threshold 1 and to be pinned. Processes keep their declared order, so
        // index 1 is Upload.
        assertEquals(2, scanned.getLevel());
        assertEquals(1, scanned.getThreshold());
        assertFalse(scanned.getProcesses().get(0).isRunning());
        assertTrue(scanned.getProcesses().get(1).isRunning());
        assertTrue(scanned.isPinned());
    }

    @Test
    public void timeBlockMessageCountsSecondsOneMinuteOrWholeMinutes() {
        grant(Manifest.permission.RECORD_AUDIO);
        NotificationHelper helper = new NotificationHelper(app);
        String prefix = app.getString(R.string.text_camera_will_unblock_at_x_time) + " ";
        // The cases, traced by the expected texts: 45 stays in seconds, 60 is 1 minute in the
        // singular, and 150 (2.5 minutes) is shown as 2 minutes.
        int[] seconds = {45, 60, 150};
        String[] shown = {"45 " + app.getString(R.string.text_seconds), "1 " + app.getString(R.string.text_minute),
                "2 " + app.getString(R.string.text_minutes)};
        for (int i = 0; i < seconds.length; i++) {
            AppPreferences.getInstance(app).setCameraAutoBlockTime(seconds[i]);
            helper.showNotification(true, false, "", true, false);
            assertEquals(prefix + shown[i], text(notification(1)));
        }
    }

    @Test
    @Config(shadows = JobTestSupport.ShadowBusyMicrophone.class)
    public void longMicrophoneUseIsReportedWithTheTimeBlockDelay() {
        // Uses the busy-microphone shadow that Config installs for this test only.
        ShadowBusyMicrophone.busy = true;
        grant(Manifest.permission.RECORD_AUDIO);
        // With both extras true, and the queued work run by idle, notification 553 must report
        // excessive use with a delay of 1 minute as its argument.
        app.sendBroadcast(new Intent(app, MicrophoneSmartSenseBroadcast.class)
                .putExtra("is_request_for_blocked", true).putExtra("is_request_by_secure_service", true));
        idle();
        assertEquals(app.getString(R.string.text_mic_usage_description_excessive_used, "1 " + app.getString(R.string.text_minute)),
                text(notification(553)));
    }
}
