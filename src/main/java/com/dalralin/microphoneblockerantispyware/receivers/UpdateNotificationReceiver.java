/*
 * Updates the notification and protection state along three paths chosen by the intent extras. The
 * boot path only rebuilds the notification with the shouldTicker extra. The block-receiver path
 * copies four extras into the showNotification arguments. Any other intent toggles protection: it
 * starts the secure service when the blocker is inactive, and otherwise stops it and either
 * schedules the time-block alarm or switches protection off.
 */
package com.dalralin.microphoneblockerantispyware.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalralin.microphoneblockerantispyware.scan.NotificationHelper;
import com.dalralin.microphoneblockerantispyware.utils.AppConstants;
import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;
import com.dalralin.microphoneblockerantispyware.utils.Logger;

public class UpdateNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        NotificationHelper notificationHelper = new NotificationHelper(context);
        if (intent.getBooleanExtra("isFromBootReceiver", false)) {
            notificationHelper.buildNotificationForState(intent.getBooleanExtra("shouldTicker", true));
        } else {
            // These defaults reach showNotification only on the toggle path when automatic camera
            // block is on: alarm true, ticker true, message "", unlock action true.
            boolean isUnblockAlarm = true;
            boolean shouldAttachTicker = true;
            String message = "";
            boolean actionUnlock = true;
            boolean buildNotifStack = false;
            if (intent.getBooleanExtra("isFromBlockReceiver", false)) {
                Logger.logInfo(AppConstants.TAG,"Unblocked notification receiver...");
                isUnblockAlarm = intent.getBooleanExtra("is_from_time_blocked", true);
                shouldAttachTicker = intent.getBooleanExtra("shouldTicker", true);
                // getStringExtra returns null when the extra is absent, so message can be null
                // here, unlike its default of "".
                message = intent.getStringExtra("unblock_message");
                actionUnlock = intent.getBooleanExtra("allow_single_block_unblock", true);
            } else {
                Logger.logInfo(AppConstants.TAG,"In notification receiver...");
                if (!notificationHelper.isBlockerActive()) {
                    // Protection is flagged on before the start attempt, and the compact
                    // notification is built only if tryStartSecureService returns true.
                    appPreferences.setMicProtectionOn(true);
                    if (notificationHelper.tryStartSecureService()) {
                        notificationHelper.buildCompactNotification();
                    }
                    // Returning skips showNotification on the start path.
                    return;
                } else {
                    notificationHelper.stopBlockerIfActive();
                    if (appPreferences.isAutomaticCameraBlock()) {
                        // buildNotifStack stays false here, so showNotification still runs below
                        // with the default arguments.
                        notificationHelper.scheduleTimeBlockAlarm();
                    } else {
                        buildNotifStack = true;
                        notificationHelper.buildCompactNotification();
                        appPreferences.setMicProtectionOn(false);
                        notificationHelper.scheduleSmartSense(false, false);
                    }

                }
            }
            // It is true only on the branch that switched protection off and already built the
            // compact notification.
            if (!buildNotifStack) {
                notificationHelper.showNotification(isUnblockAlarm, shouldAttachTicker, message, actionUnlock, false);
            }
        }
    }
}
