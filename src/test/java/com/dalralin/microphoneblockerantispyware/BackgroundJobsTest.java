/*
 * Drives the app's background jobs end to end on Robolectric: the status notification and its
 * taps, launcher slots, smart sense, timed and screen-off blocking, phone calls, new-app alerts,
 * boot, and widgets. Each test reaches its state through the same screens and broadcasts a user or
 * Android would use, and then checks what the app asked of Android. Those checks cover services
 * started or stopped, notifications posted under their ids, and activities launched. Because
 * services do not really run here, tests build the blocker themselves and then tell the fake
 * ActivityManager whether it is running.
 */
package com.dalralin.microphoneblockerantispyware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalralin.microphoneblockerantispyware.f.AppInfo;
import com.dalralin.microphoneblockerantispyware.receivers.NotifyEventBroadcastReceiver;
import com.dalralin.microphoneblockerantispyware.scan.NotificationHelper;
import com.dalralin.microphoneblockerantispyware.services.MicrophoneAccessManagerService;
import com.dalralin.microphoneblockerantispyware.services.MicrophoneBlockerSecureService;
import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;
import com.dalralin.microphoneblockerantispyware.widget.BlockUnblockWidget;
import com.dalralin.microphoneblockerantispyware.widget.BlockUnblockWidgetTransparent;
import com.dalralin.microphoneblockerantispyware.widget.BlockUnblockWidgetTransparentNoText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowUsageStatsManager;

public class BackgroundJobsTest extends JobTestSupport {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the alarm whose intent the test looks for, as AlarmManager would at its time. */
    private ShadowAlarmManager.ScheduledAlarm fire(String extra) {
        // Only the first matching alarm is fired. If several are scheduled with the same extra,
        // the others stay pending.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().hasExtra(extra)) {
                alarms().fireAlarm(alarm);
                // Firing only delivers the PendingIntent; the idle lets the receiver and whatever
                // it posts to the main looper run before the caller checks results.
                idle();
                return alarm;
            }
        }
        throw new AssertionError("no alarm with " + extra);
    }

    /** What usage access reports when the user brings the app to the front. */
    private void bringToFront(String packageName) {
        // Both the stats entry and the MOVE_TO_FOREGROUND event are stamped 100 ms in the past, so
        // a query ending now includes them.
        long now = System.currentTimeMillis();
        UsageStatsManager manager = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(manager).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder
                .newBuilder().setPackageName(packageName).setFirstTimeStamp(now - 2000).setLastTimeStamp(now - 100)
                .setLastTimeUsed(now - 100).build());
        shadowOf(manager).addEvent(packageName, now - 100, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    @Test
    public void statusNotificationFollowsTheStateAndItsProTapToggles() throws Exception {
        // Without a running blocker, the id-1 notification shows the unblocked title, and its tap
        // opens the main screen with is_single_tap_off.
        NotificationHelper helper = new NotificationHelper(app);
        helper.buildNotificationForState(false);
        assertEquals(app.getString(R.string.camera_unblock_notification), title(notification(1)));
        Intent tap = shadowOf(notification(1).contentIntent).getSavedIntent();
        assertEquals(MainMicBlockerActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("is_single_tap_off", false));

        grant(Manifest.permission.RECORD_AUDIO);
        // The blocker is built and reported running. Rebuilding the notification then switches its
        // title to the blocked text.
        ServiceController<MicrophoneBlockerSecureService> blocker = runBlocker();
        helper.buildNotificationForState(false);
        assertEquals(app.getString(R.string.camera_block_notification), title(notification(1)));

        MicNotificationActivity preferences = restorePro();
        // With pro restored, this row turns single-tap on. The content intent then becomes a
        // broadcast that unblocks directly, without opening a screen.
        preferences.findViewById(R.id.layoutNotifiCamBlockUnblock).performClick();
        assertTrue(AppPreferences.getInstance(app).isSingleTapBlockOn());
        assertTrue(shadowOf(notification(1).contentIntent).isBroadcast());
        notification(1).contentIntent.send();
        idle();
        assertTrue(stopped(MicrophoneBlockerSecureService.class));
        assertFalse(AppPreferences.getInstance(app).isMicProtectionOn());

        // Destroying the service does not change what ActivityManager reports. reportRunning with
        // no services empties that list, so the rebuilt notification reads as unblocked and its
        // tap starts the blocker again.
        blocker.destroy();
        reportRunning();
        helper.buildNotificationForState(false);
        assertEquals(app.getString(R.string.camera_unblock_notification), title(notification(1)));
        notification(1).contentIntent.send();
        idle();
        assertTrue(started(MicrophoneBlockerSecureService.class));
        assertTrue(AppPreferences.getInstance(app).isMicProtectionOn());
    }

    @Test
    public void launcherSlotLaunchesItsAppUnblockedAndAnEmptySlotOpensPreferences() throws Exception {
        install("com.example.recorder", "Voice Recorder", Manifest.permission.RECORD_AUDIO);
        MicNotificationActivity preferences = assignFirstSlot("Voice Recorder");
        grant(Manifest.permission.RECORD_AUDIO);
        ServiceController<MicrophoneBlockerSecureService> blocker = runBlocker();
        // Ticking the first-slot box shows the launchers in the expanded view. Only slot one is
        // assigned, so slot two is hidden.
        preferences.findViewById(R.id.cbFirstNotification).performClick();
        View launchers = notification(1).bigContentView.apply(app, null);
        assertEquals("Voice Recorder", ((TextView) launchers.findViewById(R.id.tvAppOne)).getText().toString());
        assertEquals(View.GONE, launchers.findViewById(R.id.layoutAppTwo).getVisibility());
        idle();
        app.sendBroadcast(new Intent(app, NotifyEventBroadcastReceiver.class)
                .setAction("com.dalralin.microphoneblockerantispyware.action_first_luncher_clicked"));
        // Runs just one main-looper task, the broadcast delivery, so the stop request can be
        // checked before the later queued work runs under the new report of nothing running.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(stopped(MicrophoneBlockerSecureService.class));
        blocker.destroy();
        reportRunning();
        idle();
        assertEquals("com.example.recorder", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // Once the launched app is up, an alarm carrying is_trigger_service is what restores the
        // block.
        fire("is_trigger_service");
        assertTrue(started(MicrophoneBlockerSecureService.class));

        // A tap on a slot with no app assigned opens the preferences screen so one can be chosen.
        app.sendBroadcast(new Intent(app, NotifyEventBroadcastReceiver.class)
                .setAction("com.dalralin.microphoneblockerantispyware.action_luncher_clicked_with_no_app"));
        idle();
        assertEquals(MicNotificationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void allowedAppInFrontGetsTheMicrophoneAndLeavingBlocksAgain() throws Exception {
        // Caller requests RECORD_AUDIO and Notes does not. Only Caller is allowed in the access
        // manager, and leaving it for Notes must block again.
        install("com.example.caller", "Caller", Manifest.permission.RECORD_AUDIO);
        install("com.example.notes", "Notes", Manifest.permission.INTERNET);
        grant(Manifest.permission.RECORD_AUDIO);
        allowInAccessManager("Caller");
        turnProtectionOn();
        ServiceController<MicrophoneBlockerSecureService> blocker = runBlocker();
        bringToFront("com.example.caller");
        // The foreground monitor works on its own thread, so waitFor gives it real time instead of
        // a single idle.
        waitFor(() -> stopped(MicrophoneBlockerSecureService.class));

        blocker.destroy();
        reportRunning(MicrophoneAccessManagerService.class);
        assertTrue(started(MicrophoneAccessManagerService.class));
        // A started service never runs on its own here, so the access-manager service is built and
        // started by hand. It then posts its notification, which names the allowed app in both
        // format slots.
        Robolectric.buildService(MicrophoneAccessManagerService.class).create().startCommand(0, 1);
        String released = app.getString(R.string.text_auto_block_when_done, "Caller", "Caller");
        waitFor(() -> released.equals(text(notification(1))));
        bringToFront("com.example.notes");
        waitFor(() -> started(MicrophoneBlockerSecureService.class));
    }

    @Test
    @Config(shadows = ShadowBusyMicrophone.class)
    public void blockerHoldsOneRecorderByEitherMethodWhenBlockedAgain() throws Exception {
        // The shadow's statics survive between tests, because startProcess does not reset them, so
        // they are cleared here.
        ShadowBusyMicrophone.busy = false;
        ShadowBusyMicrophone.open = 0;
        grant(Manifest.permission.RECORD_AUDIO);
        AppPreferences.getInstance(app).setBlockingMethod(0);
        ServiceController<MicrophoneBlockerSecureService> blocker = runBlocker();
        // Method 0 records with AudioRecord. Blocking again must release the first recorder, so it
        // ends uninitialized, and keep exactly one open: 1 after the second block, 0 after
        // destroy.
        AudioRecord first = (AudioRecord) field(blocker.get(), "audioRecord");
        app.sendBroadcast(new Intent(MicrophoneBlockerSecureService.actionMicBlockService));
        idle();
        assertTrue(MicrophoneBlockerSecureService.isBlocking());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, first.getState());
        assertEquals(1, ShadowBusyMicrophone.open);
        blocker.destroy();
        assertEquals(0, ShadowBusyMicrophone.open);

        // Method 1 records with MediaRecorder, so no AudioRecord is open. A repeated block
        // releases the previous MediaRecorder and still reports blocking.
        AppPreferences.getInstance(app).setBlockingMethod(1);
        blocker = runBlocker();
        assertTrue(MicrophoneBlockerSecureService.isBlocking());
        assertEquals(0, ShadowBusyMicrophone.open);
        MediaRecorder recorder = (MediaRecorder) field(blocker.get(), "mediaRecorder");
        app.sendBroadcast(new Intent(MicrophoneBlockerSecureService.actionMicBlockService));
        idle();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertTrue(MicrophoneBlockerSecureService.isBlocking());
    }

    @Test
    @Config(shadows = ShadowBusyMicrophone.class)
    public void smartSenseWaitsForTheMicrophoneThenBlocks() {
        // A busy microphone makes native_start fail. Turning protection on then does not start the
        // blocker; the is_request_for_blocked alarm posts the in-use notification under id 553
        // instead.
        ShadowBusyMicrophone.busy = true;
        grant(Manifest.permission.RECORD_AUDIO);
        turnProtectionOn();
        assertFalse(started(MicrophoneBlockerSecureService.class));
        fire("is_request_for_blocked");
        Notification inUse = notification(553);
        assertEquals(app.getString(R.string.text_mic_usage_title), title(inUse));
        assertEquals(app.getString(R.string.text_mic_usage_description_block_request), text(inUse));

        ShadowBusyMicrophone.busy = false;
        // The two idles advance the looper 2 s in all, which lets the retry find the microphone
        // free. After that the blocker starts, protection is saved as on, and notification 553 is
        // gone.
        idle();
        idle();
        assertTrue(started(MicrophoneBlockerSecureService.class));
        assertTrue(AppPreferences.getInstance(app).isMicProtectionOn());
        assertNull(notification(553));
    }

    @Test
    public void timedBlockBlocksAgainAfterTheChosenDelay() {
        grant(Manifest.permission.RECORD_AUDIO);
        long now = System.currentTimeMillis();
        new NotificationHelper(app).scheduleTimeBlockAlarm();
        ShadowAlarmManager.ScheduledAlarm alarm = fire("is_trigger_service");
        // The alarm must be due at now plus the saved delay in seconds, within a 1000 ms
        // tolerance. For example, a delay of 60 gives now + 60000 ms.
        assertEquals(now + AppPreferences.getInstance(app).getCameraAutoBlockTime() * 1000L, alarm.triggerAtTime, 1000);
        assertTrue(started(MicrophoneBlockerSecureService.class));
    }

    @Test
    public void screenOffReleasesAndUnlockRestoresTheBlock() {
        grant(Manifest.permission.RECORD_AUDIO);
        turnProtectionOn();
        ServiceController<MicrophoneBlockerSecureService> blocker = runBlocker();
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // A locked keyguard with screen off releases the microphone.
        shadowOf(keyguard).setKeyguardLocked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(MicrophoneBlockerSecureService.isBlocking());

        // Called only to drain the queue of earlier start requests, so the next check sees just
        // the start caused by the unlock.
        started(MicrophoneBlockerSecureService.class);
        shadowOf(keyguard).setKeyguardLocked(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertTrue(started(MicrophoneBlockerSecureService.class));

        // startId 2 stands for the restart that the unlock asked for, after which the blocker
        // holds the microphone again. A second screen-off then asks for a stop and shows the
        // stand-by text under id 553.
        blocker.startCommand(0, 2);
        assertTrue(MicrophoneBlockerSecureService.isBlocking());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(stopped(MicrophoneBlockerSecureService.class));
        assertEquals(app.getString(R.string.text_mic_usage_stand_by), text(notification(553)));
    }

    @Test
    public void phoneCallUnblocksWhileItLastsAndBlocksAfter() {
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        MicNotificationActivity preferences = Robolectric.buildActivity(MicNotificationActivity.class).setup().get();
        // Turning on unblock-during-calls asks for confirmation in a dialog. The positive button
        // accepts it, and the idle lets the choice be saved.
        preferences.findViewById(R.id.layoutPhoneCallsUnblock).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        turnProtectionOn();
        ServiceController<MicrophoneBlockerSecureService> blocker = runBlocker();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        idle();
        assertTrue(stopped(MicrophoneBlockerSecureService.class));

        blocker.destroy();
        reportRunning();
        // The blocker is stopped only for the call, so the access-manager service must not start
        // in its place.
        assertFalse(started(MicrophoneAccessManagerService.class));
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        idle();
        assertTrue(started(MicrophoneBlockerSecureService.class));
    }

    @Test
    public void newMicrophoneAppIsCountedAndAnnounced() throws Exception {
        install("com.example.notes", "Notes", Manifest.permission.INTERNET);
        acceptPolicy();
        Robolectric.buildActivity(MainMicBlockerActivity.class).setup();
        // The main screen's scan fills the list of microphone apps in the background. The count
        // stays 0 because the preinstalled Notes does not request RECORD_AUDIO.
        waitFor(() -> !AppPreferences.getInstance(app).getMicrophoneApps().isEmpty());
        assertEquals(0, AppPreferences.getInstance(app).getCameraCount());

        SpannableString styled = new SpannableString("Voice Recorder");
        // The label is a SpannableString with a bold span over its first 5 characters, so code
        // that keeps or passes the name must accept any CharSequence. title() compares only its
        // text.
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, 0);
        install("com.example.recorder", styled, Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.recorder")));
        idle();
        assertEquals(1, AppPreferences.getInstance(app).getCameraCount());
        Notification announced = notification(552);
        assertEquals("Voice Recorder", title(announced));
        // The tap carries a PendingIntent that may hold several intents; the first of them opens
        // the statistics screen with the new app's AppInfo.
        Intent statistics = shadowOf(announced.contentIntent).getSavedIntents()[0];
        assertEquals(AppStatDetailActivity.class.getName(), statistics.getComponent().getClassName());
        assertEquals("com.example.recorder", ((AppInfo)
                statistics.getParcelableExtra("app_statistic")).getPackageName());
    }

    @Test
    public void bootRestoresTheNotificationOrTriggersSmartSense() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // On a fresh process with nothing blocked, boot only restores the id-1 notification in its
        // unblocked form.
        assertEquals(app.getString(R.string.camera_unblock_notification), title(notification(1)));

        grant(Manifest.permission.RECORD_AUDIO);
        runBlocker();
        // startProcess clears the statics as a process restart would, and reportRunning() reports
        // no service, so the second boot finds the blocker gone and asks to start it.
        startProcess();
        reportRunning();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(started(MicrophoneBlockerSecureService.class));
    }

    @Test
    public void widgetsShowTheStateAndTapOpensTheMainScreenOrTogglesWithPro() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        Class<?>[] widgets = {BlockUnblockWidget.class, BlockUnblockWidgetTransparent.class, BlockUnblockWidgetTransparentNoText.class};
        int[] layouts = {R.layout.widget_layout, R.layout.widget_layout_trans, R.layout.widget_layout_trans_no_text};
        grant(Manifest.permission.RECORD_AUDIO);
        for (int i = 0; i < widgets.length; i++) {
            @SuppressWarnings("unchecked")
            int id = shadowOf(manager).createWidget((Class<? extends AppWidgetProvider>) widgets[i], layouts[i]);
            View widget = shadowOf(manager).getViewFor(id);
            assertEquals(R.drawable.unblocked_small_widget,
                    shadowOf(((ImageView) widget.findViewById(R.id.btnCameraBlockWidget)).getDrawable()).getCreatedFromResId());
            TextView label = widget.findViewById(R.id.tvBlockWidget);
            // The no-text layout has no label view, so the label check applies only to the two
            // layouts that have one.
            if (label != null) {
                assertEquals(app.getString(R.string.text_unblock), label.getText().toString());
            }
            // Without pro, a tap on any of the three widgets opens the main screen with
            // single_tap_widget_off instead of toggling.
            widget.findViewById(R.id.llWidgetLayout).performClick();
            Intent main = shadowOf(app).getNextStartedActivity();
            assertEquals(MainMicBlockerActivity.class.getName(), main.getComponent().getClassName());
            assertTrue(main.getBooleanExtra("single_tap_widget_off", false));
        }

        runBlocker();
        restorePro();
        // With the blocker reported running and pro restored, a new widget reads as blocked, and
        // its tap asks for the blocker to stop.
        int id = shadowOf(manager).createWidget(BlockUnblockWidget.class, R.layout.widget_layout);
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals(app.getString(R.string.text_block), ((TextView) widget.findViewById(R.id.tvBlockWidget)).getText().toString());
        widget.findViewById(R.id.llWidgetLayout).performClick();
        idle();
        assertTrue(stopped(MicrophoneBlockerSecureService.class));
    }
}
