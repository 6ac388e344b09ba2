/*
 * Counts how many of the app's activities are currently started and resumed by listening to every
 * activity's lifecycle, so other code can ask through a static method whether any screen of the
 * app is visible.
 */
package com.dalralin.microphoneblockerantispyware;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MicrophoneBlocker extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Static so isAnyActivityStarted can be read without a reference to the Application; start
     * raises it and stop lowers it.
     */
    private static int startedCount = 0;
    private static int resumedCount = 0;

    /**
     * True while at least one activity sits between onStart and onStop.
     */
    public static boolean isAnyActivityStarted() {
        return startedCount > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here, before any activity starts, keeps the counters balanced from the first
        // screen on.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Paired with the decrement in onActivityPaused, so it holds the number of resumed
        // activities.
        resumedCount++;

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        resumedCount--;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        startedCount--;
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }
}
