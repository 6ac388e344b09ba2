/*
 * Drives mic blocking from screen and unlock broadcasts, but only while mic protection is on. When
 * USER_PRESENT or SCREEN_ON arrives, a still-locked screen goes to stopBlockingService and an
 * unlocked one to restoreBlocking. When SCREEN_OFF arrives, nothing happens if blocking mode is
 * set. Otherwise a locked screen sends the unblock broadcast and an unlocked one stops the blocker
 * with a standby notification. Each helper first checks NotificationHelper.isBlockerActive, so a
 * repeated broadcast in the same state does nothing.
 */
package com.dalralin.microphoneblockerantispyware.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalralin.microphoneblockerantispyware.R;
import com.dalralin.microphoneblockerantispyware.scan.NotificationHelper;
import com.dalralin.microphoneblockerantispyware.services.MicrophoneBlockerSecureService;
import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;
import com.dalralin.microphoneblockerantispyware.utils.DeviceUtils;

/**
 * BroadcastReceiver that handles MIC block/unblock based on screen lock and user present states.
 */
public class UnblockStandByReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationHelper notificationHelper = new NotificationHelper(context);
        if (AppPreferences.getInstance(context).isMicProtectionOn()) {
            // USER_PRESENT is matched exactly and SCREEN_ON without regard to case. SCREEN_ON can
            // arrive while the keyguard is still shown, hence the lock check below.
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT) || intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
                if (DeviceUtils.isScreenLocked(context)) {
                    stopBlockingService(notificationHelper, context);
                } else {
                    restoreBlocking(notificationHelper);
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Blocking mode turns off all screen-off handling.
                if (!AppPreferences.getInstance(context).isBlockingMode()) {
                    if (DeviceUtils.isScreenLocked(context)) {
                        sendUnblockIntent(notificationHelper, context);
                    } else {
                        stopBlockerAndNotify(notificationHelper, context);
                    }
                }
            }
        }
    }

    /**
     * Broadcasts actionMicUnblockService only when the blocker is active, so nothing happens
     * otherwise.
     */
    private void sendUnblockIntent(NotificationHelper notificationHelper, Context context) {
        if (notificationHelper.isBlockerActive()) {
            Intent micUnblockBroadCastIntent = new Intent();
            micUnblockBroadCastIntent.setAction(MicrophoneBlockerSecureService.actionMicUnblockService);
            context.sendBroadcast(micUnblockBroadCastIntent);
        }
    }

    private void stopBlockerAndNotify(NotificationHelper notificationHelper, Context context) {
        if (AppPreferences.getInstance(context).isMicProtectionOn()) {
            if (notificationHelper.isBlockerActive()) {
                notificationHelper.stopBlockerIfActive();
                // The first argument is false, and the title and text come from the standby string
                // resources.
                notificationHelper.showSmartSenseNotification(false, context.getString(R.string.text_mic_usage_title), context.getString(R.string.text_mic_usage_stand_by));
            }
        }
    }

    /**
     * Runs only when the blocker is inactive. The notification is rebuilt with false whether or
     * not tryStartSecureService succeeds.
     */
    private void restoreBlocking(NotificationHelper notificationHelper) {
        if (!notificationHelper.isBlockerActive()) {
            notificationHelper.tryStartSecureService();
            notificationHelper.buildNotificationForState(false);
        }
    }

    private void stopBlockingService(NotificationHelper notificationHelper, Context context) {
        // Blocking mode leaves the current state untouched on unlock events.
        if (AppPreferences.getInstance(context).isBlockingMode()) {
            return;
        }
        if (!notificationHelper.isBlockerActive()) {
            // When the microphone is locked, the secure service is stopped and smart sense is
            // scheduled with (true, false). Otherwise the block action is broadcast to the
            // service.
            if (notificationHelper.isMicrophoneLocked()) {
                Intent secureServiceIntent = new Intent(context, MicrophoneBlockerSecureService.class);
                context.stopService(secureServiceIntent);
                notificationHelper.scheduleSmartSense(true, false);
            } else {
                Intent micBlockBroadCastIntent = new Intent();
                micBlockBroadCastIntent.setAction(MicrophoneBlockerSecureService.actionMicBlockService);
                context.sendBroadcast(micBlockBroadCastIntent);
            }

        }
    }
}
