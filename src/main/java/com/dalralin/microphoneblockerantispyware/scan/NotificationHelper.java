/*
 * Builds and posts the app's ongoing status notification and a separate smart-sense alert, and
 * keeps the home-screen widgets in step with them. It also starts, stops and queries the blocker
 * and access-manager foreground services. Each build reads the current status afresh: the
 * microphone permission, whether the secure service is running and whether the timed-block trigger
 * PendingIntent still exists together decide the texts, colors, icons and tap action. Alarms go
 * through AlarmManager and are told apart by request code; the schedule methods cancel the
 * previous alarm first. The cancel methods also cancel the PendingIntent itself, so the
 * FLAG_NO_CREATE checks report false afterwards. Microphone availability is probed by opening an
 * AudioRecord with the first format combination the device accepts.
 */
package com.dalralin.microphoneblockerantispyware.scan;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalralin.microphoneblockerantispyware.MainMicBlockerActivity;
import com.dalralin.microphoneblockerantispyware.R;
import com.dalralin.microphoneblockerantispyware.database.AppInfoDatabase;
import com.dalralin.microphoneblockerantispyware.receivers.AppAddRemovedReceiver;
import com.dalralin.microphoneblockerantispyware.receivers.NotifyEventBroadcastReceiver;
import com.dalralin.microphoneblockerantispyware.receivers.UpdateNotificationReceiver;
import com.dalralin.microphoneblockerantispyware.services.MicrophoneAccessManagerService;
import com.dalralin.microphoneblockerantispyware.services.MicrophoneBlockerSecureService;
import com.dalralin.microphoneblockerantispyware.services.MicrophoneSmartSenseBroadcast;
import com.dalralin.microphoneblockerantispyware.utils.AppConstants;
import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;
import com.dalralin.microphoneblockerantispyware.utils.DeviceUtils;
import com.dalralin.microphoneblockerantispyware.utils.Logger;
import com.dalralin.microphoneblockerantispyware.widget.BlockUnblockWidget;
import com.dalralin.microphoneblockerantispyware.widget.BlockUnblockWidgetTransparent;
import com.dalralin.microphoneblockerantispyware.widget.BlockUnblockWidgetTransparentNoText;

import java.util.Calendar;

/**
 * Its only state is the Context. Preferences, system services and the existence of PendingIntents
 * are queried on every call, so separate instances see the same status.
 */
public class NotificationHelper {
    /**
     * The trigger and smart-sense alarms both target MicrophoneSmartSenseBroadcast, and
     * PendingIntent matching ignores extras. Their different request codes are what keep those two
     * alarms from replacing each other.
     */
    private final int triggerRequestCode = 1005;
    private final int smartSenseRequestCode = 1006;
    private final int appChangeRequestCode = 1007;
    /**
     * The status notification uses this channel or the high-priority one, depending on the
     * highPriority argument. The smart-sense alert has its own channel, so its sound settings stay
     * separate. Below Oreo the id is passed to the builder but has no effect.
     */
    private final String notifChannelId = "ch_mb_notif";
    private final String smartSenseChannelId = "ch_mb_notif_smart_sense";
    private final String highPriorityChannelId = "ch_mb_notif_high";
    /**
     * Used for every system service, preference, resource and broadcast call in this helper.
     */
    private Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Nothing is sent while the notification preference is off. Otherwise an explicit broadcast
     * goes to UpdateNotificationReceiver, carrying the ticker flag, the message, whether
     * tap-to-toggle is allowed and whether the change came from a timed block.
     */
    public void sendBlockUpdateBroadcast(boolean shouldTicker, boolean fromTimedBlock, String message, boolean allowSingleTap) {
        if (AppPreferences.getInstance(context).isNotificationIsOn()) {
            Intent intent = new Intent(context, UpdateNotificationReceiver.class);
            intent.putExtra("isFromBlockReceiver", true);
            intent.putExtra("shouldTicker", shouldTicker);
            intent.putExtra("unblock_message", message);
            intent.putExtra("allow_single_block_unblock", allowSingleTap);
            intent.putExtra("is_from_time_blocked", fromTimedBlock);
            context.sendBroadcast(intent);
        }
    }

    /**
     * With justReturn true the notification is built but not posted, no update broadcast is sent
     * and the widgets are left alone; the caller gets the object, or null. The trigger-alarm state
     * is passed so that an unblocked notification can show the countdown text.
     */
    public Notification buildNotification(boolean justReturn) {
        return showNotification(isTriggerAlarmScheduled(), true, "", true, justReturn);
    }

    /**
     * Always posts. The ticker argument becomes highPriority, which on Oreo and later picks
     * between the high and default channels, and below Lollipop decides whether a ticker is set.
     */
    public Notification buildNotificationForState(boolean ticker) {
        return showNotification(isTriggerAlarmScheduled(), ticker, "", true, false);
    }

    /**
     * Fires the smart-sense alarm at once, with no message and the timed-block flag set.
     */
    public void scheduleSmartSense(boolean vibrate, boolean requestedByUser) {
        scheduleSmartSenseAlarm(vibrate, requestedByUser, false, "", 0, true);
    }

    /**
     * Unlike sendBlockUpdateBroadcast, this is sent whatever the notification preference says. The
     * receiver tells it apart by the isFromBootReceiver extra.
     */
    public void sendBootUpdateBroadcast(boolean shouldTicker) {
        Intent intent = new Intent(context, UpdateNotificationReceiver.class);
        intent.putExtra("isFromBootReceiver", true);
        intent.putExtra("shouldTicker", shouldTicker);
        context.sendBroadcast(intent);
    }

    /**
     * Acts only when the call comes from a notification launcher, the app database holds at least
     * one app, or unblock-on-calls is set; otherwise it does nothing. A running service gets a
     * local broadcast instead of a second start. Otherwise the service is started as a foreground
     * service, and on Oreo and later it must then call startForeground promptly.
     */
    public void startAccessManagerIfNeeded(boolean from_notification) {
        if ((from_notification || AppInfoDatabase.getInstance(context).getAllApps().size() > 0) || AppPreferences.getInstance(context).isUnblockMicOnCalls()) {
            if (isAccessManagerRunning()) {
                sendAccessManagerUpdate(from_notification);
            } else {
                Intent accessManagerServiceIntent = new Intent(context, MicrophoneAccessManagerService.class);
                accessManagerServiceIntent.putExtra("is_from_notification_launchers", from_notification);
                ContextCompat.startForegroundService(context, accessManagerServiceIntent);
            }
        }
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Returns the built ongoing notification, posted under id 1 unless justReturn is set. It
     * returns null when the notification preference is off or any exception occurs, so callers
     * must handle null. There are three looks. Without the microphone permission the notification
     * always looks unblocked and shows the app count. With permission and the blocker active it
     * looks blocked, and the trigger alarm is cancelled. Otherwise it looks unblocked and shows
     * the message, a countdown or the count.
     */
    public Notification showNotification(boolean timeBlockScheduled, boolean highPriority, String message, boolean allowSingleTap, boolean justReturn) {
        try {
            NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            AppPreferences appPreferences = AppPreferences.getInstance(this.context);
            // Re-arms the 15-second app-change alarm on every call, before the preference check,
            // so it is renewed even while the notification is off.
            scheduleAppAddRemovedAlarm();
            if (!appPreferences.isNotificationIsOn()) {
                // cancelAll removes every notification this app has posted, the smart-sense alert
                // under id 553 included, not just the status one.
                notificationManager.cancelAll();
                updateBlockUnblockWidgets();
                restartSecureServiceIfActive();
                return null;
            } else {
                String notification;
                String tickertext;
                String tickerWithTitle;
                // Only applied on Lollipop and later, where each branch below sets its own value
                // before use.
                int notificationColor = ResourcesCompat.getColor(this.context.getResources(), R.color.ColorPrimary, null);
                int notifIcon;
                int appNameNotifIcon;
                Intent notificationIntent;
                PendingIntent pendingIntent;
                // Without RECORD_AUDIO, which can only be missing on Marshmallow and later, the
                // notification ignores both message and timeBlockScheduled.
                if (!hasMicPermission()) {
                    notification = this.context.getString(R.string.camera_unblock_notification);
                    tickertext = appPreferences.getCameraCount() + " " + context.getString(R.string.text_total_apps_spying_you_right_now);
                    tickerWithTitle = notification + " - " + tickertext;
                    if (DeviceUtils.isAtLeastLollipop()) {
                        notificationColor = ResourcesCompat.getColor(this.context.getResources(), R.color.color_text_ub, null);
                        notifIcon = R.drawable.silhoutte_unblocked;
                    } else {
                        notifIcon = R.drawable.notify_unblocked;
                    }
                    appNameNotifIcon = R.drawable.ic_launcher_ub;
                    // Both activity variants share component, request code 0 and the same flags.
                    // They therefore resolve to one PendingIntent, and FLAG_UPDATE_CURRENT swaps
                    // the extras on each build.
                    if (allowSingleTap) {
                        if (appPreferences.isSingleTapBlockOn()) {
                            notificationIntent = new Intent(this.context, MainMicBlockerActivity.class);
                            notificationIntent.putExtra("has_mic_permission", true);
                        } else {
                            notificationIntent = new Intent(this.context, MainMicBlockerActivity.class);
                            notificationIntent.putExtra("is_single_tap_off", true);
                        }
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    } else {
                        // This intent names no component or action, so tapping does not open any
                        // screen of this app.
                        notificationIntent = new Intent();
                    }
                    pendingIntent = PendingIntent.getActivity(this.context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    if (isBlockerActive()) {
                        notification = this.context.getString(R.string.camera_block_notification);
                        tickertext = this.context.getString(R.string.camera_block_desc);
                        if (DeviceUtils.isAtLeastLollipop()) {
                            notificationColor = ResourcesCompat.getColor(this.context.getResources(), R.color.ColorPrimary, null);
                            notifIcon = R.drawable.silhoutte_blocked;
                        } else {
                            notifIcon = R.drawable.notify_blocked;
                        }

                        // Cancelling both the alarm and its PendingIntent makes
                        // isTriggerAlarmScheduled return false while blocked. A later unblocked
                        // build then shows no countdown unless scheduleTimeBlockAlarm runs again.
                        cancelTriggerAlarm();
                        appNameNotifIcon = R.drawable.ic_launcher_blocked;
                        // The blocked ticker is just the title, with no description appended.
                        tickerWithTitle = notification;

                    } else {

                        notification = this.context.getString(R.string.camera_unblock_notification);
                        // A non-empty message wins. Without one, a scheduled trigger alarm gives
                        // the countdown text, and otherwise the spying-app count is shown.
                        if (TextUtils.isEmpty(message)) {
                            if (!timeBlockScheduled) {
                                tickertext = appPreferences.getCameraCount() + " " + context.getString(R.string.text_total_apps_spying_you_right_now);
                            } else {
                                // The value is in seconds, since scheduleTimeBlockAlarm adds it as
                                // Calendar.SECOND. For example, 45 gives "45" plus the seconds
                                // text, 60 gives 60/60 = 1 plus the minute text, and 150 gives
                                // 150/60 = 2 plus the minutes text, because integer division drops
                                // the 30-second remainder.
                                int blockTime = appPreferences.getCameraAutoBlockTime();
                                String message_content = "";
                                if (blockTime < 60) {
                                    message_content = blockTime + " " + this.context.getString(R.string.text_seconds);
                                } else if (blockTime == 60) {
                                    message_content = blockTime / 60 + " " + this.context.getString(R.string.text_minute);
                                } else if (blockTime > 60) {
                                    message_content = blockTime / 60 + " " + this.context.getString(R.string.text_minutes);
                                }
                                tickertext = this.context.getString(R.string.text_camera_will_unblock_at_x_time) + " " + message_content;
                            }
                            tickerWithTitle = notification + " - " + tickertext;
                        } else {
                            tickerWithTitle = notification + " - " + message;
                            tickertext = message;
                        }
                        if (DeviceUtils.isAtLeastLollipop()) {
                            notificationColor = ResourcesCompat.getColor(this.context.getResources(), R.color.color_text_ub, null);
                            appNameNotifIcon = R.drawable.ic_launcher_ub;
                            notifIcon = R.drawable.silhoutte_unblocked;
                        } else {
                            notifIcon = R.drawable.notify_unblocked;
                            appNameNotifIcon = R.drawable.ic_launcher_ub;
                        }
                    }

                    // With permission, allowSingleTap and single-tap on, a tap sends a broadcast
                    // straight to UpdateNotificationReceiver instead of opening a screen. With
                    // single-tap off it opens the main activity, as in the no-permission branch.
                    if (allowSingleTap) {
                        if (appPreferences.isSingleTapBlockOn()) {
                            Intent secureIntent = new Intent(this.context, UpdateNotificationReceiver.class);
                            pendingIntent = PendingIntent.getBroadcast(this.context, 0, secureIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        } else {
                            notificationIntent = new Intent(this.context, MainMicBlockerActivity.class);
                            notificationIntent.putExtra("is_single_tap_off", true);
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            pendingIntent = PendingIntent.getActivity(this.context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        }
                    } else {
                        notificationIntent = new Intent();
                        pendingIntent = PendingIntent.getActivity(this.context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                }

                // The custom layout is filled on every build but attached only when a launcher
                // slot is enabled and the blocker is active; see the check before build().
                RemoteViews contentView = new RemoteViews(this.context.getPackageName(), R.layout.layout_notification_app_launcher);
                NotificationCompat.Builder notificationBuilder;
                // On Oreo and later every posted notification needs a channel. Creating one with
                // an existing id adds no duplicate, and the importance of an existing channel
                // stays as first created, so changes to the importance here reach only channels
                // that do not yet exist.
                if (DeviceUtils.isAtLeastOreo()) {
                    if (highPriority) {
                        NotificationChannel channel = new NotificationChannel(highPriorityChannelId, this.context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        channel.setShowBadge(false);
                        // A null sound keeps both status channels silent, whatever their
                        // importance.
                        channel.setSound(null, null);
                        notificationManager.createNotificationChannel(channel);
                        notificationBuilder = new NotificationCompat.Builder(this.context, highPriorityChannelId);
                    } else {
                        NotificationChannel channel = new NotificationChannel(notifChannelId, this.context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        channel.setShowBadge(false);
                        channel.setSound(null, null);
                        notificationManager.createNotificationChannel(channel);
                        notificationBuilder = new NotificationCompat.Builder(this.context, notifChannelId);
                    }

                } else {
                    // Below Oreo the channel id is unused; the PRIORITY_MAX set below governs how
                    // prominently the notification shows.
                    notificationBuilder = new NotificationCompat.Builder(this.context, notifChannelId);
                }
                // BigTextStyle repeats tickertext, so a long message or countdown is shown in full
                // when expanded.
                notificationBuilder.setContentTitle(notification)
                        .setContentText(tickertext)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setWhen(0)
                        .setSmallIcon(notifIcon)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(tickertext));

                contentView.setTextViewText(R.id.tvTitle, notification);

                // Lollipop and later get the accent color, the large icon and the Lollipop image
                // in the custom layout. Older versions get the ticker, for high priority only, the
                // other image and, from Jelly Bean on, an 18sp title.
                if (DeviceUtils.isAtLeastLollipop()) {
                    if (highPriority)
                        notificationBuilder.setVibrate(new long[0]);
                    notificationBuilder.setColor(notificationColor);
                    notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(),
                            appNameNotifIcon));
                    contentView.setTextColor(R.id.tvTitle, ResourcesCompat.getColor(this.context.getResources(), R.color.black, null));
                    contentView.setViewVisibility(R.id.ivNotificationLollipop, View.VISIBLE);
                    contentView.setViewVisibility(R.id.ivNotification, View.GONE);

                } else {
                    if (highPriority)
                        notificationBuilder.setTicker(tickerWithTitle);
                    notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(),
                            appNameNotifIcon));
                    contentView.setViewVisibility(R.id.ivNotification, View.VISIBLE);
                    contentView.setViewVisibility(R.id.ivNotificationLollipop, View.GONE);
                    // setTextViewTextSize on RemoteViews needs API 16, which this pre-Lollipop
                    // branch cannot assume.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        contentView.setTextViewTextSize(R.id.tvTitle, TypedValue.COMPLEX_UNIT_SP, 18);
                    }
                }


                contentView.setTextViewText(R.id.tvDesc, tickertext);
                // Each new RemoteViews starts from the layout as inflated, so every slot's text,
                // icon and container is hidden first. The blocks below then show only the slots
                // whose status is on.
                contentView.setViewVisibility(R.id.tvAppOne, View.GONE);
                contentView.setViewVisibility(R.id.tvAppTwo, View.GONE);
                contentView.setViewVisibility(R.id.tvAppThree, View.GONE);
                contentView.setViewVisibility(R.id.tvAppFour, View.GONE);

                contentView.setViewVisibility(R.id.ivAppOne, View.GONE);
                contentView.setViewVisibility(R.id.ivAppTwo, View.GONE);
                contentView.setViewVisibility(R.id.ivAppThree, View.GONE);
                contentView.setViewVisibility(R.id.ivAppFour, View.GONE);

                contentView.setViewVisibility(R.id.layoutAppOne, View.GONE);
                contentView.setViewVisibility(R.id.layoutAppTwo, View.GONE);
                contentView.setViewVisibility(R.id.layoutAppThree, View.GONE);
                contentView.setViewVisibility(R.id.layoutAppFour, View.GONE);

                // The four slot blocks follow one rule, so a change should go to all of them. A
                // slot with an empty stored name shows the gray add-app text and fires the shared
                // no-app action. A named slot shows the name (black on Lollipop and later, white
                // below), the app's icon and its own slot action.
                if (appPreferences.isFirstLauncherStatus()) {
                    PendingIntent pendingIntentOne;
                    contentView.setViewVisibility(R.id.tvAppOne, View.VISIBLE);
                    contentView.setViewVisibility(R.id.ivAppOne, View.VISIBLE);
                    contentView.setViewVisibility(R.id.layoutAppOne, View.VISIBLE);
                    if (TextUtils.isEmpty(appPreferences.getFirstAppName())) {
                        contentView.setTextViewText(R.id.tvAppOne, this.context.getString(R.string.text_add_app));
                        contentView.setTextColor(R.id.tvAppOne, ResourcesCompat.getColor(this.context.getResources(), R.color.gray, null));
                        // Every empty slot uses this same action, so all of them map to one
                        // PendingIntent, and the broadcast carries no slot number.
                        pendingIntentOne = createActionPendingIntent(this.context, "com.dalralin.microphoneblockerantispyware.action_luncher_clicked_with_no_app");
                    } else {
                        contentView.setTextViewText(R.id.tvAppOne, appPreferences.getFirstAppName());
                        if (DeviceUtils.isAtLeastLollipop())
                            contentView.setTextColor(R.id.tvAppOne, ResourcesCompat.getColor(this.context.getResources(), R.color.black, null));
                        else
                            contentView.setTextColor(R.id.tvAppOne, ResourcesCompat.getColor(this.context.getResources(), R.color.white, null));

                        // If the package cannot be found, getAppIconBitmap returns null, and that
                        // null is passed on to setImageViewBitmap.
                        contentView.setImageViewBitmap(R.id.ivAppOne, getAppIconBitmap(appPreferences.getFirstAppPackage()));
                        pendingIntentOne = createActionPendingIntent(this.context, "com.dalralin.microphoneblockerantispyware.action_first_luncher_clicked");
                    }
                    contentView.setOnClickPendingIntent(R.id.layoutAppOne, pendingIntentOne);
                }
                // Same rule as slot one, reading the second slot's preferences and firing the
                // second-slot action.
                if (appPreferences.isSecondLauncherStatus()) {
                    PendingIntent pendingIntentTwo;
                    contentView.setViewVisibility(R.id.tvAppTwo, View.VISIBLE);
                    contentView.setViewVisibility(R.id.ivAppTwo, View.VISIBLE);
                    contentView.setViewVisibility(R.id.layoutAppTwo, View.VISIBLE);
                    if (TextUtils.isEmpty(appPreferences.getSecondAppName())) {
                        contentView.setTextViewText(R.id.tvAppTwo, this.context.getString(R.string.text_add_app));
                        contentView.setTextColor(R.id.tvAppTwo, ResourcesCompat.getColor(this.context.getResources(), R.color.gray, null));
                        pendingIntentTwo = createActionPendingIntent(this.context, "com.dalralin.microphoneblockerantispyware.action_luncher_clicked_with_no_app");
                    } else {
                        contentView.setTextViewText(R.id.tvAppTwo, appPreferences.getSecondAppName());
                        if (DeviceUtils.isAtLeastLollipop())
                            contentView.setTextColor(R.id.tvAppTwo, ResourcesCompat.getColor(this.context.getResources(), R.color.black, null));
                        else
                            contentView.setTextColor(R.id.tvAppTwo, ResourcesCompat.getColor(this.context.getResources(), R.color.white, null));
                        contentView.setImageViewBitmap(R.id.ivAppTwo, getAppIconBitmap(appPreferences.getSecondAppPackage()));
                        pendingIntentTwo = createActionPendingIntent(this.context, "com.dalralin.microphoneblockerantispyware.action_second_luncher_clicked");
                    }
                    contentView.setOnClickPendingIntent(R.id.layoutAppTwo, pendingIntentTwo);
                }
                // Same rule as slot one, for the third slot.
                if (appPreferences.isThirdLauncherStatus()) {
                    PendingIntent pendingIntentThree;
                    contentView.setViewVisibility(R.id.tvAppThree, View.VISIBLE);
                    contentView.setViewVisibility(R.id.ivAppThree, View.VISIBLE);
                    contentView.setViewVisibility(R.id.layoutAppThree, View.VISIBLE);
                    if (TextUtils.isEmpty(appPreferences.getThirdAppName())) {
                        contentView.setTextViewText(R.id.tvAppThree, this.context.getString(R.string.text_add_app));
                        contentView.setTextColor(R.id.tvAppThree, ResourcesCompat.getColor(this.context.getResources(), R.color.gray, null));
                        pendingIntentThree = createActionPendingIntent(this.context, "com.dalralin.microphoneblockerantispyware.action_luncher_clicked_with_no_app");
                    } else {
                        contentView.setTextViewText(R.id.tvAppThree, appPreferences.getThirdAppName());
                        if (DeviceUtils.isAtLeastLollipop())
                            contentView.setTextColor(R.id.tvAppThree, ResourcesCompat.getColor(this.context.getResources(), R.color.black, null));
                        else
                            contentView.setTextColor(R.id.tvAppThree, ResourcesCompat.getColor(this.context.getResources(), R.color.white, null));

                        contentView.setImageViewBitmap(R.id.ivAppThree, getAppIconBitmap(appPreferences.getThirdAppPackage()));
                        pendingIntentThree = createActionPendingIntent(this.context, "com.dalralin.microphoneblockerantispyware.action_third_luncher_clicked");
                    }
                    contentView.setOnClickPendingIntent(R.id.layoutAppThree, pendingIntentThree);
                }
                // Same rule as slot one, for the fourth slot.
                if (appPreferences.isFourthLauncherStatus()) {
                    PendingIntent pendingIntentFour;
                    contentView.setViewVisibility(R.id.tvAppFour, View.VISIBLE);
                    contentView.setViewVisibility(R.id.ivAppFour, View.VISIBLE);
                    contentView.setViewVisibility(R.id.layoutAppFour, View.VISIBLE);
                    if (TextUtils.isEmpty(appPreferences.getFourthAppName())) {
                        contentView.setTextViewText(R.id.tvAppFour, this.context.getString(R.string.text_add_app));
                        contentView.setTextColor(R.id.tvAppFour, ResourcesCompat.getColor(this.context.getResources(), R.color.gray, null));
                        pendingIntentFour = createActionPendingIntent(this.context, "com.dalralin.microphoneblockerantispyware.action_luncher_clicked_with_no_app");
                    } else {
                        contentView.setTextViewText(R.id.tvAppFour, appPreferences.getFourthAppName());
                        if (DeviceUtils.isAtLeastLollipop())
                            contentView.setTextColor(R.id.tvAppFour, ResourcesCompat.getColor(this.context.getResources(), R.color.black, null));
                        else
                            contentView.setTextColor(R.id.tvAppFour, ResourcesCompat.getColor(this.context.getResources(), R.color.white, null));

                        contentView.setImageViewBitmap(R.id.ivAppFour, getAppIconBitmap(appPreferences.getFourthAppPackage()));
                        pendingIntentFour = createActionPendingIntent(this.context, "com.dalralin.microphoneblockerantispyware.action_fourth_luncher_clicked");
                    }
                    contentView.setOnClickPendingIntent(R.id.layoutAppFour, pendingIntentFour);
                }

                // The custom view is used only when some slot is enabled and the blocker is
                // active, so the unblocked states always use the standard layout. From Jelly Bean
                // on it becomes the expanded view only, leaving the collapsed view standard;
                // before that it replaces the whole content.
                if (appPreferences.hasAnyLauncherStatus()) {
                    if (isBlockerActive()) {
                        if (DeviceUtils.isAtLeastJellyBean())
                            notificationBuilder.setCustomBigContentView(contentView);
                        else
                            notificationBuilder.setContent(contentView);
                    }

                }
                Notification build = notificationBuilder.build();
                // These flags sit on the built Notification, so they are added after build(). They
                // keep the notification from being cleared by the user or by clear-all.
                build.flags |= Notification.FLAG_NO_CLEAR;
                build.flags |= Notification.FLAG_ONGOING_EVENT;
                // A fixed id means each post replaces the previous status notification. The
                // smart-sense alert uses id 553, so the two never overwrite each other.
                int NOTIFICATION_ID = 1;
                if (!justReturn) {
                    notificationManager.notify(NOTIFICATION_ID, build);
                    // Sent only after a real post, so in-process listeners registered with
                    // LocalBroadcastManager hear about a change that is actually visible; the
                    // widgets are refreshed at the same point.
                    Intent updatedIntent = new Intent();
                    updatedIntent.setAction("com.dalralin.microphoneblockerantispyware.ACTION_NOTFICATION_UPDATED");
                    LocalBroadcastManager.getInstance(this.context).sendBroadcast(updatedIntent);
                    updateBlockUnblockWidgets();
                }
                return build;
            }
        } catch (Exception e) {
            // Any exception ends in null, and when it happens before notify nothing is posted.
            e.printStackTrace();
            return null;
        }

    }

    /**
     * A local broadcast reaches only receivers registered through LocalBroadcastManager in this
     * process.
     */
    private void sendAccessManagerUpdate(boolean from_notification_launcher) {
        Intent accessManagerServiceIntent = new Intent("com.dalralin.microphoneblockerantispyware.ACCESS_MANAGER_APP_UPDATED");
        accessManagerServiceIntent.putExtra("is_from_notification_launchers", from_notification_launcher);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(accessManagerServiceIntent);
    }

    /**
     * Returns the icon's own bitmap when it is a BitmapDrawable holding one. Any other drawable is
     * drawn into a new ARGB_8888 bitmap.
     */
    private Bitmap getAppIconBitmap(String packageName) {
        Bitmap result = null;
        try {
            Drawable appIcon = context.getPackageManager().getApplicationIcon(packageName);
            if (appIcon instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) appIcon;
                if (bitmapDrawable.getBitmap() != null) {
                    return bitmapDrawable.getBitmap();
                }
            }
            // A drawable without an intrinsic size reports a width or height of zero or less, and
            // createBitmap rejects such sizes, so a 1x1 bitmap is used instead.
            if (appIcon.getIntrinsicWidth() <= 0 || appIcon.getIntrinsicHeight() <= 0) {
                result = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
            } else {
                result = Bitmap.createBitmap(appIcon.getIntrinsicWidth(), appIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(result);
            // Bounds match the canvas so the drawable fills the whole bitmap.
            appIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            appIcon.draw(canvas);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Posts the smart-sense alert under id 553, which cancelNotification also uses. Ongoing alerts
     * get FLAG_NO_CLEAR and others FLAG_AUTO_CANCEL, so a non-ongoing alert disappears when
     * tapped. The content intent names no component.
     */
    public void showSmartSenseNotification(boolean ongoing, String title, String message) {
        Intent notificationIntent = new Intent();
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (DeviceUtils.isAtLeastOreo()) {
            // Any failure creating the channel is ignored, and the builder still refers to the
            // channel id afterwards.
            try {
                NotificationChannel notificationChannel = new NotificationChannel(smartSenseChannelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.setShowBadge(false);
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                // On Oreo and later the channel's sound and audio attributes decide what plays.
                // Setting notification.sound further down only takes effect on earlier versions.
                notificationChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_sound), attributes);
                notificationManager.createNotificationChannel(notificationChannel);
            } catch (Exception ignored) {

            }
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, smartSenseChannelId)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSmallIcon(R.drawable.smart_notification)
                .setWhen(0)
                .setOngoing(ongoing)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ic_launcher_ub));
        if (DeviceUtils.isAtLeastLollipop()) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setVibrate(new long[0]);
            notificationBuilder.setColor(ResourcesCompat.getColor(context.getResources(), R.color.color_menu_ic_feedback, null));
        } else {
            notificationBuilder.setTicker(title);
        }
        Notification notification = notificationBuilder.build();
        // On versions before Oreo this sound plays with the alert.
        notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_sound);
        // Assigning, rather than OR-ing, replaces any defaults the builder set and leaves only the
        // default lights; the sound comes from notification.sound above.
        notification.defaults = Notification.DEFAULT_LIGHTS;
        if (ongoing)
            notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
        else
            notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        int SMART_SENSE_NOTIFICATION_ID = 553;
        notificationManager.notify(SMART_SENSE_NOTIFICATION_ID, notification);
    }

    /**
     * Same as scheduleSmartSense, except the message reaches the receiver in the "message" extra.
     */
    public void scheduleSmartSenseWithMessage(boolean vibrate, boolean requestedByUser, String message) {
        scheduleSmartSenseAlarm(vibrate, requestedByUser, false, message, 0, true);
    }

    /**
     * Keeps at most one smart-sense alarm: request code 1006 with FLAG_UPDATE_CURRENT means a new
     * call overwrites the extras of the pending one, and the explicit cancel drops its old time.
     * vibrate is stored as "is_request_for_blocked" and requestedByUser as
     * "is_request_by_secure_service". The delay is multiplied as an int, so delayInSeconds must
     * stay below about 2,147,483 to fit. A delay of 0 sets the alarm for now, so it fires as soon
     * as AlarmManager delivers it. RTC alarms use wall-clock time and do not wake a sleeping
     * device.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void scheduleSmartSenseAlarm(boolean vibrate, boolean requestedByUser, boolean fromCallReceiver, String message, int delayInSeconds, boolean fromTimedBlock) {
        Intent microphoneAutoBlocker = new Intent(context, MicrophoneSmartSenseBroadcast.class);
        microphoneAutoBlocker.putExtra("is_request_for_blocked", vibrate);
        microphoneAutoBlocker.putExtra("is_request_by_secure_service", requestedByUser);
        microphoneAutoBlocker.putExtra("is_from_call_receiver", fromCallReceiver);
        microphoneAutoBlocker.putExtra("is_from_time_blocked", fromTimedBlock);
        microphoneAutoBlocker.putExtra("message", message);
        PendingIntent microphoneAutoBlockerPI = PendingIntent.getBroadcast(context, smartSenseRequestCode, microphoneAutoBlocker, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(microphoneAutoBlockerPI);
        if (DeviceUtils.isAtLeastKitKat()) {
            alarmManager.setExact(AlarmManager.RTC,
                    System.currentTimeMillis() + (delayInSeconds * 1000), microphoneAutoBlockerPI);
        } else {
            alarmManager.set(AlarmManager.RTC,
                    System.currentTimeMillis() + (delayInSeconds * 1000), microphoneAutoBlockerPI);
        }
        // Logs the stored smart-sense time in milliseconds, which has no bearing on
        // delayInSeconds.
        Logger.logInfo(AppConstants.TAG, "" + AppPreferences.getInstance(context).getSmartSenseTime() * 1000);
    }



    /**
     * fromCameraReceiver ends up in the "is_from_call_receiver" extra; the delay is 0 and the
     * message empty.
     */
    public void scheduleSmartSenseFlags(boolean vibrate, boolean requestedByUser, boolean fromCameraReceiver, boolean fromTimedBlock) {
        scheduleSmartSenseAlarm(vibrate, requestedByUser, fromCameraReceiver, "", 0, fromTimedBlock);
    }

    /**
     * Returns true only when it asked the secure service to start. If the blocker is inactive and
     * permission is granted but the microphone is locked, it schedules an immediate smart-sense
     * alarm with vibrate set and returns false. It also returns false with no action when the
     * blocker is already active or permission is missing.
     */
    public boolean tryStartSecureService() {
        if (!isBlockerActive() && hasMicPermission()) {
            if (isMicrophoneLocked()) {
                scheduleSmartSense(true, false);
                return false;
            } else {
                startSecureService();
                return true;
            }
        }
        return false;
    }


    /**
     * Below Marshmallow the permission is granted at install time, so this is always true there.
     */
    public boolean hasMicPermission() {
        return !DeviceUtils.isAtLeastMarshmallow() || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * On Oreo and later the running service counts as blocking only while the static isBlocking
     * flag is also set; below Oreo a running service alone is enough.
     */
    public boolean isBlockerActive() {
        if (DeviceUtils.isAtLeastOreo()) {
            return (MicrophoneBlockerSecureService.isBlocking() && isSecureServiceRunning());
        } else {
            return isSecureServiceRunning();
        }
    }

    /**
     * On Oreo and later a service started this way must call startForeground soon after, or the
     * system stops it.
     */
    public void startSecureService() {
        Intent microphoneBlockerSecureServiceIntent = new Intent(context, MicrophoneBlockerSecureService.class);
        ContextCompat.startForegroundService(context, microphoneBlockerSecureServiceIntent);


    }


    /**
     * Cancelling both the alarm and the PendingIntent makes isSmartSenseAlarmScheduled return
     * false afterwards.
     */
    public void stopSmartSenseService() {
        context.stopService(new Intent(context, MicrophoneSmartSenseBroadcast.class));
        Intent microphoneAutoBlocker = new Intent(context, MicrophoneSmartSenseBroadcast.class);
        PendingIntent microphoneAutoBlockerPI = PendingIntent.getBroadcast(context, smartSenseRequestCode, microphoneAutoBlocker, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(microphoneAutoBlockerPI);
        microphoneAutoBlockerPI.cancel();
    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, and extras play no part
     * in the match.
     */
    boolean isSmartSenseAlarmScheduled() {
        Intent microphoneAutoBlocker = new Intent(context, MicrophoneSmartSenseBroadcast.class);
        return (PendingIntent.getBroadcast(context, smartSenseRequestCode, microphoneAutoBlocker, PendingIntent.FLAG_NO_CREATE) != null);
    }

    public boolean stopBlockerIfActive() {
        if (isBlockerActive()) {
            stopSecureService();
            return true;
        }
        return false;
    }

    /**
     * Only a running blocker is restarted, by stopping and then starting the service.
     */
    public void restartSecureServiceIfActive() {
        if (isBlockerActive()) {
            stopSecureService();
            startSecureService();
        }
    }

    public void restartSecureService() {
        stopSecureService();
        startSecureService();
    }


    /**
     * Replaces any pending trigger and arms a new one getCameraAutoBlockTime seconds from now; a
     * value of 120, for example, fires two minutes later. The alarm uses RTC and its PendingIntent
     * keeps existing until it fires or is cancelled, which is what isTriggerAlarmScheduled checks.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void scheduleTimeBlockAlarm() {
        cancelTriggerAlarm();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, AppPreferences.getInstance(context).getCameraAutoBlockTime());
        Intent microphoneAutoBlocker = new Intent(context, MicrophoneSmartSenseBroadcast.class);
        microphoneAutoBlocker.putExtra("is_trigger_service", true);
        microphoneAutoBlocker.putExtra("is_from_time_blocked", true);
        PendingIntent microphoneAutoBlockerPI = PendingIntent.getBroadcast(context, triggerRequestCode, microphoneAutoBlocker, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(microphoneAutoBlockerPI);
        if (DeviceUtils.isAtLeastKitKat()) {
            alarmManager.setExact(AlarmManager.RTC,
                    calendar.getTimeInMillis(), microphoneAutoBlockerPI);
        } else {
            alarmManager.set(AlarmManager.RTC,
                    calendar.getTimeInMillis(), microphoneAutoBlockerPI);
        }
        // The preference is set true here whether or not the service is actually running.
        AppPreferences.getInstance(context).setSecureServiceRunning(true);
    }

    /**
     * The match uses component and request code 1005, so the extra put here does not affect which
     * alarm gets cancelled.
     */
    private void cancelTriggerAlarm() {
        Intent microphoneAutoBlocker = new Intent(context, MicrophoneSmartSenseBroadcast.class);
        microphoneAutoBlocker.putExtra("is_trigger_service", true);
        PendingIntent microphoneAutoBlockerPI = PendingIntent.getBroadcast(context, triggerRequestCode, microphoneAutoBlocker, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(microphoneAutoBlockerPI);
        // Cancelling the PendingIntent as well is what makes isTriggerAlarmScheduled report false;
        // cancelling only the alarm would leave it present.
        microphoneAutoBlockerPI.cancel();
    }

    /**
     * Sends the trigger broadcast at once without AlarmManager, so isTriggerAlarmScheduled is
     * unaffected.
     */
    public void triggerSmartSenseService() {
        Intent microphoneAutoBlocker = new Intent(context, MicrophoneSmartSenseBroadcast.class);
        microphoneAutoBlocker.putExtra("is_trigger_service", true);
        context.sendBroadcast(microphoneAutoBlocker);
    }


    public boolean isTriggerAlarmScheduled() {
        Intent microphoneAutoBlocker = new Intent(context, MicrophoneSmartSenseBroadcast.class);
        microphoneAutoBlocker.putExtra("is_trigger_service", true);
        return (PendingIntent.getBroadcast(context, triggerRequestCode, microphoneAutoBlocker, PendingIntent.FLAG_NO_CREATE) != null);
    }

    public boolean isMicrophoneLocked() {
        //mic permission available
        if (hasMicPermission()) {
            AudioRecord audioRecord = findWorkingAudioRecord();
            // no usable recorder or a failed check counts as locked
            boolean locked = true;
            if (audioRecord != null) {
                try {
                    boolean state = (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED);
                    audioRecord.startRecording();
                    if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.stop();
                        state = true;
                    }
                    audioRecord.stop();
                    locked = state;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Releasing in finally frees the native recorder on every path, the exception
                    // path included.
                    audioRecord.release();
                }
            }
            return locked;
        }

        return false;
    }

    /**
     * Tries 5 rates, 2 encodings and 2 channel layouts in that nested order, 20 combinations in
     * all, and returns the first initialized recorder; it returns null if none works. The audio
     * source comes from the blocking-type preference. The caller owns the returned recorder and
     * must release it.
     */
    private AudioRecord findWorkingAudioRecord() {
        for (int rate : new int[]{8000, 11025, 22050, 44100, 48000}) {
            for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT}) {
                for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                    try {
                        int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);

                        // Combinations the device rejects outright are skipped before any recorder
                        // is built.
                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            AudioRecord recorder = new AudioRecord(AppPreferences.getInstance(context).getBlockingType(), rate, channelConfig, audioFormat, bufferSize);

                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                                return recorder;
                            // A recorder that failed to initialize is released before the next
                            // combination is tried, so native resources are not held.
                            recorder.release();

                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return null;
    }

    private boolean isSecureServiceRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name among the running services the system reports; the first match
        // ends the scan.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MicrophoneBlockerSecureService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void stopSecureService() {
        context.stopService(new Intent(context, MicrophoneBlockerSecureService.class));
    }

    /**
     * Identical to buildNotificationForState(true).
     */
    public Notification buildCompactNotification() {
        return showNotification(isTriggerAlarmScheduled(), true, "", true, false);
    }

    /**
     * The intent carries only a component and an action, so each distinct action maps to one
     * PendingIntent that is reused on every rebuild.
     */
    private PendingIntent createActionPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, NotifyEventBroadcastReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }



    /**
     * Each of the three widget providers gets an update broadcast with its own widget ids, and
     * only when at least one instance of it is placed.
     */
    private void updateBlockUnblockWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, BlockUnblockWidget.class));
        if (appWidgetIds.length > 0) {
            Intent i = new Intent(context, BlockUnblockWidget.class);
            i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            context.sendBroadcast(i);
        }
        appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, BlockUnblockWidgetTransparent.class));
        if (appWidgetIds.length > 0) {
            Intent i = new Intent(context, BlockUnblockWidgetTransparent.class);
            i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            context.sendBroadcast(i);
        }
        appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, BlockUnblockWidgetTransparentNoText.class));
        if (appWidgetIds.length > 0) {
            Intent i = new Intent(context, BlockUnblockWidgetTransparentNoText.class);
            i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            context.sendBroadcast(i);
        }

    }

    /**
     * Does nothing below Oreo. On Oreo and later it cancels and re-arms a single alarm to
     * AppAddRemovedReceiver 15 seconds from now, so repeated calls keep pushing it back.
     */
    public void scheduleAppAddRemovedAlarm() {

        if (DeviceUtils.isAtLeastOreo()) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, 15);
            Intent appChangeIntent = new Intent(context, AppAddRemovedReceiver.class);
            PendingIntent appChangePI = PendingIntent.getBroadcast(context, appChangeRequestCode, appChangeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(appChangePI);
            if (DeviceUtils.isAtLeastKitKat()) {
                alarmManager.setExact(AlarmManager.RTC,
                        calendar.getTimeInMillis(), appChangePI);
            } else {
                alarmManager.set(AlarmManager.RTC,
                        calendar.getTimeInMillis(), appChangePI);
            }
        }

    }

    /**
     * Removes only the smart-sense alert; the status notification under id 1 stays.
     */
    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int SMART_SENSE_NOTIFICATION_ID = 553;
        notificationManager.cancel(SMART_SENSE_NOTIFICATION_ID);
    }

    public void stopAccessManagerService() {
        context.stopService(new Intent(context, MicrophoneAccessManagerService.class));
    }

    /**
     * Uses the same running-service scan as isSecureServiceRunning, for the access-manager class.
     */
    public boolean isAccessManagerRunning() {
        ActivityManager manager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MicrophoneAccessManagerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * With apps in the database and mic protection on, an inactive blocker leads to
     * startAccessManagerIfNeeded(false), which either updates a running access manager or starts
     * it. An active blocker only gets the update broadcast. With protection off nothing happens.
     * With no apps the update is sent first and the service is then stopped.
     */
    public void checkAndRefreshBlocker() {

        if (AppInfoDatabase.getInstance(this.context).getAllApps().size() > 0) {
            Logger.logInfo(AppConstants.TAG, "Is On " + AppPreferences.getInstance(this.context).isMicProtectionOn());
            if (AppPreferences.getInstance(this.context).isMicProtectionOn()) {
                if (!isBlockerActive())
                    startAccessManagerIfNeeded(false);
                else
                    sendAccessManagerUpdate(false);
            }
        } else {
            //No Apps
            sendAccessManagerUpdate(false);
            stopAccessManagerService();
        }

    }

}
