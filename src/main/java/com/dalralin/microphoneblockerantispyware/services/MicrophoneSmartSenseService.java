/*
 * Android service that, on each start, reads request flags from the intent and uses a
 * MicrophoneBlockerController to decide whether to show a microphone-usage notification and poll,
 * block the microphone at once, or stop. All work runs in onStartCommand, which does not call the
 * superclass, so intents never reach onHandleIntent. Polling is a Runnable posted on the field
 * handler that re-checks the controller every 2000 ms and calls stopAndBlock once the microphone
 * is no longer in use. The controller and fromCallReceiver are reset on each start and shared by
 * the polling task and the stop helpers.
 */
package com.dalralin.microphoneblockerantispyware.services;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.dalralin.microphoneblockerantispyware.R;
import com.dalralin.microphoneblockerantispyware.controller.MicrophoneBlockerController;
import com.dalralin.microphoneblockerantispyware.utils.AppLogTags;
import com.dalralin.microphoneblockerantispyware.utils.BlockerSettingsProvider;
import com.dalralin.microphoneblockerantispyware.utils.DebugLogger;

public class MicrophoneSmartSenseService extends IntentService {


    private Handler handler = new Handler();
    MicrophoneBlockerController blockerController;
    private boolean fromCallReceiver = false;


    public MicrophoneSmartSenseService() {
        super("MicrophoneSmartSenseService");
    }


    public MicrophoneSmartSenseService(String name) {
        super("MicrophoneSmartSenseService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

    /*
     * Change state and ui of the application according to
     * kind of request
     * */
    private void updateMicUsageState(boolean isRequestForBlocked, boolean isRequestBySecureService, boolean isFromCallReceiver, String message) {
        // Call-receiver requests skip the notification and only start or stop polling.
        if (isFromCallReceiver) {
            setPollingEnabled(isRequestForBlocked);
        } else {
            if (isRequestForBlocked && isRequestBySecureService) {
                // The duration is formatted with integer division, so 45 gives "45 seconds", 60
                // gives "1 minute" and 150 gives "2 minutes" (the remainder is dropped).
                int time = BlockerSettingsProvider.getInstance(this).getBlockDurationSeconds();
                String timeString = "";
                if (time < 60) {
                    timeString = time + " " + getString(R.string.text_seconds);
                } else if (time == 60) {
                    timeString = (time / 60) + " " + getString(R.string.text_minute);
                } else if (time > 60) {
                    timeString = (time / 60) + " " + getString(R.string.text_minutes);
                }
                blockerController.showMicUsageNotification(true, getString(R.string.text_mic_usage_title_excessive_used), String.format(getString(R.string.text_mic_usage_description_excessive_used), timeString));
            } else if (isRequestForBlocked) {
                blockerController.showMicUsageNotification(true, getString(R.string.text_mic_usage_title), getString(R.string.text_mic_usage_description_block_request));
            } else {
                // A null or empty message falls back to the default usage description.
                blockerController.showMicUsageNotification(false, getString(R.string.text_mic_usage_title), message == null || TextUtils.isEmpty(message) ? getString(R.string.text_mic_usage_description) : message);
            }
            // Only a block request keeps the service alive by polling; otherwise polling is
            // cancelled and the service stops.
            setPollingEnabled(isRequestForBlocked);
        }

    }

    /**
     * Blocks, persists the blocked flag, notifies listeners, then shows the block notification;
     * the ticker is suppressed for call-receiver requests.
     */
    private void stopAndBlock() {
        blockerController.blockMicrophone();
        BlockerSettingsProvider.getInstance(this).setMicBlocked(true);
        blockerController.notifyBlockStateChanged();
        blockerController.showBlockNotification(!fromCallReceiver, true, "", true);
        releaseAndStop();
    }

    private void releaseAndStop() {
        if (blockerController != null) {
            blockerController.release();
        }
        // Removes any pending check so the task cannot run after the controller has been released.
        handler.removeCallbacks(micCheckTask);
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    private void setPollingEnabled(boolean isPollingOn) {
        if (isPollingOn) {
            // A zero delay runs the first check on the handler's next loop pass rather than
            // inline.
            handler.postDelayed(micCheckTask, 0);
        } else {
            handler.removeCallbacks(micCheckTask);
            stopSelf();
        }
    }

    private Runnable micCheckTask = new Runnable() {
        @Override
        public void run() {
            DebugLogger.log(AppLogTags.TAG, "Smart sense checking");
            boolean micAcquiredByBlocker = blockerController.isMicAcquiredByBlocker();

            // While the blocker holds the microphone or the blocker is in use, polling continues;
            // the first check where both are false blocks and stops.
            if (micAcquiredByBlocker || blockerController.isBlockerInUse()) {
                handler.postDelayed(this, 2000);
            } else {
                handler.removeCallbacks(this);
                stopAndBlock();

            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A fresh controller is built for every start command, replacing the one the polling task
        // and stop helpers use.
        blockerController = new MicrophoneBlockerController(this);
        fromCallReceiver = false;

        boolean is_trigger_service = false;
        boolean shouldTicker = true;
        boolean isFromTimeBlocked = false;

        if (intent != null) {
            is_trigger_service = intent.getBooleanExtra("is_trigger_service", false);
            shouldTicker = intent.getBooleanExtra("shouldTicker", true);
            // This defaults to true when an intent is present but stays false for a null intent.
            isFromTimeBlocked = intent.getBooleanExtra("is_from_time_blocked", true);
            fromCallReceiver = intent.getBooleanExtra("is_from_call_receiver", false);

        }
        if (!is_trigger_service) {
            String message = "";
            boolean isRequestForBlocked = false;
            boolean isRequestBySecureService = false;
            DebugLogger.log(AppLogTags.TAG, System.currentTimeMillis() + "");


            if (intent != null) {
                isRequestForBlocked = intent.getBooleanExtra("is_request_for_blocked", false);
                isRequestBySecureService = intent.getBooleanExtra("is_request_by_secure_service", false);
                message = intent.getStringExtra("message");
            }

            DebugLogger.log(AppLogTags.TAG, "Is Request for block " + isRequestForBlocked);
            DebugLogger.log(AppLogTags.TAG, "Is Request by secure service " + isRequestBySecureService);

            //Check mic in order to know currently who is microphone acquired by
            blockerController.checkMicrophone(isRequestForBlocked, isRequestBySecureService, fromCallReceiver, message, BlockerSettingsProvider.getInstance(this).getSmartSenseSetting());

            // Usage handling runs when the blocker holds the microphone and either the blocker is
            // not in use or the secure service is not running.
            if (!blockerController.isBlockerInUse() && blockerController.isMicAcquiredByBlocker()) {

                updateMicUsageState(isRequestForBlocked, isRequestBySecureService, fromCallReceiver, message);
            } else if (blockerController.isBlockerInUse() && !MicrophoneBlockerSecureService.isRunning() && blockerController.isMicAcquiredByBlocker()) {

                updateMicUsageState(isRequestForBlocked, isRequestBySecureService, fromCallReceiver, message);

            }
            // If there is request for block and microphone is currently open then close it
            else if (isRequestForBlocked && !blockerController.isBlockerInUse() && !blockerController.isMicAcquiredByBlocker()) {
                stopAndBlock();
            } else {
                // Stop service
                releaseAndStop();
            }

        } else {
            // When a session is already active, a notification-triggered start only refreshes the
            // existing block notification; otherwise it prepares the blocker and shows a new one.
            if (blockerController.isBlockerInUse() || blockerController.isMicAcquiredByBlocker()) {
                /*
                 *
                   if service is triggered from notification click
                   then if there is already an event goes on then ignore current otherwise
                   start new one
                 */
                blockerController.updateBlockNotification(true, true, fromCallReceiver);
            } else {
                blockerController.prepareBlocker();
                blockerController.showBlockNotification(shouldTicker, isFromTimeBlocked, "", true);
            }
            // The trigger path always stops right after updating the notification and never starts
            // polling.
            stopSelf();
        }
        // If the process is killed, the system restarts the service and delivers the last intent
        // again.
        return Service.START_REDELIVER_INTENT;
    }


    @Override
    public void onDestroy() {

        super.onDestroy();
    }
}
