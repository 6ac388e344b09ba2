/*
 * Polls once a second for an app from a configured list that matches appMatcher's check, and
 * reacts on a Handler thread. startMonitoring picks the list from preference slots or the app
 * database, stops any earlier schedule, and starts checkTask. checkTask posts a message code to
 * handler. For one code, handler re-arms blocking through a MicrophoneSmartSenseBroadcast; for the
 * other, it stops an active blocker or shows a notification via NotificationHelper. lastBlockedApp
 * is written on the scheduler thread and read on the handler's thread. getInstance builds and
 * keeps one shared instance.
 */
package com.dalralin.microphoneblockerantispyware.scan;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.dalralin.microphoneblockerantispyware.MicrophoneBlocker;
import com.dalralin.microphoneblockerantispyware.R;
import com.dalralin.microphoneblockerantispyware.database.AppInfoDatabase;
import com.dalralin.microphoneblockerantispyware.f.AppInfo;
import com.dalralin.microphoneblockerantispyware.f.NamedItem;
import com.dalralin.microphoneblockerantispyware.services.MicrophoneSmartSenseBroadcast;
import com.dalralin.microphoneblockerantispyware.utils.AppConstants;
import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;
import com.dalralin.microphoneblockerantispyware.utils.DeviceUtils;
import com.dalralin.microphoneblockerantispyware.utils.Logger;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ForegroundAppMonitor {

    /**
     * Message codes posted by checkTask: 1 asks the handler to re-arm blocking, and 0 asks it to
     * notify about lastBlockedApp.
     */
    private final int blockMessageWhat = 1;
    private final int notifyMessageWhat = 0;
    private static ForegroundAppMonitor instance;
    private RecordingAppDetector appMatcher;
    private NotificationHelper blockController;
    PowerManager powerManager;
    private ScheduledExecutorService scheduler;
    /**
     * Written by checkTask on a match and read by the handler; cleared by stopMonitoring and
     * whenever a trigger alarm is scheduled.
     */
    private String lastBlockedApp = "";
    /**
     * Name last shown through the second branch of showBlockedNotification, so repeated ticks for
     * the same app notify only once.
     */
    private String lastNotifiedApp = "";
    private String currentPackage;
    /**
     * Last notification built by showBlockedNotification; it stays null until the first one.
     */
    private Notification notification;
    /**
     * Snapshot of the mic-protection preference taken in startMonitoring, so a later change takes
     * effect only on the next start.
     */
    private boolean checkEnabled = false;


    /**
     * List every check matches against; each startMonitoring call replaces it.
     */
    private ArrayList<AppInfo> appList;

    private ForegroundAppMonitor(Context context) {
        appMatcher = new RecordingAppDetector(context);
        blockController = new NotificationHelper(context);
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Builds the list from four preference slots in order. A slot is added only when its status
     * flag is on and its app name is non-empty, so the result holds zero to four entries. It also
     * stores the list in appList.
     */
    private ArrayList<AppInfo> loadBlockedApps() {
        appList = new ArrayList<>();

        AppPreferences preferences = AppPreferences.getInstance(blockController.getContext());
        if (preferences.isFirstLauncherStatus() && !TextUtils.isEmpty(preferences.getFirstAppName())) {
            AppInfo appInfo = new AppInfo();
            appInfo.setName(preferences.getFirstAppName());
            appInfo.setPackageName(preferences.getFirstAppPackage());
            appList.add(appInfo);
        }

        if (preferences.isSecondLauncherStatus() && !TextUtils.isEmpty(preferences.getSecondAppName())) {
            AppInfo appInfo = new AppInfo();
            appInfo.setName(preferences.getSecondAppName());
            appInfo.setPackageName(preferences.getSecondAppPackage());
            appList.add(appInfo);
        }

        if (preferences.isThirdLauncherStatus() && !TextUtils.isEmpty(preferences.getThirdAppName())) {
            AppInfo appInfo = new AppInfo();
            appInfo.setName(preferences.getThirdAppName());
            appInfo.setPackageName(preferences.getThirdAppPackage());
            appList.add(appInfo);
        }

        if (preferences.isFourthLauncherStatus() && !TextUtils.isEmpty(preferences.getFourthAppName())) {
            AppInfo appInfo = new AppInfo();
            appInfo.setName(preferences.getFourthAppName());
            appInfo.setPackageName(preferences.getFourthAppPackage());
            appList.add(appInfo);
        }


        return appList;
    }

    /**
     * Lazily creates the shared instance; only the context from the first call is used, and later
     * contexts are ignored.
     */
    public static ForegroundAppMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new ForegroundAppMonitor(context);
        }
        return instance;
    }

    /**
     * Returns true only if the chosen list is non-empty and either shouldBypassListener is true or
     * usage-stats permission is granted. When it returns false, any earlier schedule has still
     * been stopped.
     */
    public boolean startMonitoring(String packageName, boolean shouldBypassListener) {
        this.currentPackage = packageName;

        if (shouldBypassListener) {
            appList = loadBlockedApps();
        } else {
            appList = AppInfoDatabase.getInstance(blockController.getContext()).getAllApps();
        }
        // Stopping before scheduling keeps a repeated start from leaving two executors polling at
        // once.
        stopMonitoring();

        if (appList.size() > 0) {
            if (shouldBypassListener || DeviceUtils.hasUsageStatsPermission(blockController.getContext())) {
                checkEnabled = AppPreferences.getInstance(blockController.getContext()).isMicProtectionOn();
                // A new executor is created because a shut-down one cannot be reused; the first
                // check runs at once, then every second.
                scheduler = Executors.newSingleThreadScheduledExecutor();
                scheduler.scheduleAtFixedRate(checkTask, 0, 1, TimeUnit.SECONDS);
                return true;
            }
        }
        return false;
    }

    public Notification getNotification() {
        return notification;
    }

    /**
     * Can block the caller for up to about two seconds: one second for a graceful shutdown, then
     * one more after shutdownNow interrupts a running check.
     */
    public void stopMonitoring() {
        lastBlockedApp = "";
        if (scheduler != null) {
            scheduler.shutdown();
            Logger.logInfo(AppConstants.TAG, currentPackage + " Shutdown" + scheduler.isShutdown());
            Logger.logInfo(AppConstants.TAG, currentPackage + " Terminated" + scheduler.isTerminated());
            try {
                if (!scheduler.awaitTermination(1, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                    if (!scheduler.awaitTermination(1, TimeUnit.SECONDS)) {
                        System.err.println("Pool did not terminate");
                    } else {
                        Logger.logInfo(AppConstants.TAG, currentPackage + " Terminated");
                    }
                }
                Logger.logInfo(AppConstants.TAG, currentPackage + " Terminated" + scheduler.isTerminated());
            } catch (InterruptedException ie) {
                scheduler.shutdownNow();
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Acts only when the blocker is inactive. It stops the access manager service if a smart-sense
     * alarm is pending; otherwise it broadcasts a trigger flagged as coming from the call
     * receiver. Unlike the handler path, it never does both.
     */
    public void handleCallReceiver() {
        if (!blockController.isBlockerActive()) {
            if (blockController.isSmartSenseAlarmScheduled()) {
                blockController.stopAccessManagerService();
            } else {
                Intent intent = new Intent(blockController.getContext(), MicrophoneSmartSenseBroadcast.class);
                intent.putExtra("is_trigger_service", true);
                intent.putExtra("shouldTicker", false);
                intent.putExtra("is_from_time_blocked", false);
                intent.putExtra("is_from_call_receiver", true);
                blockController.getContext().sendBroadcast(intent);
            }
        }
    }

    /**
     * Mirrors the first branch of showBlockedNotification but uses a caller-given name and does
     * not store the notification; it does nothing while the blocker is inactive.
     */
    public void unblockApp(String packageName) {

        Logger.logInfo(AppConstants.TAG, "App " + packageName);
        if (blockController.isBlockerActive()) {
            blockController.stopBlockerIfActive();
            Logger.logInfo(AppConstants.TAG, currentPackage + " Unblocked...");
            blockController.showNotification(false, false, String.format(blockController.getContext().getString(R.string.text_auto_block_when_done), packageName, packageName), false, false);
        }
    }

    /**
     * Built during construction, so it runs on the looper of the thread that first calls
     * getInstance, which keeps notification and broadcast work off the scheduler thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Logger.logInfo(AppConstants.TAG, currentPackage + " Checking");
            // While a trigger alarm is scheduled, every message is dropped and both remembered
            // names are cleared, so the same app can notify again afterwards.
            if (blockController.isTriggerAlarmScheduled()) {
                lastBlockedApp = "";
                lastNotifiedApp = "";
                return true;
            }
            if (msg.what == blockMessageWhat) {
                // Re-enable blocking only while the screen is on
                if (!blockController.isBlockerActive() && powerManager.isScreenOn()) {
                    if (blockController.isSmartSenseAlarmScheduled()) {
                        // Any pending smart-sense service is stopped first; the broadcast below is
                        // sent either way in this branch.
                        blockController.stopAccessManagerService();
                    }
                    Intent intent = new Intent(blockController.getContext(), MicrophoneSmartSenseBroadcast.class);
                    intent.putExtra("is_trigger_service", true);
                    intent.putExtra("shouldTicker", false);
                    intent.putExtra("is_from_time_blocked", false);
                    blockController.getContext().sendBroadcast(intent);
                }


            } else {
                showBlockedNotification();
            }

            return true;
        }
    });


    // Polls once a second for a listed app that is recording
    private Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            // recordingApp.name is read only when the result is 1.
            NamedItem recordingApp = new NamedItem();
            int result = appMatcher.findRecordingApp(appList, recordingApp);
            if (result == 1) {
                Message message = new Message();
                message.what = notifyMessageWhat;
                lastBlockedApp = recordingApp.name;
                handler.sendMessage(message);
            } else if (result == 0) {
                Message message = new Message();
                message.what = blockMessageWhat;
                handler.sendMessage(message);
            } else {
                // Any other result posts a block request only when protection was on at start and
                // MicrophoneBlocker reports a started activity.
                if (checkEnabled) {
                    if (MicrophoneBlocker.isAnyActivityStarted()) {

                        Message message = new Message();
                        message.what = blockMessageWhat;
                        handler.sendMessage(message);
                    }
                }
            }


        }
    };

    /**
     * If the blocker is active, it is stopped and a notification is shown regardless of
     * lastNotifiedApp. Otherwise, suppose three ticks report app X: the first shows a notification
     * and sets lastNotifiedApp to X, and the next two are skipped because the names match.
     */
    private void showBlockedNotification() {

        Logger.logInfo(AppConstants.TAG, "App " + lastBlockedApp);
        if (blockController.isBlockerActive()) {
            blockController.stopBlockerIfActive();
            Logger.logInfo(AppConstants.TAG, currentPackage + " Unblocked...");
            notification = blockController.showNotification(false, false, String.format(blockController.getContext().getString(R.string.text_auto_block_when_done), lastBlockedApp, lastBlockedApp), false, false);
        } else if (!TextUtils.isEmpty(lastBlockedApp) && !lastBlockedApp.equals(lastNotifiedApp)) {
            notification = blockController.showNotification(false, false, String.format(blockController.getContext().getString(R.string.text_auto_block_when_done), lastBlockedApp, lastBlockedApp), false, false);
            lastNotifiedApp = lastBlockedApp;
        }
    }
}
