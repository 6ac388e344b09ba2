/*
 * Blocks the microphone by holding a recording session open, either an AudioRecord or a
 * MediaRecorder writing to /dev/null, picked by the blocking-method preference. onStartCommand
 * tries startBlocking and falls back to resumeBlocking, and success promotes the service to the
 * foreground. The static micBlocked flag records whether a recorder is running, and isBlocking
 * exposes it to other classes. Three receivers drive it: block and unblock actions, screen on/off
 * events, and an in-app update broadcast that refreshes the monitor notification. onDestroy
 * releases the recorder and may hand protection back to the access manager service.
 */
package com.dalralin.microphoneblockerantispyware.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalralin.microphoneblockerantispyware.R;
import com.dalralin.microphoneblockerantispyware.scan.NotificationHelper;
import com.dalralin.microphoneblockerantispyware.receivers.NotifyEventBroadcastReceiver;
import com.dalralin.microphoneblockerantispyware.receivers.UnblockStandByReceiver;
import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;
import com.dalralin.microphoneblockerantispyware.utils.DeviceUtils;
import com.dalralin.microphoneblockerantispyware.utils.AppConstants;
import com.dalralin.microphoneblockerantispyware.utils.Logger;
import com.dalralin.microphoneblockerantispyware.scan.ForegroundAppMonitor;

import java.util.Locale;

public class MicrophoneBlockerSecureService extends Service {

    /**
     * Both action strings are matched case-insensitively in actionReceiver.
     */
    public static String actionMicBlockService = "action_mic_block_service";
    public static String actionMicUnblockService = "action_mic_unblock_service";
    /**
     * Static so isBlocking can read it without an instance; it is true only after a recorder
     * started, and is cleared in stopRecording and onDestroy.
     */
    private static boolean micBlocked = false;
    private AudioRecord audioRecord = null;
    private MediaRecorder mediaRecorder;
    private UnblockStandByReceiver standByReceiver;
    /**
     * Guards unregisterActionReceiver so it only unregisters after a registration took place.
     */
    private boolean receiverRegistered;

    /**
     * "auto" keeps the system locale; any other value is lowercased into a Locale and applied to
     * the Resources configuration, so notification text built afterwards uses that language.
     * Failures are ignored and leave the current locale.
     */
    private void applyLocale() {
        final String selectedLanguage = AppPreferences.getInstance(this).getSelectedLanguage();
        if (selectedLanguage.equalsIgnoreCase("auto")) {
            return;
        }
        try {
            final Resources resources = getResources();
            final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            final Configuration configuration = resources.getConfiguration();
            configuration.locale = new Locale(selectedLanguage.toLowerCase());
            resources.updateConfiguration(configuration, displayMetrics);
        } catch (Exception ignore) {
        }
    }

    /**
     * Clears the flag and unmutes first, then stops and releases whichever recorders exist. stop()
     * can throw when recording never started, so release and nulling sit in finally, which makes
     * repeat calls harmless.
     */
    private void stopRecording() {
        micBlocked = false;
        unmuteMicrophone();
        if (audioRecord != null) {
            try {
                audioRecord.stop();
                Logger.logInfo(AppConstants.TAG, "Mic Unblocked Successfully");
            } catch (Exception ignore) {
            } finally {
                audioRecord.release();
                audioRecord = null;
            }
        }
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
                Logger.logInfo(AppConstants.TAG, "Mic Unblocked Successfully");
            } catch (Exception ignore) {
            } finally {
                mediaRecorder.release();
                mediaRecorder = null;
            }

        }
    }

    /**
     * Without mic permission, or when NotificationHelper reports the mic already locked, the
     * current flag is returned unchanged and no recorder is opened.
     */
    private boolean startBlocking() {
        final NotificationHelper notificationHelper = new NotificationHelper(this);
        if (!notificationHelper.hasMicPermission()) {
            return micBlocked;
        }
        if (notificationHelper.isMicrophoneLocked()) {
            return micBlocked;
        }
        // A recorder still held from an earlier start is released before a new one is opened.
        stopRecording();
        // Hold the mic open with an AudioRecord or a MediaRecorder to "block" it
        if (AppPreferences.getInstance(this).getBlockingMethod() == 0) {
            audioRecord = createAudioRecord();
            try {
                // createAudioRecord returns null when no sample rate, format and channel
                // combination initialised.
                if (audioRecord == null) {
                    micBlocked = false;
                    return false;
                }
                audioRecord.startRecording();
                // startRecording can return without throwing and still not record, so the state is
                // checked explicitly.
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    micBlocked = false;
                    return micBlocked;
                }
                micBlocked = true;
            } catch (Exception e) {
                micBlocked = false;
            }
        } else {
            // MediaRecorder needs this order: source, then output format, then output file and
            // encoder, then prepare and start; a setter called out of order throws.
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(AppPreferences.getInstance(this).getBlockingType());
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setOutputFile("/dev/null");
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            int sampleRate = findSampleRate();
            // findSampleRate returns 0 when no probe initialised, so 8000 Hz is used.
            if (sampleRate == 0)
                sampleRate = 8000;
            mediaRecorder.setAudioSamplingRate(sampleRate);
            try {
                mediaRecorder.prepare();
                mediaRecorder.start();
                micBlocked = true;
            } catch (Exception e) {
                micBlocked = false;
            }
        }

        // On success the access manager service, its notification and the smart-sense service are
        // stopped, the monitor is restarted under the blocker label, and the mic is muted where
        // supported.
        if (micBlocked) {
            notificationHelper.stopAccessManagerService();
            notificationHelper.cancelNotification();
            notificationHelper.stopSmartSenseService();
            showBlockerNotification();
            Logger.logInfo(AppConstants.TAG, "Mic Blocked Successfully");
            muteMicrophone();
        }

        return micBlocked;
    }

    public static boolean isBlocking() {
        return micBlocked;
    }


    /**
     * Screen-off is always watched; screen-on is added only on newer versions and when blocking
     * mode is off.
     */
    private void registerStandByReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        if (DeviceUtils.isAtLeastJellyBean() && !AppPreferences.getInstance(this).isBlockingMode()) {
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        }
        standByReceiver = new UnblockStandByReceiver();
        registerReceiver(standByReceiver, intentFilter);
    }

    private void unregisterStandByReceiver() {
        if (standByReceiver != null) {
            unregisterReceiver(standByReceiver);
        }
    }


    /**
     * Registered only on Jelly Bean or later; from API 33 the not-exported flag keeps other apps
     * from delivering these actions.
     */
    private void registerActionReceiver() {
        if (DeviceUtils.isAtLeastJellyBean()) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(actionMicBlockService);
            intentFilter.addAction(actionMicUnblockService);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(actionReceiver, intentFilter);
            }
            receiverRegistered = true;
        }
    }

    private void unregisterActionReceiver() {
        if (DeviceUtils.isAtLeastJellyBean() && receiverRegistered) {
            // The flag is cleared first so a second call skips unregistering.
            receiverRegistered = false;
            unregisterReceiver(actionReceiver);
        }
    }

    private void startBlockerForeground() {
        if (DeviceUtils.isAtLeastJellyBean()) {
            // The locale is applied before building the notification so its text uses the selected
            // language; id 1 matches the access manager's foreground notification.
            applyLocale();
            startForeground(1, new NotificationHelper(this).buildNotification(true));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Fallback used by onStartCommand: without permission the service stops; any held recorder is
     * released; a locked mic schedules smart sense and stops the service; otherwise blocking is
     * retried and, on success, the service goes foreground.
     */
    public void resumeBlocking() {
        final NotificationHelper notificationHelper = new NotificationHelper(this);
        if (!notificationHelper.hasMicPermission()) {
            stopSelf();
            return;
        }
        stopRecording();
        if (notificationHelper.isMicrophoneLocked()) {
            notificationHelper.scheduleSmartSense(true, true);
            stopSelf();
            return;
        }
        if (startBlocking()) {
            startBlockerForeground();
        }
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // equalsIgnoreCase returns false for a null action, so unrelated intents are
                // ignored.
                if (actionMicBlockService.equalsIgnoreCase(intent.getAction())) {
                    // The result is not checked here, so a failed block leaves the service running
                    // without a recorder.
                    startBlocking();
                } else if (actionMicUnblockService.equalsIgnoreCase(intent.getAction())) {
                    // Unblocking releases the mic but keeps the service running, and schedules
                    // smart sense with the stand-by message.
                    stopRecording();
                    new NotificationHelper(MicrophoneBlockerSecureService.this).scheduleSmartSenseWithMessage(false, false, context.getString(R.string.text_mic_usage_stand_by));
                }
            }
        }
    };


    /**
     * Mute is applied only when Build.MANUFACTURER matches the one name checked; errors are
     * ignored. unmuteMicrophone reverses it from stopRecording.
     */
    private void muteMicrophone() {
        try {
            if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER))
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(true);
        } catch (Exception ignore) {
        }
    }

    private void unmuteMicrophone() {
        try {
            if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER))
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(false);
        } catch (Exception ignore) {
        }
    }


    /**
     * Probes 20 combinations: rates from 8000 upward, 16-bit before 8-bit, mono before stereo. It
     * returns the first rate whose AudioRecord initialises, or 0. If 8000 Hz, 16-bit mono
     * initialises, the first probe returns 8000. Only the rate is used by the MediaRecorder path.
     */
    public int findSampleRate() {
        int[] sampleRates = {8000, 11025, 22050, 44100, 48000};
        for (int sampleRate : sampleRates) {
            for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT}) {
                for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                    try {
                        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
                        // Combinations rejected by getMinBufferSize are skipped; any other failure
                        // is caught and the loop moves on.
                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            AudioRecord recorder = new AudioRecord(AppPreferences.getInstance(this).getBlockingType(), sampleRate, channelConfig, audioFormat, bufferSize);
                            // Each probe is released, so none holds the mic for the MediaRecorder.
                            boolean initialised = recorder.getState() == AudioRecord.STATE_INITIALIZED;
                            recorder.release();
                            // The probe is released before the rate is returned.
                            if (initialised) {
                                return sampleRate;
                            }
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Same search order as findSampleRate, but it returns the initialised, not yet started
     * recorder, which the caller then owns and must release; recorders that fail to initialise are
     * released.
     */
    public AudioRecord createAudioRecord() {
        int[] sampleRates = {8000, 11025, 22050, 44100, 48000};
        for (int sampleRate : sampleRates) {
            for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT}) {
                for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                    try {
                        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            AudioRecord recorder = new AudioRecord(AppPreferences.getInstance(this).getBlockingType(), sampleRate, channelConfig, audioFormat, bufferSize);
                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                return recorder;
                            }
                            recorder.release();
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground first, then the running flag, which onDestroy clears, then the three
        // receivers.
        startBlockerForeground();
        AppPreferences.getInstance(this).setSecureServiceRunning(true);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dalralin.microphoneblockerantispyware.ACCESS_MANAGER_APP_UPDATED");
        LocalBroadcastManager.getInstance(this).registerReceiver(appUpdateReceiver, intentFilter);
        registerStandByReceiver();
        registerActionReceiver();
    }

    /**
     * Listens on the same update action as the access manager service and restarts the monitor
     * notification under the blocker label.
     */
    private BroadcastReceiver appUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logInfo(AppConstants.TAG, "From Receiver in Blocker Service");
            showBlockerNotification();
        }
    };

    private void showBlockerNotification() {
        // False marks this as not launched from a notification.
        ForegroundAppMonitor.getInstance(this).startMonitoring("Blocker Service", false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRecording();
        micBlocked = false;
        AppPreferences.getInstance(this).setSecureServiceRunning(false);
        ForegroundAppMonitor.getInstance(this).stopMonitoring();
        // Protection passes back to the access manager service unless an unblock is pending;
        // pendingUnblock is then reset so it affects only this destruction.
        if (AppPreferences.getInstance(this).isMicProtectionOn() && !NotifyEventBroadcastReceiver.pendingUnblock) {
            new NotificationHelper(this).startAccessManagerIfNeeded(false);
        }
        NotifyEventBroadcastReceiver.pendingUnblock = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(appUpdateReceiver);
        unregisterStandByReceiver();
        unregisterActionReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intent and flags are unused, so a sticky restart with a null intent takes the same path;
        // if blocking fails, resumeBlocking may stop the service.
        if (startBlocking()) {
            startBlockerForeground();
        } else {
            resumeBlocking();
        }
        return START_STICKY;
    }
}
