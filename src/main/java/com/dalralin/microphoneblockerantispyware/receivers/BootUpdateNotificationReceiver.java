/*
 * When the notification setting is on, either starts the smart-sense service through
 * NotificationHelper, if the secure service is flagged running and the blocker is not active, or
 * sends a broadcast to UpdateNotificationReceiver.
 */
package com.dalralin.microphoneblockerantispyware.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalralin.microphoneblockerantispyware.scan.NotificationHelper;
import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;

public class BootUpdateNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        if (preferences.isNotificationIsOn()) {
            Intent updateIntent = new Intent(context, UpdateNotificationReceiver.class);

            NotificationHelper notificationHelper = new NotificationHelper(context);

            if (preferences.isSecureServiceRunning() && !notificationHelper.isBlockerActive()) {
                notificationHelper.triggerSmartSenseService();
            } else {
                // Only this branch sets the extra; the service branch sends no broadcast at all.
                updateIntent.putExtra("isFromBootReceiver", true);
                context.sendBroadcast(updateIntent);
            }
        }
    }
}
