/*
 * Static helpers shared by the app: Android version checks, showing and hiding the soft keyboard,
 * one app-wide progress dialog, and checks for screen lock, installed packages and two
 * permissions. The version checks compare Build.VERSION.SDK_INT with fixed version codes, and
 * other helpers here and in AppPreferences build on them. showProgressDialog and
 * dismissProgressDialog share the static progressDialog field, so showing does nothing while a
 * dialog is visible, and dismissing clears the field for the next show.
 */
package com.dalralin.microphoneblockerantispyware.utils;

import android.Manifest;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import com.dalralin.microphoneblockerantispyware.R;

/**
 * Handy methods
 */
public class DeviceUtils {
    /**
     * Holds at most one dialog for the whole process; showProgressDialog sets it and
     * dismissProgressDialog clears it.
     */
    private static Dialog progressDialog;

    /**
     * Hides the keyboard
     */
    public static void hideKeyboard(Context context, View editText) {
        InputMethodManager keyboard = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // If the input service is unavailable, nothing is hidden.
        if (keyboard != null) {
            keyboard.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static void showProgressDialog(Context context, boolean cancellable) {
        // A visible dialog is kept as it is, so repeated calls never stack dialogs, and a later
        // call's cancellable value is not applied.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        progressDialog = new Dialog(context, R.style.MyDialog);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.cb_progress_dialog);
        // setStatusBarColor only takes effect once FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added and
        // FLAG_TRANSLUCENT_STATUS is cleared, so both flags are set first.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = progressDialog.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(context.getResources().getColor(R.color.color_toolbar));
        }
        progressDialog.setCancelable(cancellable);
        progressDialog.show();

    }

    public static boolean isAtLeastJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAtLeastKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isAtLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Before Jelly Bean a notification has no expanded view, so the quick launchers are always its
     * whole content.
     */
    public static boolean isQuickLauncherAlways() {
        return !isAtLeastJellyBean();
    }

    /**
     * Only Lollipop 5.0 reads the app in front from usage events; later versions confirm it from
     * usage stats.
     */
    public static boolean isUsageEventsPreferred() {
        return isAtLeastLollipop() && !isAtLeastLollipopMr1();
    }

    public static boolean isScreenLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service counts as unlocked.
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    public static boolean isAtLeastLollipopMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // Any exception, including the one raised for an unknown package name, makes the
            // result false.
            pm.getPackageInfo(packagename,
                    PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAboveAndroidPie() {
        // The comparison is strict: API 29 and above gives true, while Pie itself (API 28) gives
        // false.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
    }

    public static void showKeyboard(Context context, View editText) {
        // Show the keyboard for the given view
        InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null)
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The field is cleared even when the dialog was already hidden, so the next show
            // builds a new dialog; if dismiss throws, this line is skipped and the field is left
            // as it was.
            progressDialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean hasPhoneStatePermission(Context context) {
        // Before Marshmallow, permissions are granted at install time, so this returns true
        // without asking.
        if (!DeviceUtils.isAtLeastMarshmallow()) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasUsageStatsPermission(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Usage stats are only returned once the access has been given
            UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            // Queries daily stats from time 0 to now; an empty result is taken to mean no usage
            // access has been given.
            return !manager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0, System.currentTimeMillis()).isEmpty();
        }else{
            // Before Lollipop there is no usage stats API to gate, so this returns true.
            return true;
        }
    }
}
