/*
 * Handles the launcher-shortcut broadcasts. Each of the four slot actions reads a stored package
 * and display name from AppPreferences and resolves a launch intent for it; the no-app action
 * opens MicNotificationActivity instead. A resolved intent goes through the time-block path or
 * asks the helper to start the access manager, and the app is then started 200 ms later. Every
 * action, including unmatched ones, ends with a close-system-dialogs broadcast.
 */
package com.dalralin.microphoneblockerantispyware.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.core.app.TaskStackBuilder;

import com.dalralin.microphoneblockerantispyware.MicNotificationActivity;
import com.dalralin.microphoneblockerantispyware.scan.NotificationHelper;
import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;

public class NotifyEventBroadcastReceiver extends BroadcastReceiver {
    private NotificationHelper notificationHelper;
    /**
     * Static so other classes can read it after onReceive returns. It is reset to false on every
     * broadcast and set true here only when an app intent resolves and launchers are not
     * time-blocked; UnblockBlockCallReceiver also sets it during calls.
     */
    public static boolean pendingUnblock = false;
    /**
     * Holds the name of the last chosen slot. It is not cleared by the no-app action, nor when the
     * package has no launch intent.
     */
    public static String launchedAppName="";
    /**
     * Kept as a field so the delayed Runnable can read it after onReceive has returned.
     */
    Intent launchIntent = null;
    private Context context;

    private void showUnblockNotification() {
        // The update broadcast is sent only when stopBlockerIfActive reports true.
        if (notificationHelper.stopBlockerIfActive()) {
            notificationHelper.sendBlockUpdateBroadcast(true, true, "", true);
        }
    }

    private void clearBlockState() {
        notificationHelper.scheduleTimeBlockAlarm();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        this.context = context;
        // A new helper is built on each broadcast, bound to the receiving context.
        notificationHelper = new NotificationHelper(context);
        pendingUnblock = false;

        final AppPreferences appPreferences = AppPreferences.getInstance(context);
        launchIntent = null;
        if (intent.getAction().equals("com.dalralin.microphoneblockerantispyware.action_first_luncher_clicked")) {
            // getLaunchIntentForPackage returns null for a package that is not installed or has no
            // launcher activity. The launch block below is then skipped, but launchedAppName is
            // still updated.
            launchIntent = context.getPackageManager().getLaunchIntentForPackage(appPreferences.getFirstAppPackage());
            launchedAppName=appPreferences.getFirstAppName();

        } else if (intent.getAction().equals("com.dalralin.microphoneblockerantispyware.action_second_luncher_clicked")) {
            launchIntent = context.getPackageManager().getLaunchIntentForPackage(appPreferences.getSecondAppPackage());
            launchedAppName=appPreferences.getSecondAppName();
        } else if (intent.getAction().equals("com.dalralin.microphoneblockerantispyware.action_third_luncher_clicked")) {
            launchIntent = context.getPackageManager().getLaunchIntentForPackage(appPreferences.getThirdAppPackage());
            launchedAppName=appPreferences.getThirdAppName();
        } else if (intent.getAction().equals("com.dalralin.microphoneblockerantispyware.action_fourth_luncher_clicked")) {
            launchIntent = context.getPackageManager().getLaunchIntentForPackage(appPreferences.getFourthAppPackage());
            launchedAppName=appPreferences.getFourthAppName();
        } else if (intent.getAction().equals("com.dalralin.microphoneblockerantispyware.action_luncher_clicked_with_no_app")) {
            launchIntent = null;

            Intent settingsIntent = new Intent(context, MicNotificationActivity.class);
            settingsIntent.setFlags
                    (Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // NEW_TASK is required because the activity is started from a receiver context, not
            // from an activity.
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // The stack is built from the activity's declared parent chain, so Back leads to its
            // parent rather than leaving the app.
            stackBuilder.addParentStack(MicNotificationActivity.class);
            stackBuilder.addNextIntent(settingsIntent);
            stackBuilder.startActivities();
        }
        if (launchIntent != null) {
            // Only the branch that is not time-blocked marks a pending unblock.
            if (!AppPreferences.getInstance(context).isTimeBlockedForLaunchers()) {
                pendingUnblock = true;
            }
            if (AppPreferences.getInstance(context).isTimeBlockedForLaunchers()) {
                showUnblockNotification();
                clearBlockState();
            } else {
                notificationHelper.startAccessManagerIfNeeded(true);
            }
            // Handler() binds to the current thread's looper, so the start runs on the receiver's
            // thread 200 ms after the helper calls above.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    context.startActivity(launchIntent);
                }
            }, 200);
        }
        // Asks the system to close open dialogs such as the notification shade.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }
}
