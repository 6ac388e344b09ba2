/*
 * Decides whether the app in front is one of the given microphone apps: 1 with that app's name
 * written into appItem when it is, -1 when the front app is this app itself, and 0 otherwise.
 * findRecordingApp picks one of three strategies by platform: the last foreground event from
 * UsageEvents, the most recently used UsageStats entry confirmed by recent events, or the top
 * running task. Each strategy uses the Context and ActivityManager captured at construction, and
 * the usage-events strategy never returns -1.
 */
package com.dalralin.microphoneblockerantispyware.scan;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dalralin.microphoneblockerantispyware.f.AppInfo;
import com.dalralin.microphoneblockerantispyware.f.NamedItem;
import com.dalralin.microphoneblockerantispyware.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RecordingAppDetector {

    private Context context;
    private ActivityManager activityManager;

    RecordingAppDetector(Context context) {
        this.context = context;
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Takes the top of the single most recent task as the foreground app; an empty name gives 0
     * and this app's own package gives -1.
     */
    private int findForegroundAppByTasks(ArrayList<AppInfo> microphoneApps, NamedItem appItem) {
        String foregroundPackageName = activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
        if (TextUtils.isEmpty(foregroundPackageName)) {
            Log.d("Package", foregroundPackageName);
            return 0;
        } else if (foregroundPackageName.equals(context.getPackageName())) {
            Log.d("Package", foregroundPackageName);
            return -1;
        }
        for (AppInfo appInfo : microphoneApps) {
            if (appInfo.getPackageName().equals(foregroundPackageName)) {
                appItem.name = appInfo.getName();
                Log.d("Package", foregroundPackageName);
                return 1;
            }
        }
        Log.d("Package", foregroundPackageName);
        return 0;
    }

    private int findAppByUsageEvents(ArrayList<AppInfo> microphoneApps, NamedItem appItem) {
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long currentTimeStamp = System.currentTimeMillis();
        // ONE_HOUR is 3,600,000 ms, so events from the last hour are scanned.
        final long ONE_HOUR = 1000 * 60 * 60;
        String foregroundPackage = null;
        //get list of usage events of the last hour
        UsageEvents usageEvents = usageStatsManager.queryEvents(currentTimeStamp - ONE_HOUR, currentTimeStamp);
        //populate this to get last package name that used in mobile.
        UsageEvents.Event usageEvent = new UsageEvents.Event();
        // Keeps the package of the last MOVE_TO_FOREGROUND seen, so the result reflects the latest
        // switch to foreground within the hour.
        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(usageEvent);
            if (usageEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                foregroundPackage = usageEvent.getPackageName();
            }
        }
        // When no foreground event was found foregroundPackage stays null, equals is false for
        // every app, and the result is 0.
        for (AppInfo app : microphoneApps) {
            if (app.getPackageName().equals(foregroundPackage)) {
                appItem.name = app.getName();
                return 1;
            }
        }
        return 0;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int findAppByUsageStats(ArrayList<AppInfo> microphoneApps, NamedItem appItem) {
        boolean showNotification = false;
        String recentPackage = "";
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

        long time = System.currentTimeMillis();

        // We get usage stats for the last 1000 seconds
        List<UsageStats> stats = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY,
                time - 1000000, time);

        if (stats != null && stats.size() > 0) {
            // Sort the stats by the last time used
            SortedMap<Long, UsageStats> statsByLastUse = new TreeMap<>();
            // Keyed by last-use time, so entries with the same timestamp collapse and the later
            // one in the list wins; lastKey then gives the most recently used package.
            for (UsageStats usageStats : stats) {
                statsByLastUse.put(usageStats.getLastTimeUsed(), usageStats);
            }

            if (!statsByLastUse.isEmpty()) {
                // This is the most recent event on the screen
                recentPackage = statsByLastUse.get(statsByLastUse.lastKey()).getPackageName();

                // get usage events to check if the app is currently in foreground
                UsageEvents usageEvents = usageStatsManager.queryEvents(
                        time - 100000,
                        time);

                UsageEvents.Event event = new UsageEvents.Event();

                // Leaves event holding only the last event of the past 100,000 ms (100 s); earlier
                // events are overwritten and not inspected.
                while (usageEvents.hasNextEvent()) {
                    usageEvents.getNextEvent(event);
                }


                boolean foreground = false;

                // The recent package counts as in front only when that very last event is a
                // MOVE_TO_FOREGROUND for it; a later event of another type or package makes
                // foreground false.
                if (recentPackage.equals(event.getPackageName()) && (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)) {
                    foreground = true;
                }

                if (!TextUtils.isEmpty(recentPackage)) {

                    // The self check comes before the foreground check, so -1 is returned whenever
                    // this app was used most recently, even without a matching foreground event.
                    if (recentPackage.equals(context.getPackageName())) {
                        Log.d("Package", recentPackage);
                        return -1;
                    } else if (foreground) {
                        for (AppInfo appInfo : microphoneApps) {
                            if (appInfo.getPackageName().equals(recentPackage)) {
                                appItem.name = appInfo.getName();
                                showNotification = true;
                                break;
                            }
                        }
                    }
                }

            }
        }
        Log.d("Package", recentPackage);
        return showNotification ? 1 : 0;
    }

    /**
     * Example: where usage events are preferred the first branch runs; otherwise Lollipop and
     * later use usage stats, and only older versions fall back to running tasks.
     */
    int findRecordingApp(ArrayList<AppInfo> microphoneApps, NamedItem appItem) {
        if (DeviceUtils.isUsageEventsPreferred()) {
            return findAppByUsageEvents(microphoneApps, appItem);
        } else if (DeviceUtils.isAtLeastLollipop()) {
            return findAppByUsageStats(microphoneApps, appItem);
        }
        return findForegroundAppByTasks(microphoneApps, appItem);
    }
}
