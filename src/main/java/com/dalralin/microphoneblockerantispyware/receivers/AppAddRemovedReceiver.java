/*
 * Posts a high-priority notification when an app holding RECORD_AUDIO appears, if the user has
 * enabled that alert. onReceive compares the stored count of such apps with a fresh count from
 * MicPermissionScanner and stops when they match. On Oreo and later it finds the new app by
 * diffing a rebuilt app list against the one saved in AppPreferences; earlier versions take the
 * package from the broadcast's data URI. checkForNewApp resolves the package to an AppInfo and
 * hands it to postInstallNotification, and each run past the privacy-policy check ends by
 * scheduling the next alarm.
 */
package com.dalralin.microphoneblockerantispyware.receivers;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.res.ResourcesCompat;

import com.dalralin.microphoneblockerantispyware.AppStatDetailActivity;
import com.dalralin.microphoneblockerantispyware.R;
import com.dalralin.microphoneblockerantispyware.f.AppInfo;
import com.dalralin.microphoneblockerantispyware.scan.MicPermissionScanner;
import com.dalralin.microphoneblockerantispyware.scan.NotificationHelper;
import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;
import com.dalralin.microphoneblockerantispyware.utils.DeviceUtils;

import java.util.ArrayList;

public class AppAddRemovedReceiver extends BroadcastReceiver {
    /**
     * Fixed channel ID shared by every install notification; on Oreo and later the channel is
     * created once under this ID and reused afterwards.
     */
    private String channelId = "ch_mb_notif_microphone_app_installed";

    @TargetApi(Build.VERSION_CODES.O)
    private void postInstallNotification(Context context, AppInfo appInfo, String newlyInstalledPkg, String appName) {
        // A null or empty package name posts nothing.
        if (!TextUtils.isEmpty(newlyInstalledPkg)) {
            // create the intent to be launched when user taps on the notification
            Intent intent = new Intent(context, AppStatDetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("app_statistic", appInfo);
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
            taskStackBuilder.addParentStack(AppStatDetailActivity.class);
            taskStackBuilder.addNextIntent(intent);
            // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot, so a later
            // install notification replaces the extras of the earlier one.
            PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(1,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            if (DeviceUtils.isAtLeastOreo()) {
                NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                // Once a channel exists the app cannot change its sound or importance, so these
                // settings apply only when the channel is first created on a device.
                if (channel == null) {
                    channel = new NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    channel.setShowBadge(false);
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();

                    channel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                            + context.getPackageName() + "/" + R.raw.notification_sound), audioAttributes);
                    notificationManager.createNotificationChannel(channel);
                }
            }
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,
                    channelId)
                    .setContentTitle(appName)
                    .setContentIntent(pendingIntent);
            // Lollipop and later get a colored small icon and an expanded body joining the install
            // text and the tap hint on two lines; older versions show the tap hint with the
            // install text as ticker.
            if (DeviceUtils.isAtLeastLollipop()) {
                notificationBuilder
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVibrate(new long[0])
                        .setSmallIcon(R.drawable.silhoutte_blocked)
                        .setColor(ResourcesCompat.getColor(context.getResources(), R.color.ColorPrimary, null));
                String notifyText = context.getString(R.string.text_new_app_install) + "\n" + context.getString(R.string.text_tap_here_to_see_stat);
                notificationBuilder.setContentText(context.getString(R.string.text_new_app_install));
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notifyText));
            } else {
                notificationBuilder.setSmallIcon(R.drawable.notify_blocked);
                notificationBuilder.setContentText(context.getString(R.string.text_tap_here_to_see_stat));
                notificationBuilder.setTicker(context.getString(R.string.text_new_app_install));
            }

            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.ic_launcher));
            Notification notification = notificationBuilder.build();
            // Sound and lights set directly on the Notification serve pre-Oreo devices; on Oreo
            // and later the channel's sound governs.
            notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                    + context.getPackageName() + "/" + R.raw.notification_sound);
            notification.defaults = Notification.DEFAULT_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Fixed ID 552 means each new install notification replaces the previous one rather
            // than stacking.
            notificationManager.notify(552, notification);
        }
    }

    /**
     * Posts only when the scanner returns an AppInfo for this package under RECORD_AUDIO; a null
     * result ends silently.
     */
    private void checkForNewApp(Context context, MicPermissionScanner micPermissionScanner, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        AppInfo appInfo = micPermissionScanner.getAppInfoIfPermitted(packageName, android.Manifest.permission.RECORD_AUDIO, activityManager);
        if (appInfo != null)
            postInstallNotification(context, appInfo, packageName, micPermissionScanner.getAppLabel(packageName));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppPreferences preferences = AppPreferences.getInstance(context);
        NotificationHelper notificationHelper = new NotificationHelper(context);

        // Nothing runs, not even the alarm rescheduling, until the privacy-policy popup has been
        // shown.
        if (preferences.isPrivacyPolicyPopupShown()) {
            try {
                MicPermissionScanner micPermissionScanner = new MicPermissionScanner(context);
                int lastCount = preferences.getCameraCount();
                int currentCount = micPermissionScanner.countAppsWithPermission(android.Manifest.permission.RECORD_AUDIO);
                // Work happens only when the count differs from the stored value; a removal plus
                // an install between runs leaves the count equal and is ignored.
                if (lastCount != currentCount) {
                    if (DeviceUtils.isAtLeastOreo()) {
                        // get list of apps with microphone permission
                        ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();
                        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                        micPermissionScanner.addAppsWithPermission(appInfos, android.Manifest.permission.RECORD_AUDIO, activityManager);
                        // A notification is considered only when the count went up; a drop, such
                        // as 4 to 3, just refreshes the stored list below.
                        if (preferences.isNewAppInstalledNotification() && currentCount > lastCount) {
                            // first get the stored list of apps having microphone permission
                            ArrayList<AppInfo> oldList = preferences.getMicrophoneApps();
                            // With no stored list there is nothing to diff against, so nothing is
                            // posted, but the list saved below gives the next run a baseline.
                            if (oldList != null) {
                                ArrayList<AppInfo> filteredList = new ArrayList<AppInfo>();
                                for (AppInfo newApp : appInfos) {
                                    boolean isNewApp = true;
                                    for (AppInfo oldApp : oldList) {
                                        // Apps are matched by package name only; an entry with an
                                        // empty package name never matches and so counts as new.
                                        if (!TextUtils.isEmpty(newApp.getPackageName()) && newApp.getPackageName().equals(oldApp.getPackageName())) {
                                            isNewApp = false;
                                            break;
                                        }
                                    }
                                    if (isNewApp) {
                                        filteredList.add(newApp);
                                    }
                                }
                                // Example: stored {a, b, c} and current {a, b, c, d} leave
                                // filteredList {d}; when several apps are new, only the first in
                                // scan order is notified.
                                if (filteredList.size() > 0) {
                                    String pkgName = String.valueOf(filteredList.get(0).getPackageName());
                                    checkForNewApp(context, micPermissionScanner, pkgName);
                                }
                            }
                        }
                        // The current list is saved whether or not a notification went out, so the
                        // next diff starts from the present set of apps.
                        preferences.setMicrophoneApps(appInfos);
                    } else {
                        if (intent != null && intent.getData() != null) {
                            // For package broadcasts the data URI looks like
                            // package:com.example.app, and the scheme-specific part is the bare
                            // package name.
                            String packageName = intent.getData().getSchemeSpecificPart();
                            String intentAction = String.valueOf(intent.getAction());
                            // Removal broadcasts never notify; String.valueOf turns a null action
                            // into the text "null" so the equals call cannot throw.
                            if (preferences.isNewAppInstalledNotification() && !TextUtils.isEmpty(packageName) && !intentAction.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                                checkForNewApp(context, micPermissionScanner, packageName);
                            }
                        }
                    }
                    // While the blocker is not active, the boot-update broadcast is sent with
                    // false after any detected change.
                    if (!notificationHelper.isBlockerActive()) {
                        notificationHelper.sendBootUpdateBroadcast(false);
                    }
                    // Stored once the work above is done, so a run that fails is tried again.
                    preferences.setCameraCount(currentCount);
                }
            } catch (Exception e) {
            } finally {
                // Runs after every pass through the gate, including unchanged counts and runs
                // whose exception was swallowed above, so the alarm is always rescheduled.
                notificationHelper.scheduleAppAddRemovedAlarm();
            }
        }
    }
}
