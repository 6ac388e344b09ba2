/*
 * Home-screen widget provider that draws a block/unblock toggle with an icon and a white caption,
 * and sets what a tap on the whole layout does. On each update it first checks microphone
 * permission. Without it, the widget shows the unblocked look and a tap opens the main activity,
 * with extras chosen by the in-app flag from AppPreferences. With permission, the shown state
 * comes from NotificationHelper, and a tap either broadcasts to UpdateNotificationReceiver (flag
 * set) or opens the main activity (flag unset).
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
import androidx.core.content.res.ResourcesCompat;

import com.dalralin.microphoneblockerantispyware.MainMicBlockerActivity;
import com.dalralin.microphoneblockerantispyware.R;
import com.dalralin.microphoneblockerantispyware.scan.NotificationHelper;
import com.dalralin.microphoneblockerantispyware.receivers.UpdateNotificationReceiver;
import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;
import com.dalralin.microphoneblockerantispyware.utils.DeviceUtils;

public class BlockUnblockWidgetTransparent extends AppWidgetProvider {

    // Without runtime permissions the microphone permission counts as granted.
    private boolean hasMicPermission(Context context) {
        // The Marshmallow check runs first, so the RECORD_AUDIO lookup happens only on releases
        // that have runtime grants.
        return !DeviceUtils.isAtLeastMarshmallow() || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only the drawable and the string differ between the two branches; the text colour is white
     * either way. This is called only on the permission-granted path of onUpdate.
     */
    private void updateWidgetState(Context context, RemoteViews views, boolean isBlocked) {
        if (isBlocked) {
            views.setImageViewResource(R.id.btnCameraBlockWidget, R.drawable.blocked_small_widget);
            views.setTextColor(R.id.tvBlockWidget, ResourcesCompat.getColor(context.getResources(), R.color.white, null));
            views.setTextViewText(R.id.tvBlockWidget, context.getResources().getString(R.string.text_block));
        } else {
            views.setImageViewResource(R.id.btnCameraBlockWidget, R.drawable.unblocked_small_widget);
            views.setTextColor(R.id.tvBlockWidget, ResourcesCompat.getColor(context.getResources(), R.color.white, null));
            views.setTextViewText(R.id.tvBlockWidget, context.getResources().getString(R.string.text_unblock));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Fetched once, then read by every widget id in the loop.
        final AppPreferences preferences = AppPreferences.getInstance(context);

        // Each id gets its own freshly built RemoteViews, so nothing carries over between widgets;
        // an empty array leaves nothing updated.
        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_trans);

            PendingIntent pendingIntent;

            // With permission missing, the unblocked look is drawn without consulting
            // NotificationHelper at all.
            if (!hasMicPermission(context)) {

                // Permission denied
                remoteViews.setImageViewResource(R.id.btnCameraBlockWidget, R.drawable.unblocked_small_widget);
                remoteViews.setTextColor(R.id.tvBlockWidget, ResourcesCompat.getColor(context.getResources(), R.color.white, null));
                remoteViews.setTextViewText(R.id.tvBlockWidget, context.getResources().getString(R.string.text_unblock));

                // With the in-app flag set, the activity receives has_mic_permission true and
                // single_tap_widget_off false; unset, it receives the reverse. is_single_tap_off
                // is false in both cases.
                if (preferences.isInAppDone()) {
                    Intent intentPermissionDenied = new Intent(context, MainMicBlockerActivity.class);
                    intentPermissionDenied.putExtra("has_mic_permission", true);
                    intentPermissionDenied.putExtra("single_tap_widget_off", false);
                    intentPermissionDenied.putExtra("is_single_tap_off", false);
                    // CLEAR_TOP with SINGLE_TOP lets an existing MainMicBlockerActivity at the top
                    // of the task receive this intent instead of a new copy being stacked.
                    intentPermissionDenied.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Every PendingIntent here uses request code 1. Since intent matching ignores
                    // extras, activity intents for the same component share one PendingIntent, and
                    // FLAG_UPDATE_CURRENT overwrites its extras with the latest set.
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

                // isBlockingActive re-checks permission, which is already granted on this branch,
                // and then asks NotificationHelper.
                boolean isWidgetBlockNotificationActive = isBlockingActive(context);
                // Permission Allowed
                if (isWidgetBlockNotificationActive) {
                    updateWidgetState(context, remoteViews, true);
                } else {
                    updateWidgetState(context, remoteViews, false);
                }

                if (preferences.isInAppDone()) {
                    // With the in-app flag set, a tap sends a bare broadcast to
                    // UpdateNotificationReceiver and opens no screen.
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

            // Attached to the root layout, so a tap anywhere on the widget fires the chosen
            // PendingIntent.
            remoteViews.setOnClickPendingIntent(R.id.llWidgetLayout, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    /**
     * Returns false whenever RECORD_AUDIO is missing, so an active state is never reported without
     * permission. A new NotificationHelper is built on each call; it is protected, so subclasses
     * may replace the lookup.
     */
    protected boolean isBlockingActive(Context context) {
        if (!hasMicPermission(context)) {
            return false;
        }

        NotificationHelper notificationHelper = new NotificationHelper(context);
        return notificationHelper.isBlockerActive();
    }
}
