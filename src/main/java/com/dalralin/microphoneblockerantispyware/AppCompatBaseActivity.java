/*
 * Holds what every screen shares: the settings store, the toolbar with a back arrow, and the steps
 * that block and unblock the microphone and redraw the status notification. Each of those steps
 * builds a new NotificationHelper, so no helper state lives in the activity. Blocking needs
 * RECORD_AUDIO. Without it, checkMicBlocked asks for the permission and stops there. The grant
 * then comes back through onPermissionsGranted, which retries the block and records protection as
 * on only if the block starts.
 */
package com.dalralin.microphoneblockerantispyware;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.dalralin.microphoneblockerantispyware.f.AppInfo;
import com.dalralin.microphoneblockerantispyware.scan.NotificationHelper;
import com.dalralin.microphoneblockerantispyware.utils.AppConstants;
import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;
import com.dalralin.microphoneblockerantispyware.utils.DeviceUtils;
import com.dalralin.microphoneblockerantispyware.utils.Logger;
import com.dalralin.microphoneblockerantispyware.utils.PermissionBaseAppCompatActivity;

import java.util.ArrayList;

/**
 * Base of every screen: the settings store, the toolbar, the block and unblock steps and the
 * status notification, all through NotificationHelper and AppPreferences.
 */
public abstract class AppCompatBaseActivity extends PermissionBaseAppCompatActivity implements View.OnClickListener {
    /**
     * Passed with the RECORD_AUDIO request. onPermissionsGranted does not compare it, so any
     * granted request that includes RECORD_AUDIO leads to a block.
     */
    private final int recordAudioRequestCode = 101;
    /**
     * The app list the scanner loaded, shared by the screens.
     */
    protected static ArrayList<AppInfo> menuItems;
    protected AppPreferences settingsStore;
    protected Toolbar toolbar;
    /**
     * Set when this screen sent the user to a system permission screen.
     */
    protected boolean useInteractiveCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here and nowhere else, so subclasses must call super.onCreate before they touch
        // settingsStore.
        settingsStore = AppPreferences.getInstance(this);
    }

    protected void setupToolbar(String title) {
        // The layout must contain R.id.toolbar, so this runs only after setContentView.
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
    }

    protected void setupActionBar(String title, String subtitle) {
        setupToolbar(title);
        // getSupportActionBar returns the toolbar only after setSupportActionBar, so setupToolbar
        // has to run first.
        getSupportActionBar().setSubtitle(subtitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    protected void onMicEventLogged(String screen) {
        Logger.logInfo(AppConstants.TAG, "Screen " + screen);
    }

    protected void onMicStateEvent(String event) {
        Logger.logInfo(AppConstants.TAG, "Event " + event);
    }

    protected boolean checkMicBlockedState() {
        return new NotificationHelper(this).isBlockerActive();
    }

    /**
     * Without RECORD_AUDIO the permission is requested and false returned; the grant goes on to
     * block through onPermissionsGranted.
     */
    protected boolean checkMicBlocked() {
        // A false result from requestPermissionsIfNeeded means the permission was missing and a
        // request is now shown. The block is left for onPermissionsGranted, and the flag notes
        // that the user was sent to the system permission screen.
        if (!requestPermissionsIfNeeded(new String[]{Manifest.permission.RECORD_AUDIO}, recordAudioRequestCode)) {
            useInteractiveCheck = true;
            return false;
        }
        // The result is whether the blocker service could be started. Callers use it to decide
        // whether to save protection as on.
        return new NotificationHelper(this).tryStartSecureService();
    }

    protected void checkMicUnblocked() {
        new NotificationHelper(this).stopBlockerIfActive();
    }

    protected boolean hasRecordAudioPermission() {
        return new NotificationHelper(this).hasMicPermission();
    }

    protected boolean hasPhoneStatePermission() {
        return DeviceUtils.hasPhoneStatePermission(this);
    }

    protected void showDefaultNotification(boolean ticker) {
        new NotificationHelper(this).buildNotificationForState(ticker);
    }

    protected void showBlockingNotification() {
        new NotificationHelper(this).buildNotification(false);
    }

    protected void resetNotification() {
        new NotificationHelper(this).buildCompactNotification();
    }

    protected void openMicNotification(boolean fromCart) {
        Intent intent = new Intent(this, MicNotificationActivity.class);
        intent.putExtra("is_clicked_on_cart", fromCart);
        startActivity(intent);
    }

    /**
     * Puts protection back once its permission is in place.
     */
    protected void onPermissionReady() {
        // All three checks must hold: the saved setting says protection is on, the permission is
        // held, and the blocker is not already active. This keeps a resume from starting a second
        // block. The result of checkMicBlocked is ignored here because the setting is already on.
        if (settingsStore.isMicProtectionOn() && hasRecordAudioPermission() && !checkMicBlockedState()) {
            checkMicBlocked();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, ArrayList<String> permissionIds) {
        // The setting is saved only when the block actually started. A grant followed by a failed
        // start leaves protection off.
        if (permissionIds.contains(Manifest.permission.RECORD_AUDIO) && checkMicBlocked()) {
            settingsStore.setMicProtectionOn(true);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, ArrayList<String> permissionIds) {
    }

    /**
     * Returns null when the package is not installed, for example after it was removed, so callers
     * must allow a missing icon.
     */
    protected Drawable getAppIcon(String packageName) {
        try {
            return getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
