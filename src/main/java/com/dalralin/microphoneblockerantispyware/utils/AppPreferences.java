/*
 * Stores the app's settings in one private SharedPreferences file, one key per option, behind a
 * single shared instance created on first use. Each setter writes one value and commits it at
 * once. Each getter reads it back with a fixed default that applies until a setter has run, so the
 * defaults decide how a fresh install behaves. Four numbered slots each hold an app name, a
 * package name and a launcher status flag, and hasAnyLauncherStatus combines the four flags. The
 * microphone app list is kept as one Gson JSON string and read back as a new list, falling back to
 * an empty list.
 */
package com.dalralin.microphoneblockerantispyware.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.JsonSyntaxException;
import com.dalralin.microphoneblockerantispyware.f.AppInfo;

import java.util.ArrayList;

public class AppPreferences {

    // General Options
    private final String blockingMethodKey = "key_blocking_method";
    /**
     * Saved values are found by these key strings, not by the field names, so changing a string
     * leaves the value saved under the old one unread and its getter back on the default.
     */
    private final String blockingTypeKey = "key_blocking_type";
    private final String blockingModeKey = "key_blocking_mode";
    private final String timeBlockedForLaunchersKey = "key_is_time_blocked_for_launchers";
    private final String secureServiceRunningKey = "key_is_secure_service_running";
    private final String micProtectionOnKey = "key_is_mic_protection_on";
    private final String smartSenseKey = "key_mb_smart_sense";
    /**
     * Holds a count of seconds; getSmartSenseTime falls back to 5 * 60 = 300 when nothing is
     * saved.
     */
    private final String smartSenseTimeKey = "key_mb_smart_sense_time_in_seconds";
    private final String selectedLanguageKey = "key_selected_language";
    private final String notificationIsOnKey = "key_notification_is_on";
    private final String singleTapBlockOnKey = "key_single_tap_block_on";
    private final String automaticCameraBlockKey = "key_automatic_camera_block";
    private final String cameraCountKey = "app_camera_count";
    private final String settingsEnabledKey = "key_settings_enabled";

    /**
     * Together with the name and package keys below, these form four numbered slots; each value is
     * set and read on its own, and nothing here keeps a slot's name, package and status in step.
     */
    private final String firstLauncherStatusKey = "key_first_notification_launcher_status";
    private final String secondLauncherStatusKey = "key_second_notification_launcher_status";
    private final String thirdLauncherStatusKey = "key_third_notification_launcher_status";
    private final String fourthLauncherStatusKey = "key_forth_notification_launcher_status";

    private final String firstAppNameKey = "key_first_app_name";
    private final String secondAppNameKey = "key_second_app_name";
    private final String thirdAppNameKey = "key_third_app_name";
    private final String fourthAppNameKey = "key_fourth_app_name";

    private final String firstAppPackageKey = "key_first_app_package";
    private final String secondAppPackageKey = "key_second_app_package";
    private final String thirdAppPackageKey = "key_third_app_pacakge";
    private final String fourthAppPackageKey = "key_fourth_app_pacakge";
    private final String inAppDoneKey = "is_in_app_done";
    private final String cameraAutoBlockTimeKey = "key_camera_auto_block_time_in_seconds";

    private final String newAppInstalledNotificationKey = "key_notification_when_new_app_installed";
    /**
     * Stored as an int rather than a boolean; privacyPopupShownValue marks it shown, and an absent
     * key reads as 0, which means not shown.
     */
    private final String privacyPolicyPopupKey = "should_show_privacy_policy_popup";
    private final int privacyPopupShownValue = 1;
    private final String unblockMicOnCallsKey = "is_unblock_mic_when_make_receive_calls";
    private final String microphoneAppsKey = "microphone_apps";
    /**
     * One object per process, built on the first getInstance call and returned by every later
     * call.
     */
    private static AppPreferences instance;
    private SharedPreferences preferences;

    private AppPreferences(Context context) {
        // MODE_PRIVATE limits the file to this app, and every key in this class lives in this one
        // file.
        preferences = context.getSharedPreferences("frenzycodersmicrophoneblocker", Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context is used to open the file; later calls return the same object
     * and never use their argument.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    public void setMicrophoneApps(ArrayList<AppInfo> microphoneApps) {
        // Gson turns the whole list into one JSON array string, so each save replaces the stored
        // list rather than merging with it.
        String stringsFormat = new Gson().toJson(microphoneApps);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(microphoneAppsKey, stringsFormat);
        // commit writes synchronously on the calling thread and returns whether the write
        // succeeded; every setter here ignores that result.
        editor.commit();
    }

    public void setThirdAppName(String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(thirdAppNameKey, value);
        editor.commit();
    }

    public void setBlockingMode(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(blockingModeKey, value);
        editor.commit();
    }

    public void setUnblockMicOnCalls(boolean value){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(unblockMicOnCallsKey, value);
        editor.commit();
    }

    public void setPrivacyPolicyPopupShown(boolean value) {
        // Only true is written; false returns without touching the file, so once the popup is
        // marked shown no call to this method clears it.
        if (!value) return;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(privacyPolicyPopupKey, privacyPopupShownValue);
        editor.commit();
    }

    public void setFourthAppName(String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(fourthAppNameKey, value);
        editor.commit();
    }

    public void setTimeBlockedForLaunchers(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(timeBlockedForLaunchersKey, value);
        editor.commit();
    }

    public void setMicProtectionOn(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(micProtectionOnKey, value);
        editor.commit();
    }

    public void setNewAppInstalledNotification(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(newAppInstalledNotificationKey, value);
        editor.commit();
    }

    public void setInAppDone(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(inAppDoneKey, value);
        editor.commit();
    }

    public void setSecondAppPackage(String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(secondAppPackageKey, value);
        editor.commit();
    }

    public void setSecondAppName(String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(secondAppNameKey, value);
        editor.commit();
    }

    public void setFirstLauncherStatus(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(firstLauncherStatusKey, value);
        editor.commit();
    }

    public void setFirstAppName(String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(firstAppNameKey, value);
        editor.commit();
    }

    public void setThirdAppPackage(String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(thirdAppPackageKey, value);
        editor.commit();
    }

    public void setSecondLauncherStatus(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(secondLauncherStatusKey, value);
        editor.commit();
    }

    public void setThirdLauncherStatus(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(thirdLauncherStatusKey, value);
        editor.commit();
    }

    public void setFourthLauncherStatus(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(fourthLauncherStatusKey, value);
        editor.commit();
    }

    public void setNotificationIsOn(boolean notificationIsOn) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(notificationIsOnKey, notificationIsOn);
        editor.commit();
    }

    public void setSingleTapBlockOn(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(singleTapBlockOnKey, value);
        editor.commit();
    }

    public void setSecureServiceRunning(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(secureServiceRunningKey, value);
        editor.commit();
    }

    public void setAutomaticCameraBlock(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(automaticCameraBlockKey, value);
        editor.commit();
    }

    /**
     * No range check is made; any int is stored, and getBlockingMethod reads 1 until one is saved.
     */
    public void setBlockingMethod(int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(blockingMethodKey, value);
        editor.commit();
    }

    public void setBlockingType(int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(blockingTypeKey, value);
        editor.commit();
    }

    public void setSmartSenseTime(int seconds) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(smartSenseTimeKey, seconds);
        editor.commit();
    }

    /**
     * Seconds; getCameraAutoBlockTime reads 60 until a value is saved.
     */
    public void setCameraAutoBlockTime(int seconds) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(cameraAutoBlockTimeKey, seconds);
        editor.commit();
    }

    public void setSettingsEnabled(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(settingsEnabledKey, value);
        editor.commit();
    }

    public void setCameraCount(int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(cameraCountKey, value);
        editor.commit();
    }

    public int getBlockingMethod() {
        // 1 is returned until setBlockingMethod has stored a value.
        return preferences.getInt(blockingMethodKey, 1);
    }

    public int getBlockingType() {
        // Reads the camcorder source until a type has been saved.
        return preferences.getInt(blockingTypeKey, MediaRecorder.AudioSource.CAMCORDER);
    }

    public boolean isBlockingMode() {
        return preferences.getBoolean(blockingModeKey, false);
    }

    public boolean isUnblockMicOnCalls() {
        return preferences.getBoolean(unblockMicOnCallsKey, false);
    }

    public boolean isPrivacyPolicyPopupShown() {
        // Nothing stored reads 0, and 0 is not 1, so false; after setPrivacyPolicyPopupShown(true)
        // the stored 1 matches and the result is true.
        return preferences.getInt(privacyPolicyPopupKey, 0) == privacyPopupShownValue;
    }

    public boolean isTimeBlockedForLaunchers() {
        // Defaults to true, unlike most flags here, which default to false.
        return preferences.getBoolean(timeBlockedForLaunchersKey, true);
    }

    public boolean isMicProtectionOn() {
        return preferences.getBoolean(micProtectionOnKey, false);
    }

    public int getSmartSenseTime() {
        return preferences.getInt(smartSenseTimeKey, 5 * 60);
    }

    public String getSelectedLanguage() {
        // "auto" is returned until setSelectedLanguage stores a choice.
        return preferences.getString(selectedLanguageKey, "auto");
    }

    public boolean isNewAppInstalledNotification() {
        // New-app notifications count as on until turned off.
        return preferences.getBoolean(newAppInstalledNotificationKey, true);
    }

    public boolean isInAppDone() {
        return preferences.getBoolean(inAppDoneKey, false);
    }

    public String getFirstAppPackage() {
        // Each slot getter returns null for a slot that was never set, so callers must handle
        // null.
        return preferences.getString(firstAppPackageKey, null);
    }

    public int getCameraAutoBlockTime() {
        return preferences.getInt(cameraAutoBlockTimeKey, 60);
    }

    public String getSecondAppPackage() {
        return preferences.getString(secondAppPackageKey, null);
    }

    public String getThirdAppPackage() {
        return preferences.getString(thirdAppPackageKey, null);
    }

    public String getFourthAppPackage() {
        return preferences.getString(fourthAppPackageKey, null);
    }

    public String getFirstAppName() {
        return preferences.getString(firstAppNameKey, null);
    }

    public String getSecondAppName() {
        return preferences.getString(secondAppNameKey, null);
    }

    public String getThirdAppName() {
        return preferences.getString(thirdAppNameKey, null);
    }

    public String getFourthAppName() {
        return preferences.getString(fourthAppNameKey, null);
    }

    public boolean isFirstLauncherStatus() {
        // The default depends on the platform: an unset slot reads true before Oreo and false on
        // Oreo and later, and all four slots follow this same rule.
        return preferences.getBoolean(firstLauncherStatusKey, !DeviceUtils.isAtLeastOreo());
    }

    public boolean isSecondLauncherStatus() {
        return preferences.getBoolean(secondLauncherStatusKey, !DeviceUtils.isAtLeastOreo());
    }

    public boolean isThirdLauncherStatus() {
        return preferences.getBoolean(thirdLauncherStatusKey, !DeviceUtils.isAtLeastOreo());
    }

    public boolean isFourthLauncherStatus() {
        return preferences.getBoolean(fourthLauncherStatusKey, !DeviceUtils.isAtLeastOreo());
    }

    public boolean hasAnyLauncherStatus() {
        // Checks the slots from first to fourth and stops at the first true one. On Oreo with
        // nothing saved, all four defaults are false, so the result is false. Below Oreo, the
        // first default is already true, so it returns at once.
        if (isFirstLauncherStatus()) {
            return true;
        }

        if (isSecondLauncherStatus()) {
            return true;
        }

        if (isThirdLauncherStatus()) {
            return true;
        }

        if (isFourthLauncherStatus()) {
            return true;
        }

        return false;
    }

    public boolean isNotificationIsOn() {
        // The notification counts as on until setNotificationIsOn(false) is saved.
        return preferences.getBoolean(notificationIsOnKey, true);
    }

    public boolean isSingleTapBlockOn() {
        return preferences.getBoolean(singleTapBlockOnKey, false);
    }

    public boolean isSecureServiceRunning() {
        return preferences.getBoolean(secureServiceRunningKey, false);
    }

    public ArrayList<AppInfo> getMicrophoneApps() {
        ArrayList<AppInfo> microphoneApps = new ArrayList<>();
        // An absent key reads as "[]", so a fresh install parses to an empty list.
        String stringsFormat = preferences.getString(microphoneAppsKey, "[]");
        try {
            // The anonymous TypeToken subclass carries the element type AppInfo, so Gson builds
            // AppInfo objects and not generic maps.
            microphoneApps = new Gson().fromJson(stringsFormat, new TypeToken<ArrayList<AppInfo>>(){}.getType());
        } catch (JsonSyntaxException parseException){
            // Malformed stored JSON gives a new empty list instead of an exception; the bad string
            // stays saved until setMicrophoneApps overwrites it.
            return new ArrayList<>();
        } catch (Exception e){
            // Any other failure while parsing also gives an empty list, so callers never see an
            // exception from this read.
            return new ArrayList<>();
        }
        return microphoneApps;
    }

    public boolean isSettingsEnabled() {
        return preferences.getBoolean(settingsEnabledKey, false);
    }

    public boolean isAutomaticCameraBlock() {
        return preferences.getBoolean(automaticCameraBlockKey, false);
    }

    public int getCameraCount() {
        // 0 is returned until setCameraCount has stored a value.
        return preferences.getInt(cameraCountKey, 0);
    }

    public void setSelectedLanguage(String selectedLanguage) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(selectedLanguageKey, selectedLanguage);
        editor.commit();
    }

    public void setFourthAppPackage(String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(fourthAppPackageKey, value);
        editor.commit();
    }

    public void setFirstAppPackage(String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(firstAppPackageKey, value);
        editor.commit();
    }

}
