/*
 * Icon-only variant of the transparent block/unblock widget. It has the same permission check and
 * the same tap routing, to the main activity or to UpdateNotificationReceiver depending on the
 * in-app flag. The layout carries no caption, so only the drawable shows whether blocking is
 * active.
 */
package com.dalralin.microphoneblockerantispyware.widget;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.dalralin.microphoneblockerantispyware.MainMicBlockerActivity;
import com.dalralin.microphoneblockerantispyware.R;
import com.dalralin.microphoneblockerantispyware.scan.NotificationHelper;
import com.dalralin.microphoneblockerantispyware.receivers.UpdateNotificationReceiver;
import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;
import com.dalralin.microphoneblockerantispyware.utils.DeviceUtils;

public class BlockUnblockWidgetTransparentNoText extends AppWidgetProvider {

    // Without runtime permissions the microphone permission counts as granted.
    private boolean hasMicPermission(Context context) {
        // RECORD_AUDIO is looked up only on Marshmallow or later; older releases fall straight to
        // true.
        return !DeviceUtils.isAtLeastMarshmallow() || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void updateWidgetState(Context context, RemoteViews views, boolean isBlocked) {
        // Swaps only the icon; there is no text view to colour or relabel in this layout.
        views.setImageViewResource(R.id.btnCameraBlockWidget, isBlocked ? R.drawable.blocked_small_widget : R.drawable.unblocked_small_widget);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Shared across the loop and read once per widget for the tap target.
        final AppPreferences preferences = AppPreferences.getInstance(context);

        for (int appWidgetId : appWidgetIds) {
            // A fresh RemoteViews is built for each id from the no-text layout, so widgets do not
            // share view state.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_trans_no_text);

            PendingIntent pendingIntent;

            // Missing permission forces the unblocked icon regardless of what NotificationHelper
            // would report.
            if (!hasMicPermission(context)) {
                // Permission denied
                remoteViews.setImageViewResource(R.id.btnCameraBlockWidget, R.drawable.unblocked_small_widget);
                // The flag decides the extras: when set, has_mic_permission is true and
                // single_tap_widget_off is false; when unset, the values swap. is_single_tap_off
                // is false either way.
                if (preferences.isInAppDone()) {
                    Intent intentPermissionDenied = new Intent(context, MainMicBlockerActivity.class);
                    intentPermissionDenied.putExtra("has_mic_permission", true);
                    intentPermissionDenied.putExtra("single_tap_widget_off", false);
                    intentPermissionDenied.putExtra("is_single_tap_off", false);
                    intentPermissionDenied.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Request code 1 with FLAG_UPDATE_CURRENT means these activity PendingIntents
                    // collapse into one, whose extras are replaced on every update.
                    pendingIntent = PendingIntent.getActivity(context, 1, intentPermissionDenied, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    Intent intentPermissionDenied = new Intent(context, MainMicBlockerActivity.class);
                    intentPermissionDenied.putExtra("has_mic_permission", false);
                    intentPermissionDenied.putExtra("single_tap_widget_off", true);
                    intentPermissionDenied.putExtra("is_single_tap_off", false);
                    intentPermissionDenied.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    pendingIntent = PendingIntent.getActivity(context, 1, intentPermissionDenied, PendingIntent.FLAG_UPDATE_CURRENT);
                }
            } else {
                // The permission check inside isBlockingActive repeats the one just passed, then
                // NotificationHelper supplies the real state.
                boolean isWidgetBlockNotificationActive = isBlockingActive(context);
                // Permission Allowed
                if (isWidgetBlockNotificationActive) {
                    updateWidgetState(context, remoteViews, true);
                } else {
                    updateWidgetState(context, remoteViews, false);
                }

                if (preferences.isInAppDone()) {
                    // A bare broadcast to UpdateNotificationReceiver, so a tap acts without
                    // bringing up the app once the flag is set.
                    Intent intent = new Intent(context, UpdateNotificationReceiver.class);
                    pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    Intent intent = new Intent(context, MainMicBlockerActivity.class);
                    intent.putExtra("single_tap_widget_off", true);
                    intent.putExtra("is_single_tap_off", false);
                    intent.putExtra("has_mic_permission", false);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
            }

            // Binds the tap to the root layout, then pushes the finished views for this one id.
            remoteViews.setOnClickPendingIntent(R.id.llWidgetLayout, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    /**
     * Gives false without permission, otherwise asks a newly built NotificationHelper. Being
     * protected, it can be overridden to change the state shown.
     */
    protected boolean isBlockingActive(Context context) {
        if (!hasMicPermission(context)) {
            return false;
        }

        NotificationHelper notificationHelper = new NotificationHelper(context);
        return notificationHelper.isBlockerActive();
    }
}
