/*
 * Sets up each test as a freshly started process. It runs the app's screens through Robolectric
 * and tells the fake system services what a device would report. Every static that the app keeps
 * between screens is cleared before each test, so state from one test cannot carry into the next.
 * The helpers fall into three groups. Some reach each feature through its own screen, such as
 * policy, the blocking toggle, pro, launcher slots and the access manager. Some shape device
 * state: permissions, installed apps, usage access and running services. The rest observe results
 * by consuming the start and stop queues, reading notifications by id, and advancing the looper.
 */
package com.dalralin.microphoneblockerantispyware;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import com.android.billingclient.api.BillingClient;
import com.dalralin.microphoneblockerantispyware.database.AppInfoDatabase;
import com.dalralin.microphoneblockerantispyware.f.AppInfo;
import com.dalralin.microphoneblockerantispyware.receivers.NotifyEventBroadcastReceiver;
import com.dalralin.microphoneblockerantispyware.receivers.UnblockBlockCallReceiver;
import com.dalralin.microphoneblockerantispyware.scan.ForegroundAppMonitor;
import com.dalralin.microphoneblockerantispyware.services.MicrophoneBlockerSecureService;
import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * What the tests share: a fresh process for each test (the app's singletons and static flags
 * cleared, as after a process start) and the device state that Robolectric reports only when told.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestSupport {
    /**
     * Set again at the start of every test, and valid only after startProcess has run.
     */
    protected Application app;

    /**
     * A microphone that another app holds while busy is set: recording does not start. Open counts
     * the recorders that this app has set up and not released.
     */
    @Implements(AudioRecord.class)
    public static class ShadowBusyMicrophone {
        /**
         * A static shared with the code under test; it is not reset per test, so tests that use
         * the shadow set it themselves.
         */
        public static boolean busy;
        /**
         * The count rises on setup and falls on release. A leaked recorder leaves it above zero
         * after the service is destroyed.
         */
        public static int open;

        /**
         * The parameter list must match the AudioRecord native method of the SDK Robolectric runs,
         * or the shadow method is not applied. Returning SUCCESS lets the constructor finish as
         * initialized.
         */
        @Implementation
        protected int native_setup(Object recorder, Object attributes, int[] sampleRate, int channelMask,
                int channelIndexMask, int audioFormat, int bufferSize, int[] session, Parcel source,
                long nativeRecord, int sharedHistory, int halFlags) {
            open++;
            return AudioRecord.SUCCESS;
        }

        @Implementation
        protected void native_release() {
            open--;
        }

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            // A positive minimum size lets AudioRecord.getMinBufferSize succeed, so the app can
            // build its recorder.
            return 1024;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            // A negative result makes startRecording fail, which is how the app finds the
            // microphone taken.
            return busy ? -1 : 0;
        }
    }

    @Before
    public void startProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The monitor is stopped before it is cleared, so work it started in the previous test
        // cannot keep reporting into this one.
        ForegroundAppMonitor monitor = (ForegroundAppMonitor) getStatic(ForegroundAppMonitor.class, "instance");
        if (monitor != null) {
            monitor.stopMonitoring();
        }
        setStatic(ForegroundAppMonitor.class, "instance", null);
        setStatic(AppPreferences.class, "instance", null);
        setStatic(AppInfoDatabase.class, "instance", null);
        setStatic(AppCompatBaseActivity.class, "menuItems", null);
        setStatic(MicrophoneBlockerSecureService.class, "micBlocked", false);
        setStatic(MicrophoneBlocker.class, "startedCount", 0);
        setStatic(MicrophoneBlocker.class, "resumedCount", 0);
        setStatic(UnblockBlockCallReceiver.class, "callOffHook", false);
        setStatic(UnblockBlockCallReceiver.class, "callRinging", false);
        NotifyEventBroadcastReceiver.pendingUnblock = false;
        // Called with no products, so each test starts without pro; restorePro is the only path
        // that adds one.
        BillingClient.setOwnedSkusForTesting();
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField searches only this class, not its superclasses. A renamed field throws
        // NoSuchFieldException and fails the test at setup.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object field(Object owner, String name) throws Exception {
        // Looks up the runtime class of the owner, so a field declared in a superclass is not
        // found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    protected void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** The policy's own path: the policy screen, its box and its agree button. */
    protected void acceptPolicy() {
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        ((CheckBox) policy.findViewById(R.id.cbPrivacyPolicy)).setChecked(true);
        ((Button) policy.findViewById(R.id.btnAgree)).performClick();
    }

    /** Blocking's own path: the main screen's toggle, with RECORD_AUDIO already granted. */
    protected MainMicBlockerActivity turnProtectionOn() {
        acceptPolicy();
        MainMicBlockerActivity main = Robolectric.buildActivity(MainMicBlockerActivity.class).setup().get();
        main.findViewById(R.id.btnCameraBlock).performClick();
        return main;
    }

    /** Restoring pro's own path: a purchase Play reports, restored by the preferences screen. */
    protected MicNotificationActivity restorePro() {
        BillingClient.setOwnedSkusForTesting("fcmicrophoneblockerpro");
        MicNotificationActivity preferences = Robolectric.buildActivity(MicNotificationActivity.class).setup().get();
        // The idle lets the screen's purchase query come back and unlock pro before the caller
        // looks at it.
        idle();
        return preferences;
    }

    /** The launcher slot's own path: the preferences screen's free slot and its app popup. */
    protected MicNotificationActivity assignFirstSlot(String label) throws Exception {
        MicNotificationActivity preferences = Robolectric.buildActivity(MicNotificationActivity.class).setup().get();
        idle();
        chooseForSlot(preferences, R.id.tvFirstAppLauncher, label);
        return preferences;
    }

    protected void chooseForSlot(MicNotificationActivity preferences, int slot, String label) throws Exception {
        // popupReady is set once the app list for the popup has loaded in the background; clicking
        // the slot earlier would offer an incomplete list.
        waitFor(() -> {
            try {
                return (Boolean) getStatic(MicNotificationActivity.class, "popupReady");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        preferences.findViewById(slot).performClick();
        ListPopupWindow popup = (ListPopupWindow) field(preferences, "appLauncherPopup");
        ListAdapter apps = popup.getListView().getAdapter();
        // Items are compared by exact name, and the first match is chosen. A label that is not
        // offered fails the test rather than leaving the slot empty.
        for (int i = 0; i < apps.getCount(); i++) {
            if (label.equals(((AppInfo) apps.getItem(i)).getName())) {
                popup.performItemClick(i);
                return;
            }
        }
        throw new AssertionError(label + " is not offered");
    }

    /** The access manager's own path: its row for the app. */
    protected void allowInAccessManager(String label) throws Exception {
        // Usage access must exist before the screen opens; otherwise it does not show its list.
        giveUsageAccess();
        MicrophoneAccessMangerActivity manager = Robolectric.buildActivity(MicrophoneAccessMangerActivity.class).setup().get();
        ListView list = manager.findViewById(R.id.recyclerView);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        // Every row whose name matches is clicked. When nothing matches, nothing happens and the
        // test continues.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(((AppInfo) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(null, i, i);
            }
        }
    }

    /** What ActivityManager reports as running: these services of this app. */
    protected void reportRunning(Class<?>... services) {
        // The list replaces whatever was reported before, so calling this with no services reports
        // nothing running.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            info.foreground = true;
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** Runs the blocker service as Android would after the app starts it, and reports it running. */
    protected ServiceController<MicrophoneBlockerSecureService> runBlocker() {
        // The service is reported before it is created, so any check made while it starts already
        // finds it running.
        reportRunning(MicrophoneBlockerSecureService.class);
        return Robolectric.buildService(MicrophoneBlockerSecureService.class).create().startCommand(0, 1);
    }

    /** An installed app that requests the given permissions and has a launcher entry. */
    protected void install(String packageName, CharSequence label, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // A non-localized label lets the package manager return this text without any resources.
        info.applicationInfo.nonLocalizedLabel = label;
        // hashCode() % 1000 lies between -999 and 999, so the uid falls between 10001 and 11999.
        info.applicationInfo.uid = 10000 + packageName.hashCode() % 1000 + 1000;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        // The launcher entry is keyed to the app's package, so launch-intent lookups for that
        // package find packageName + ".Main".
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }

    /** Usage access as Android reports it: daily stats exist only once the user gave access. */
    protected void giveUsageAccess() {
        UsageStatsManager manager = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Timestamps 1 and 2 are enough for the stats to exist; only their presence marks access
        // as given.
        UsageStats stats = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(app.getPackageName()).setFirstTimeStamp(1).setLastTimeStamp(2)
                .setLastTimeUsed(2).build();
        shadowOf(manager).addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats);
    }

    /** Whether the app asked Android to stop this service since the last look. */
    protected boolean stopped(Class<?> service) {
        return asked(service, () -> shadowOf(app).getNextStoppedService());
    }

    /** Whether the app asked Android to start this service since the last look. */
    protected boolean started(Class<?> service) {
        return asked(service, () -> shadowOf(app).getNextStartedService());
    }

    /**
     * Consumes the queue up to and including the first match and discards the other services
     * passed on the way. For example, with [A, Blocker, B] queued, asking about Blocker returns
     * true and leaves [B], so a second call returns false until a new request arrives.
     */
    private static boolean asked(Class<?> service, Supplier<Intent> next) {
        for (Intent intent = next.get(); intent != null; intent = next.get()) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    /** The notification this app posted under the id, as the notification shade holds it. */
    protected Notification notification(int id) {
        // Returns null when nothing is posted under the id, or when it was cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    protected static String title(Notification notification) {
        // String.valueOf turns a missing title into the text "null" rather than throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    protected static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The message of the dialog shown last. */
    protected static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog has already been dismissed.
        return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    protected void idle() {
        // Advances the looper clock by one second and runs every task due by then, including
        // delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Lets background threads and the main looper run until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        // At most 250 rounds: about 5 s of real time (250 × 20 ms) and 25 s of looper time (250 ×
        // 100 ms) before the test fails.
        for (int i = 0; i < 250; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            // Real time for the app's own threads: Robolectric's clock moves only when told.
            LockSupport.parkNanos(20_000_000L);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        throw new AssertionError("condition not reached");
    }
}
