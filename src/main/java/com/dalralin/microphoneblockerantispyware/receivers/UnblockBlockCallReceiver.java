package com.dalralin.microphoneblockerantispyware.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalralin.microphoneblockerantispyware.scan.ForegroundAppMonitor;
import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;
import com.dalralin.microphoneblockerantispyware.utils.Logger;

public class UnblockBlockCallReceiver extends BroadcastReceiver {
    /**
     * Static so the call state is shared between receiver instances across broadcasts.
     */
    private static boolean callOffHook = false;
    private static boolean callRinging = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Retrieve the phone state from the intent
            String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            // Log the phone state for debugging purposes
            Logger.logInfo("DEBUG", phoneState);

            // Check if the call is ringing
            if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                // Check if mic protection is enabled and mic unblock on calls is enabled
                if (AppPreferences.getInstance(context).isMicProtectionOn() &&
                        AppPreferences.getInstance(context).isUnblockMicOnCalls()) {
                    callRinging = true;
                    // Marked before the unblock, so the launcher receiver sees a pending unblock.
                    NotifyEventBroadcastReceiver.pendingUnblock = true;

                    // Unblock the mic
                    ForegroundAppMonitor.getInstance(context).unblockApp("Phone call");
                }
            }
            // Check if the call is ended
            else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                // If the call was previously ringing or off hook, handle call termination
                if (callRinging || callOffHook) {
                    Log.d("DEBUG", "CALL ENDED");
                    ForegroundAppMonitor.getInstance(context).handleCallReceiver();
                }

                // Reset call state variables
                callRinging = false;
                callOffHook = false;
            }
            // Check if the call is off hook
            else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                // Check if mic protection is enabled, mic unblock on calls is enabled, and the call is neither ringing nor off hook
                if (AppPreferences.getInstance(context).isMicProtectionOn() &&
                        AppPreferences.getInstance(context).isUnblockMicOnCalls() &&
                        !callRinging && !callOffHook) {
                    callOffHook = true;
                    NotifyEventBroadcastReceiver.pendingUnblock = true;

                    // Unblock the mic
                    ForegroundAppMonitor.getInstance(context).unblockApp("Phone call");
                }
            }
        } catch (Exception e) {
            // Any exception is printed and the broadcast is otherwise ignored.
            e.printStackTrace();
        }
    }
}
