/*
 * Keeps a sticky service alive while mic protection is on: it runs in the foreground and asks
 * ForegroundAppMonitor to start monitoring, passing a flag saying whether the launch came from a
 * notification. The flag is refreshed from each start intent and from an in-app local broadcast,
 * and both paths then call the monitor again. The local receiver is registered in onCreate and
 * removed in onDestroy. When protection is off, onStartCommand stops the service.
 */
package com.dalralin.microphoneblockerantispyware.services;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalralin.microphoneblockerantispyware.scan.NotificationHelper;
import com.dalralin.microphoneblockerantispyware.utils.AppConstants;
import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;
import com.dalralin.microphoneblockerantispyware.utils.DeviceUtils;
import com.dalralin.microphoneblockerantispyware.utils.Logger;
import com.dalralin.microphoneblockerantispyware.scan.ForegroundAppMonitor;

public class MicrophoneAccessManagerService extends Service {

    /**
     * Holds the "is_from_notification_launchers" extra from the latest start intent or broadcast,
     * false when absent, and is passed on each startMonitoring call.
     */
    boolean launchedFromNotification = false;

    private void startForegroundNotification() {
        if (DeviceUtils.isAtLeastJellyBean()) {
            Notification notification = ForegroundAppMonitor.getInstance(this).getNotification();
            // Reuses the monitor's current notification when it has one, otherwise builds a new
            // one; below the DeviceUtils version check the service gets no foreground status at
            // all.
            startForeground(1, notification == null ? new NotificationHelper(this).buildNotification(true) : notification);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is unsupported, so the service can only be started.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    private void notifyServiceState() {
        ForegroundAppMonitor.getInstance(this).startMonitoring("Access Manager Service", launchedFromNotification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground status is only taken when protection is on; if it is off, onStartCommand
        // calls stopSelf right after.
        if (AppPreferences.getInstance(this).isMicProtectionOn()) {
            startForegroundNotification();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dalralin.microphoneblockerantispyware.ACCESS_MANAGER_APP_UPDATED");
        // A LocalBroadcastManager receiver only gets broadcasts sent inside this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(appUpdateReceiver, intentFilter);
    }


    private BroadcastReceiver appUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            launchedFromNotification = intent.getBooleanExtra("is_from_notification_launchers",false);
            Logger.logInfo(AppConstants.TAG,"From Receiver");
            notifyServiceState();
        }
    };


    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(appUpdateReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, so the flag keeps its earlier value instead of
        // being reset.
        if (intent != null) {
            launchedFromNotification = intent.getBooleanExtra("is_from_notification_launchers",false);
        }
        if (AppPreferences.getInstance(this).isMicProtectionOn()) {
            notifyServiceState();
            startForegroundNotification();
        } else {
            stopSelf();
        }
        // START_STICKY makes the system recreate the service after it is killed; the stopSelf
        // branch still ends it for good.
        return START_STICKY;
    }

}
