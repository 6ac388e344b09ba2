/*
 * Draws each home-screen widget instance as blocked or unblocked and sets what a tap on it does.
 * For every widget id, onUpdate builds fresh views from widget_layout and lets updateWidgetViews
 * pick the image and label. It then chooses a PendingIntent from two inputs: whether RECORD_AUDIO
 * is granted, and AppPreferences.isInAppDone. Finally it pushes the result with updateAppWidget.
 * The blocked look appears only when permission holds and NotificationHelper reports the blocker
 * active. A tap either broadcasts to UpdateNotificationReceiver or opens MainMicBlockerActivity
 * with extras that describe the case.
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

public class BlockUnblockWidget extends AppWidgetProvider {
    /**
     * Returns true below Marshmallow, where permissions are granted at install, or when the
     * RECORD_AUDIO check below equals PERMISSION_GRANTED.
     */
    private boolean hasMicPermission(Context context) {

        if (!DeviceUtils.isAtLeastMarshmallow()) return true;

        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only the image and label vary with isBlocked; the text colour is white in both branches.
     */
    private void updateWidgetViews(Context context, RemoteViews views, boolean isBlocked) {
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

        // Fetched once and read for every widget id; isInAppDone decides the tap target in both
        // permission branches.
        AppPreferences appPreferences = AppPreferences.getInstance(context);

        // Each id gets new RemoteViews, so every pass fully rewrites that widget; an empty array
        // updates nothing.
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

            PendingIntent pendingIntent;
            if (hasMicPermission(context)) {
                // isMicBlocked repeats the hasMicPermission check, so here it only adds
                // notificationHelper.isBlockerActive().
                if(isMicBlocked(context)){
                    updateWidgetViews(context, views, true);
                }
                else{
                    updateWidgetViews(context, views, false);
                }
                // Once isInAppDone is true, a tap sends a broadcast to UpdateNotificationReceiver
                // instead of opening an activity.
                if(appPreferences.isInAppDone()){
                Intent intent = new Intent(context, UpdateNotificationReceiver.class);
                 // Request code 1 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and
                 // replaces its extras, so the extras built last win.
                 pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                else{
                    // Before isInAppDone, a tap opens the activity with single_tap_widget_off true
                    // and has_mic_permission false.
                    Intent alertActivityIntent = new Intent(context, MainMicBlockerActivity.class);
                    alertActivityIntent.putExtra("single_tap_widget_off",true);
                    alertActivityIntent.putExtra("is_single_tap_off",false);
                    alertActivityIntent.putExtra("has_mic_permission",false);
                    // SINGLE_TOP with CLEAR_TOP delivers the intent to an existing
                    // MainMicBlockerActivity instead of stacking another copy.
                    alertActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    pendingIntent = PendingIntent.getActivity(context, 1, alertActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

            } else {
                // Without permission the widget always shows the unblocked look, and a tap always
                // opens the activity.
                updateWidgetViews(context, views, false);
                Intent mainActivityIntent;
                // The two extras swap between branches: has_mic_permission true and
                // single_tap_widget_off false once isInAppDone, the reverse otherwise.
                if(appPreferences.isInAppDone()){
                    mainActivityIntent = new Intent(context, MainMicBlockerActivity.class);
                    mainActivityIntent.putExtra("has_mic_permission",true);
                    mainActivityIntent.putExtra("single_tap_widget_off",false);
                }


                else{
                    mainActivityIntent = new Intent(context,MainMicBlockerActivity.class);
                    mainActivityIntent.putExtra("has_mic_permission",false);
                    mainActivityIntent.putExtra("single_tap_widget_off",true);
                }
                // is_single_tap_off is false on every path that opens the activity.
                mainActivityIntent.putExtra("is_single_tap_off",false);
                mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                pendingIntent = PendingIntent.getActivity(context, 1, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // Attaching the intent to llWidgetLayout makes a tap on that layout fire the chosen
            // intent.
            views.setOnClickPendingIntent(R.id.llWidgetLayout, pendingIntent);
            // Until this call, the view changes above exist only locally and the widget keeps its
            // previous look.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Returns false without consulting NotificationHelper whenever hasMicPermission is false.
     */
    protected boolean isMicBlocked(Context context) {
        if (hasMicPermission(context)) {
            // A new NotificationHelper is built on every call, so the blocked state is read fresh
            // each time.
            NotificationHelper notificationHelper = new NotificationHelper(context);
            return notificationHelper.isBlockerActive();
        }
        return false;
    }

}
