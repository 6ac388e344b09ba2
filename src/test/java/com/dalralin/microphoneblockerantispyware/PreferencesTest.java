/*
 * Checks that the MicNotificationActivity settings screen writes each choice to AppPreferences,
 * and that restoring or losing the in-app purchase unlocks or resets the pro-only options. The
 * first test walks the screen from top to bottom: launcher slot, notification switches, the three
 * single-choice dialogs, the phone-call permission round trip, usage access, and language. The
 * second test sets the owned purchases through restorePro and BillingClient.setOwnedSkusForTesting
 * before the screen is built. exitOf catches the process exit that the language choice triggers,
 * so the test can go on afterwards.
 */
package com.dalralin.microphoneblockerantispyware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PreferencesTest extends JobTestSupport {

    @Test
    public void preferencesStoreEachChoice() throws Exception {
        install("com.example.recorder", "Voice Recorder", Manifest.permission.RECORD_AUDIO);
        AppPreferences store = AppPreferences.getInstance(app);
        // The first slot is open without pro, so assigning it stores both the app's label and its
        // package name.
        assignFirstSlot("Voice Recorder");
        assertEquals("Voice Recorder", store.getFirstAppName());
        assertEquals("com.example.recorder", store.getFirstAppPackage());

        MicNotificationActivity screen = Robolectric.buildActivity(MicNotificationActivity.class).setup().get();
        idle();
        assertEquals("Voice Recorder", ((TextView) screen.findViewById(R.id.tvFirstAppLauncher)).getText().toString());
        // Each row click toggles its checkbox and the stored flag. Both are expected to be on at
        // start, so one click turns them off.
        screen.findViewById(R.id.layoutShowNotification).performClick();
        assertFalse(((CheckBox) screen.findViewById(R.id.cbNotification)).isChecked());
        assertFalse(store.isNotificationIsOn());
        screen.findViewById(R.id.layoutNewAppInstallNotification).performClick();
        assertFalse(store.isNewAppInstalledNotification());

        // The second slot is pro-only. Without a purchase it shows the pro features dialog, which
        // is dismissed with the negative button.
        screen.findViewById(R.id.tvSecondAppLauncher).performClick();
        assertEquals(app.getString(R.string.text_pro_version_features), latestDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        // Each setting opens a list dialog. Position 0 of the method list stores 0 and shows
        // "AudioRecord", position 0 of the mode list stores true, and position 1 of the type list
        // stores 1.
        screen.findViewById(R.id.tvBlockingMethod).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(0, store.getBlockingMethod());
        assertEquals("AudioRecord", ((TextView) screen.findViewById(R.id.tvBlockingMethod)).getText().toString());
        screen.findViewById(R.id.tvBlockingMode).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertTrue(store.isBlockingMode());
        screen.findViewById(R.id.tvBlockingType).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(1, store.getBlockingType());

        // The call-unblock flow runs twice, denied first and then granted. The row opens an
        // explanation, its positive button leads to the permission message dialog, and the result
        // delivered with request code 111 sets both the stored flag and the checkbox.
        String[] phoneState = {Manifest.permission.READ_PHONE_STATE};
        for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            screen.findViewById(R.id.layoutPhoneCallsUnblock).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(app.getString(R.string.text_call_unblock_permission), latestDialogMessage());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            if (result == PackageManager.PERMISSION_GRANTED) {
                // The grant is recorded only in the granted pass, so the package manager agrees
                // with the result array delivered next.
                grant(Manifest.permission.READ_PHONE_STATE);
            }
            screen.onRequestPermissionsResult(111, phoneState, new int[]{result});
            assertEquals(result == PackageManager.PERMISSION_GRANTED, store.isUnblockMicOnCalls());
            assertEquals(result == PackageManager.PERMISSION_GRANTED, ((CheckBox) screen.findViewById(R.id.cbPhoneCallUnblock)).isChecked());
        }

        // The automatic option needs usage access. Its dialog sends the user to usage access
        // settings, and once access is given and the result comes back, isTimeBlockedForLaunchers
        // is expected to read false.
        screen.findViewById(R.id.rbAuto).performClick();
        assertEquals(app.getString(R.string.text_usage_access_permission), latestDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        giveUsageAccess();
        shadowOf(screen).receiveResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 0, null);
        assertFalse(store.isTimeBlockedForLaunchers());

        // The language list has two entries, with English at position 1. Choosing it ends the
        // process, so the click runs inside exitOf and must end in the SecurityException thrown by
        // checkExit, with "en" already stored.
        screen.findViewById(R.id.tvChooseLanguage).performClick();
        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, languages.getCount());
        assertEquals("English", languages.getItemAtPosition(1).toString());
        assertEquals(SecurityException.class, exitOf(() -> languages.performItemClick(null, 1, 1)).getClass());
        assertEquals("en", store.getSelectedLanguage());
    }

    /** Runs a choice that restarts the app, stopping its System.exit so the test goes on. */
    @SuppressWarnings("removal")
    private static Throwable exitOf(Runnable choice) {
        // The replacement manager allows every permission check, so the rest of the run is not
        // disturbed, and turns only System.exit into a SecurityException that carries the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        // Any throwable from the choice is returned rather than rethrown, and null means the
        // choice finished without exiting. The finally block removes the manager so that later
        // tests run without it.
        try {
            choice.run();
            return null;
        } catch (Throwable thrown) {
            return thrown;
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void restoreFindsThePurchaseOrResetsProAndBuyingCompletesNothing() throws Exception {
        install("com.example.recorder", "Voice Recorder", Manifest.permission.RECORD_AUDIO);
        AppPreferences store = AppPreferences.getInstance(app);
        // restorePro is expected to leave the screen in its restored pro state: the in-app flag is
        // set, the restore message is shown, and the pro-only second slot now accepts an app.
        MicNotificationActivity pro = restorePro();
        assertTrue(store.isInAppDone());
        assertEquals(app.getString(R.string.text_purchase_restore), latestDialogMessage());
        chooseForSlot(pro, R.id.tvSecondAppLauncher, "Voice Recorder");
        assertEquals("Voice Recorder", store.getSecondAppName());

        // With no owned SKUs, opening the screen from the cart finds no purchase and resets pro.
        // The flag clears, the second slot is emptied, and the pro features dialog appears.
        BillingClient.setOwnedSkusForTesting();
        Intent fromCart = new Intent(app, MicNotificationActivity.class).putExtra("is_clicked_on_cart", true);
        Robolectric.buildActivity(MicNotificationActivity.class, fromCart).setup();
        idle();
        assertFalse(store.isInAppDone());
        assertNull(store.getSecondAppName());
        assertEquals(app.getString(R.string.text_pro_version_features), latestDialogMessage());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the dialog starts a purchase that never completes here, so pro stays off and
        // the pro-only single-tap block stays off as well.
        idle();
        assertFalse(store.isInAppDone());
        assertFalse(store.isSingleTapBlockOn());
    }
}
