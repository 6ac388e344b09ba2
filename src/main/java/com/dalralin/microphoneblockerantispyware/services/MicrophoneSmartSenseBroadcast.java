/*
 * Handles smart-sense broadcasts that decide whether to turn microphone blocking on. A
 * trigger-service intent starts the secure service at once if the microphone is free and blocking
 * is off; otherwise it stores flags for later. Any other intent reschedules the smart-sense alarm
 * and then does one of three things: notifies about microphone use, blocks immediately, or cleans
 * up. While a block is requested but the microphone is busy, a Handler runnable polls every two
 * seconds and calls blockAndNotify once the microphone is released. onReceive must run first,
 * since it sets the context and helper that every other method uses.
 */
package com.dalralin.microphoneblockerantispyware.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.dalralin.microphoneblockerantispyware.R;
import com.dalralin.microphoneblockerantispyware.scan.NotificationHelper;
import com.dalralin.microphoneblockerantispyware.utils.AppConstants;
import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;
import com.dalralin.microphoneblockerantispyware.utils.Logger;

public class MicrophoneSmartSenseBroadcast extends BroadcastReceiver {
    /**
     * Rebuilt from the incoming context on every onReceive; the poller and the cleanup method read
     * it afterwards.
     */
    NotificationHelper blocker;

    private Context context;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the receiver; this one instance carries the poller and is cleared in
     * releaseResources.
     */
    private Handler handler = new Handler();
    /**
     * Both flags are reset at the start of each onReceive and read later by blockAndNotify, so a
     * poll that fires afterwards uses the values from the latest broadcast.
     */
    private boolean fromCallReceiver = false;
    boolean fromTimeBlocked = false;

    // Polls every 2 seconds; blocks once the microphone is released, stops if the blocker became active.
    private Runnable smartSenseChecker = new Runnable() {
        @Override
        public void run() {
            Logger.logInfo(AppConstants.TAG, "Smart sense checking");
            // The microphone is free and the blocker is off, so the wait is over and blocking
            // starts now.
            if (!blocker.isMicrophoneLocked() && !blocker.isBlockerActive()) {
                handler.removeCallbacks(this);
                blockAndNotify();
                return;
            } else if (blocker.isBlockerActive()) {
                handler.removeCallbacks(this);
                return;
            } else {
                // The microphone is still held, so the check runs again in 2000 ms.
                handler.postDelayed(this, 2000);
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        blocker = new NotificationHelper(context);

        boolean isRequestForBlocked, shouldTicker = true;

        fromTimeBlocked = false;
        fromCallReceiver = false;

        if (intent != null) {
            isRequestForBlocked = intent.getBooleanExtra("is_trigger_service", false);
            shouldTicker = intent.getBooleanExtra("shouldTicker", true);
            // Defaults to true when the intent lacks this extra, unlike the other flags; it stays
            // false only for a null intent.
            fromTimeBlocked = intent.getBooleanExtra("is_from_time_blocked", true);
            fromCallReceiver = intent.getBooleanExtra("is_from_call_receiver", false);
        } else {
            isRequestForBlocked = false;
        }

        if (isRequestForBlocked) {
            // Blocking starts only when nothing is active and the microphone is free; otherwise
            // the request is kept as flags through scheduleSmartSenseFlags.
            if (!blocker.isBlockerActive() && !blocker.isMicrophoneLocked()) {
                blocker.startSecureService();
                blocker.sendBlockUpdateBroadcast(shouldTicker, fromTimeBlocked, "", true);
            } else {
                blocker.scheduleSmartSenseFlags(true, true, fromCallReceiver, fromTimeBlocked);
            }
        } else {

            boolean isRequestBlocked;
            boolean isBySecureService;
            String message = "";

            Logger.logInfo(AppConstants.TAG, System.currentTimeMillis() + "");

            if (intent != null) {
                isRequestBlocked = intent.getBooleanExtra("is_request_for_blocked", false);
                isBySecureService = intent.getBooleanExtra("is_request_by_secure_service", false);
                message = intent.getStringExtra("message");
            } else {
                isRequestBlocked = false;
                isBySecureService = false;
            }

            Logger.logInfo(AppConstants.TAG, "Is Request for block " + isRequestBlocked);
            Logger.logInfo(AppConstants.TAG, "Is Request by secure service " + isBySecureService);

            // Rescheduled on every non-trigger broadcast, using the stored smart-sense interval,
            // before any of the decisions below.
            blocker.scheduleSmartSenseAlarm(
                    isRequestBlocked,
                    isBySecureService,
                    fromCallReceiver,
                    message,
                    AppPreferences
                            .getInstance(context)
                            .getSmartSenseTime(),
                    fromTimeBlocked
            );

            // Microphone is in use while the blocker is not actually blocking: notify and start polling.
            if ((!blocker.isBlockerActive() && blocker.isMicrophoneLocked())
                    || (blocker.isBlockerActive()
                    && !MicrophoneBlockerSecureService.isBlocking()
                    && blocker.isMicrophoneLocked())) {
                showMicUsageNotification(isRequestBlocked, isBySecureService, fromCallReceiver, message);
            } else if (isRequestBlocked && !blocker.isBlockerActive() && !blocker.isMicrophoneLocked()) {
                blockAndNotify();
            } else {
                // Nothing to report, so the notification and any pending poll are dropped.
                releaseResources();
            }
        }
    }

    private void setTickerActive(boolean isActive) {
        if (isActive) {
            // A zero delay runs the first check on the next pass of the looper rather than inside
            // this call.
            handler.postDelayed(smartSenseChecker, 0);
        } else {
            handler.removeCallbacks(smartSenseChecker);
        }
    }

    private void showMicUsageNotification(boolean showBlockMessage, boolean isBySecureService, boolean shouldTicker, String message) {
        // Callers pass fromCallReceiver here, so call-triggered broadcasts skip the notification
        // and only start or stop polling.
        if (shouldTicker) {
            setTickerActive(showBlockMessage);
            return;
        }

        if (showBlockMessage && isBySecureService) {
            int delayTime = AppPreferences.getInstance(context).getCameraAutoBlockTime();

            String timeMessage = "";

            // Formats the auto-block delay given in seconds. For example, 45 gives "45 seconds",
            // 60 gives "1 minute", and 150 gives "2 minutes" because integer division drops the
            // remainder.
            if (delayTime < 60) {
                timeMessage = delayTime + " " + context.getString(R.string.text_seconds);
            } else if (delayTime == 60) {
                timeMessage = (delayTime / 60) + " " + context.getString(R.string.text_minute);
            } else if (delayTime > 60) {
                timeMessage = (delayTime / 60) + " " + context.getString(R.string.text_minutes);
            }

            if (fromTimeBlocked) {
                blocker.showSmartSenseNotification(
                        true,
                        context.getString(R.string.text_mic_usage_title_excessive_used),
                        String.format(
                                context.getString(R.string.text_mic_usage_description_excessive_used),
                                timeMessage
                        )
                );
            } else {
                blocker.showSmartSenseNotification(
                        true,
                        context.getString(R.string.text_mic_usage_title_excessive_used),
                        context.getString(R.string.text_mic_usage_description_excessive_used_background)
                );
            }

        } else if (showBlockMessage) {
            blocker.showSmartSenseNotification(
                    true,
                    context.getString(R.string.text_mic_usage_title),
                    context.getString(R.string.text_mic_usage_description_block_request)
            );
        } else {
            blocker.showSmartSenseNotification(
                    false,
                    context.getString(R.string.text_mic_usage_title),
                    TextUtils.isEmpty(message)
                            ? context.getString(R.string.text_mic_usage_description)
                            : message
            );
        }

        // Polling runs only when a block was requested, so the information-only notification never
        // leads to blocking later.
        setTickerActive(showBlockMessage);
    }

    private void blockAndNotify() {
        // The smart-sense service is stopped and protection is saved as on before the secure
        // service restarts, and only then is the block broadcast sent; its ticker flag is off for
        // call-triggered blocks.
        blocker.stopSmartSenseService();
        AppPreferences
                .getInstance(context)
                .setMicProtectionOn(true);
        blocker.restartSecureService();
        blocker.sendBlockUpdateBroadcast(!fromCallReceiver, true, "", true);
        releaseResources();
    }

    private void releaseResources() {
        if (blocker != null) {
            blocker.cancelNotification();
        }
        handler.removeCallbacks(smartSenseChecker);
        // Passing null clears every callback and message still queued on this handler, not just
        // the poller.
        handler.removeCallbacksAndMessages(null);
    }

}
