/*
 * A settings screen for the microphone-blocking notification. It keeps check boxes, a mode radio
 * group and several choice labels in step with the shared settings store and AppPreferences.
 * onCreate finds the views and loads every control through refreshAllSettings. It then builds the
 * app-picker popup, which may fill in later once an app scan finishes, reads the screen size and
 * starts billing. Taps go through onClick to slot popups, choice dialogs or row toggles, and
 * onCheckedChanged saves each toggle. The billing callbacks set the pro flag that gates slots two
 * to four, single-tap block and auto block; when no purchase is found they clear those settings
 * through resetSettings.
 */
package com.dalralin.microphoneblockerantispyware;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.res.ResourcesCompat;

import com.android.billingclient.api.Purchase;
import com.b.inapp.InAppBillingWrapper;
import com.b.inapp.PurchaseCallback;
import com.dalralin.microphoneblockerantispyware.adapter.NotificationAppAdapter;
import com.dalralin.microphoneblockerantispyware.callback.AppListCallback;
import com.dalralin.microphoneblockerantispyware.dialog.ConfirmDialog;
import com.dalralin.microphoneblockerantispyware.dialog.DismissableDialog;
import com.dalralin.microphoneblockerantispyware.f.AppInfo;
import com.dalralin.microphoneblockerantispyware.scan.MicPermissionScanner;
import com.dalralin.microphoneblockerantispyware.scan.NotificationHelper;
import com.dalralin.microphoneblockerantispyware.ui.ButtonDialog;
import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;
import com.dalralin.microphoneblockerantispyware.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The class is the listener for both check boxes and the radio group, so each onCheckedChanged
 * overload sorts events by view id. Views registered in onCreate also pass this class as their
 * click listener, which sends every tap to onClick.
 */
public class MicNotificationActivity extends AppCompatBaseActivity implements CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Screen height and width in pixels, read near the end of onCreate. They stay 0 until then,
     * and showAppPopup uses the fixed fallback size while either one is 0.
     */
    private int height;
    private int width;
    /**
     * Fallback popup size in pixels, used only when the screen size is not yet known.
     */
    private final int defaultPopupHeight = 400;
    private final int defaultPopupWidth = 300;
    private TextView noteText;
    private TextView firstAppLauncher, secondAppLauncher, thirdAppLauncher, fourthAppLauncher, chooseLanguage, notifBlockTitle, notifBlockDesc, blockingType;
    private TextView notifTextDesc, notifAutoBlockTitle, notifAutoBlockDesc, blockingMode, blockingMethod, phoneCallUnblockDesc;
    private CheckBox notificationCheck, firstNotificationCheck, secondNotificationCheck, thirdNotificationCheck, fourthNotificationCheck, blockUnblockCheck, autoBlockCheck;
    private CheckBox newAppInstallCheck, phoneCallUnblockCheck;
    private RelativeLayout showNotificationLayout, blockUnblockLayout, autoBlockLayout, newAppInstallLayout, phoneCallsUnblockLayout;
    private RadioGroup modeRadioGroup;
    private RadioButton autoRadio, timeRadio;
    private ImageView firstAppIcon, secondAppIcon, thirdAppIcon, fourthAppIcon;
    /**
     * Created in setupBilling, and disposed and set to null in onDestroy. Every caller checks for
     * null, so a billing callback that arrives late skips acknowledging the purchase or launching
     * the flow.
     */
    private InAppBillingWrapper billingManager;
    /**
     * The pro flag as it stood when the activity was created. showRestoreDialog compares against
     * it, so the restore message appears only when a purchase turns up for a user who was not
     * already pro at launch.
     */
    private boolean proActive;
    private AlertDialog proDialog;
    /**
     * Cached result of the last usage-access check. refreshUsageAccess updates it, and
     * updateModeRadio and the auto radio handler read it.
     */
    private boolean usageAccessGranted;
    /**
     * Replaced each time the popup list is rebuilt. The item click handler reads the tapped
     * AppInfo from whichever adapter is current.
     */
    private NotificationAppAdapter appAdapter;
    ListPopupWindow appLauncherPopup;
    /**
     * Static, so all instances of this activity share it. setupAppPopup sets it to false before
     * building the adapter and to true once the adapter is attached; showAppPopup does nothing
     * while it is false.
     */
    private static boolean popupReady;

    /**
     * Clears every pro-only setting and redraws the affected rows. Slots two to four lose their
     * names and packages, and the first slot is kept. The block/unblock box is unchecked with its
     * listener detached so that onCheckedChanged does not run. With showNotification set to true,
     * resetNotification also runs afterwards.
     */
    private void resetSettings(boolean showNotification) {
        blockUnblockCheck.setOnCheckedChangeListener(null);
        blockUnblockCheck.setChecked(false);
        settingsStore.setInAppDone(false);
        settingsStore.setSingleTapBlockOn(false);
        settingsStore.setAutomaticCameraBlock(false);
        settingsStore.setFourthAppName(null);
        settingsStore.setThirdAppName(null);
        settingsStore.setSecondAppName(null);
        settingsStore.setSecondAppPackage(null);
        settingsStore.setThirdAppPackage(null);
        settingsStore.setFourthAppPackage(null);
        blockUnblockCheck.setOnCheckedChangeListener(this);
        // The listener stays attached for this call, but onCheckedChanged saves the auto-block box
        // only while the pro flag is set, and that flag was just cleared. The call therefore
        // changes only the box; the stored value was already cleared above.
        autoBlockCheck.setChecked(false);
        updateAutoBlockSection();
        // Slots whose names were just set to null now show a blank label and the add icon.
        updateLauncherSlots();
        if (showNotification) {
            resetNotification();
        }
    }

    /**
     * Anchors the popup to the tapped slot label, because the item click handler reads the
     * anchor's id to decide which slot to fill. On a 1080 by 1920 screen the popup is 981 wide
     * (1080 / 1.1 = 981.8, truncated) and 960 high. The call does nothing while the app scan is
     * still running.
     */
    private void showAppPopup(View anchorView) {
        if (appLauncherPopup != null && popupReady) {
            appLauncherPopup.setAnchorView(anchorView);
            appLauncherPopup.setModal(true);
            if (height != 0 && width != 0) {
                appLauncherPopup.setWidth((int) (width / 1.1f));
                appLauncherPopup.setHeight(height / 2);
            } else {
                appLauncherPopup.setWidth(defaultPopupWidth);
                appLauncherPopup.setHeight(defaultPopupHeight);
            }
            appLauncherPopup.show();
        }
    }

    /**
     * Turns a position from getLanguageIndex into a display name. A position at or past the end of
     * the array returns the literal fallback, so R.array.languages must list names in the same
     * order as R.array.language_id.
     */
    private String getLanguageName(int position) {
        String[] languages = getResources().getStringArray(R.array.languages);
        if (languages != null && languages.length > position) {
            return languages[position];
        }
        return "Auto";
    }

    /**
     * Index 0 means the blocking-mode flag is true and index 1 means false, as
     * updateBlockingModeText picks. A shorter array falls back to the literal.
     */
    private String getBlockingModeName(int index) {
        String[] blockModes = getResources().getStringArray(R.array.blocking_mode);
        if (blockModes != null && blockModes.length > index) {
            return blockModes[index];
        }
        return "Normal (battery saver)";
    }

    /**
     * Display name for a row of R.array.blocking_method. Its order must match
     * R.array.blocking_method_ids, because the dialog row, the saved id and this text all share
     * one position.
     */
    private String getBlockingMethodName(int index) {
        String[] methods = getResources().getStringArray(R.array.blocking_method);
        if (methods != null && methods.length > index) {
            return methods[index];
        }
        return "Default";
    }

    /**
     * Display name for a row of R.array.blocking_type. Its order must match the two-entry table in
     * getBlockingTypeId and getBlockingTypeIndex.
     */
    private String getBlockingTypeName(int index) {
        String[] types = getResources().getStringArray(R.array.blocking_type);
        if (types != null && types.length > index) {
            return types[index];
        }
        return "Default";
    }

    /**
     * Language code saved for the row picked in the language dialog. A row past the end of the
     * array stores the literal fallback code.
     */
    private String getLanguageId(int position) {
        String[] languageCode = getResources().getStringArray(R.array.language_id);
        if (languageCode != null && languageCode.length > position) {
            return languageCode[position];
        }
        return "auto";
    }

    /**
     * Converts the row picked in the protection-method dialog into the id passed to
     * AppPreferences.setBlockingMethod. A row past the end of the array stores 0.
     */
    private int getBlockingMethodId(int position) {
        int[] methodIds = getResources().getIntArray(R.array.blocking_method_ids);
        if (methodIds != null && methodIds.length > position) {
            return methodIds[position];
        }
        return 0;
    }

    /**
     * Called with the row picked in the protection-type dialog. The value it returns is saved
     * through setBlockingType and later read back by getBlockingTypeIndex.
     */
    private int getBlockingTypeId(int position) {
        // The position-to-id table must match getBlockingTypeIndex and the order of
        // R.array.blocking_type. Position 0 stores the camcorder source and position 1 the
        // microphone source; any other position stores 0.
        int[] typeIds = { MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.MIC };
        if (typeIds.length > position) {
            return typeIds[position];
        }
        return 0;
    }

    /**
     * Acknowledges the purchase through the wrapper. Both billing callbacks call this only after
     * the pro flag has been set.
     */
    private void handlePurchase(final Purchase purchase) {
        if (billingManager != null) {
            billingManager.acknowledgePurchase(purchase);
        }
    }

    /**
     * Builds the billing callback and a wrapper for the single pro product, then starts setup.
     * onPurchaseFinished handles the result of a purchase flow started by the promo dialog, and
     * onPurchasesQueried handles the list of owned purchases. Both write the pro flag to the
     * store.
     */
    private void setupBilling() {
        PurchaseCallback purchaseCallback = new PurchaseCallback() {
            @Override
            public void onPurchaseFinished(Purchase purchase) {
                // z becomes true only when the purchase state is 1 and the product id matches. It
                // is written to the store, and the branch below reads the flag back from the
                // store.
                boolean z = false;
                // A null purchase shows a toast and returns without touching the store, so the pro
                // flag keeps its earlier value.
                if (purchase == null) {
                    Toast.makeText(MicNotificationActivity.this, "Purchase Failed!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (purchase.getPurchaseState() == 1 && "fcmicrophoneblockerpro".equals(purchase.getSku())) {
                    z = true;
                }
                settingsStore.setInAppDone(z);
                // When the flag is set, single-tap block is turned on, a thank-you dialog appears
                // and the purchase is acknowledged. Any other state goes through
                // resetNotificationState, which clears the pro settings and refreshes the
                // notification.
                if (settingsStore.isInAppDone()) {
                    enableBlockUnblock();
                    showThanksDialog();
                    handlePurchase(purchase);
                    return;
                }
                resetNotificationState();
            }

            @Override
            public void onPurchasesQueried(List<Purchase> list) {
                // If the list holds more than one purchase for the product, the last one wins.
                Purchase proPurchase = null;
                // Closes the progress dialog that openCartIfRequested opened when the screen was
                // launched from the cart.
                DeviceUtils.dismissProgressDialog();
                if (list != null) {
                    for (Purchase purchase : list) {
                        if ("fcmicrophoneblockerpro".equals(purchase.getSku())) {
                            proPurchase = purchase;
                        }
                    }
                }
                // The flag is true only if a matching purchase exists and its state is 1. A null
                // list, an empty list or no match stores false.
                settingsStore.setInAppDone(proPurchase != null && proPurchase.getPurchaseState() == 1);
                if (settingsStore.isInAppDone()) {
                    // The restore message is skipped when the user was already pro at launch, but
                    // the purchase is acknowledged either way.
                    showRestoreDialog();
                    handlePurchase(proPurchase);
                } else {
                    // A user who is not pro has the pro settings cleared without a notification
                    // refresh. If the cart extra is present, the promo dialog then offers the
                    // purchase.
                    resetSettings(false);
                    showProPromoIfFromCart();
                }
            }
        };
        // The product id literal here must match the ones in both callbacks and in
        // launchPurchaseFlow. If they differ, purchases are never recognised.
        billingManager = new InAppBillingWrapper(this, purchaseCallback, "fcmicrophoneblockerpro");
        billingManager.startSetup();
    }

    /**
     * Shows a progress dialog only when the cart extra is present. onCreate calls this only for
     * users who are not pro, and onPurchasesQueried closes the dialog.
     */
    private void openCartIfRequested() {
        if (getIntent().getBooleanExtra("is_clicked_on_cart", false)) {
            DeviceUtils.showProgressDialog(this, true);
        }
    }

    /**
     * Flips the phone-call box. Turning it off needs nothing. Turning it on needs
     * READ_PHONE_STATE; if that permission is missing, a confirm dialog asks first. Each
     * setChecked here goes through onCheckedChanged, which saves the new state.
     */
    private void togglePhoneCallUnblock() {
        boolean newState = !phoneCallUnblockCheck.isChecked();
        if (newState) {
            if (!hasPhoneStatePermission()) {
                new ConfirmDialog(this, 0, R.string.text_call_unblock_permission, R.string.text_permit, R.string.text_cancel, 0) {
                    @Override
                    public void onConfirm() {
                        // Request code 111 must match the one checked in onPermissionsGranted. The
                        // box is checked here only when requestPermissionsIfNeeded returns true.
                        if (requestPermissionsIfNeeded(new String[] { Manifest.permission.READ_PHONE_STATE }, 111)) {
                            phoneCallUnblockCheck.setChecked(true);
                        }
                    }
                }.show();
                return;
            }
            phoneCallUnblockCheck.setChecked(true);
        } else {
            phoneCallUnblockCheck.setChecked(false);
        }
    }

    /**
     * Reverse lookup from the saved method id to its position in R.array.blocking_method_ids. An
     * id that is not in the array gives 0, so the dialog preselects the first row and the label
     * shows the first name.
     */
    private int getBlockingMethodIndex() {
        int[] ids = getResources().getIntArray(R.array.blocking_method_ids);
        int savedId = AppPreferences.getInstance(this).getBlockingMethod();
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == savedId) return i;
            }
        }
        return 0;
    }

    /**
     * Maps the saved type to a row: the camcorder source gives 0, the microphone source gives 1,
     * and any other stored value also gives 0.
     */
    private int getBlockingTypeIndex() {
        int[] ids = { MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.MIC };
        int savedId = AppPreferences.getInstance(this).getBlockingType();
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == savedId) return i;
        }
        return 0;
    }

    /**
     * Finds the saved language code in R.array.language_id. A missing or null saved code matches
     * no entry and gives 0.
     */
    private int getLanguageIndex() {
        String[] codes = getResources().getStringArray(R.array.language_id);
        String savedCode = AppPreferences.getInstance(this).getSelectedLanguage();
        if (codes != null) {
            for (int i = 0; i < codes.length; i++) {
                if (codes[i].equals(savedCode)) return i;
            }
        }
        return 0;
    }

    /**
     * Loads every control from the store. Each box's listener is detached while its state is set,
     * so loading does not save values back, show notifications or open the promo dialog. Boxes are
     * set before the section updates because those updates read the boxes' checked state.
     * refreshUsageAccess runs before updateModeRadio because the radio depends on the cached flag.
     */
    private void refreshAllSettings() {
        // Devices below Jelly Bean get the not-supported note. The quick-launcher check at the end
        // can replace that text.
        if (!DeviceUtils.isAtLeastJellyBean()) {
            noteText.setText(R.string.text_notif_not_supported);
        }
        notificationCheck.setOnCheckedChangeListener(null);
        notificationCheck.setChecked(settingsStore.isNotificationIsOn());
        notificationCheck.setOnCheckedChangeListener(this);
        blockUnblockCheck.setOnCheckedChangeListener(null);
        blockUnblockCheck.setChecked(settingsStore.isSingleTapBlockOn());
        blockUnblockCheck.setOnCheckedChangeListener(this);
        autoBlockCheck.setOnCheckedChangeListener(null);
        autoBlockCheck.setChecked(settingsStore.isAutomaticCameraBlock());
        autoBlockCheck.setOnCheckedChangeListener(this);
        firstNotificationCheck.setOnCheckedChangeListener(null);
        firstNotificationCheck.setChecked(settingsStore.isFirstLauncherStatus());
        firstNotificationCheck.setOnCheckedChangeListener(this);
        secondNotificationCheck.setOnCheckedChangeListener(null);
        secondNotificationCheck.setChecked(settingsStore.isSecondLauncherStatus());
        secondNotificationCheck.setOnCheckedChangeListener(this);
        thirdNotificationCheck.setOnCheckedChangeListener(null);
        thirdNotificationCheck.setChecked(settingsStore.isThirdLauncherStatus());
        thirdNotificationCheck.setOnCheckedChangeListener(this);
        fourthNotificationCheck.setOnCheckedChangeListener(null);
        fourthNotificationCheck.setChecked(settingsStore.isFourthLauncherStatus());
        fourthNotificationCheck.setOnCheckedChangeListener(this);
        newAppInstallCheck.setOnCheckedChangeListener(null);
        newAppInstallCheck.setChecked(settingsStore.isNewAppInstalledNotification());
        newAppInstallCheck.setOnCheckedChangeListener(this);
        phoneCallUnblockCheck.setOnCheckedChangeListener(null);
        phoneCallUnblockCheck.setChecked(settingsStore.isUnblockMicOnCalls());
        phoneCallUnblockCheck.setOnCheckedChangeListener(this);
        updateLauncherSlots();
        updateNotificationSection();
        updateAutoBlockSection();
        updateLanguageText();
        refreshUsageAccess();
        updateModeRadio();
        updateBlockingModeText();
        updateBlockingTypeText();
        updateBlockingMethodText();
        // This runs last, so on these devices the hidden row and its note override whatever was
        // set above.
        if (DeviceUtils.isQuickLauncherAlways()) {
            showNotificationLayout.setVisibility(View.GONE);
            noteText.setText(R.string.text_notification_quick_launcher_always);
        }
    }

    /**
     * Stores and returns the usage-stats check. onActivityResult uses the returned value to decide
     * whether to switch to auto mode.
     */
    private boolean refreshUsageAccess() {
        usageAccessGranted = DeviceUtils.hasUsageStatsPermission(this);
        return usageAccessGranted;
    }

    /**
     * Selects auto only when the time-block preference is false and usage access is granted;
     * otherwise it selects time. The group's listener is detached so this sync does not save the
     * preference or open the permission dialog. The decline path of that dialog calls this to move
     * the radio back.
     */
    private void updateModeRadio() {
        modeRadioGroup.setOnCheckedChangeListener(null);
        if (!AppPreferences.getInstance(this).isTimeBlockedForLaunchers() && usageAccessGranted) {
            timeRadio.setChecked(false);
            autoRadio.setChecked(true);
        } else {
            timeRadio.setChecked(true);
            autoRadio.setChecked(false);
        }
        modeRadioGroup.setOnCheckedChangeListener(this);
    }

    /**
     * A true blocking mode shows row 0 and false shows row 1.
     */
    private void updateBlockingModeText() {
        blockingMode.setText(getBlockingModeName(AppPreferences.getInstance(this).isBlockingMode() ? 0 : 1));
    }

    private void updateBlockingTypeText() {
        blockingType.setText(getBlockingTypeName(getBlockingTypeIndex()));
    }

    private void updateBlockingMethodText() {
        blockingMethod.setText(getBlockingMethodName(getBlockingMethodIndex()));
    }

    private void updateLanguageText() {
        chooseLanguage.setText(getLanguageName(getLanguageIndex()));
    }

    /**
     * Enables the single-tap block row only while the notification box is checked. It reads the
     * box itself rather than the store, so callers must set the box first.
     */
    private void updateNotificationSection() {
        if (notificationCheck.isChecked()) {
            notifBlockTitle.setEnabled(true);
            blockUnblockCheck.setEnabled(true);
            notifBlockTitle.setTextColor(Color.WHITE);
            notifBlockDesc.setTextColor(getResources().getColor(R.color.light_gray));
            blockUnblockLayout.setEnabled(true);
        } else {
            notifBlockTitle.setEnabled(false);
            blockUnblockCheck.setEnabled(false);
            blockUnblockLayout.setEnabled(false);
            notifBlockTitle.setTextColor(Color.GRAY);
            notifBlockDesc.setTextColor(Color.GRAY);
        }
    }

    /**
     * The auto-block row is enabled only when both the notification box and the block/unblock box
     * are checked. Disabling the row does not uncheck its box.
     */
    private void updateAutoBlockSection() {
        if (notificationCheck.isChecked() && blockUnblockCheck.isChecked()) {
            notifAutoBlockTitle.setEnabled(true);
            autoBlockCheck.setEnabled(true);
            notifAutoBlockTitle.setTextColor(Color.WHITE);
            notifAutoBlockDesc.setTextColor(getResources().getColor(R.color.light_gray));
            autoBlockLayout.setEnabled(true);
        } else {
            notifAutoBlockTitle.setEnabled(false);
            autoBlockCheck.setEnabled(false);
            autoBlockLayout.setEnabled(false);
            notifAutoBlockDesc.setTextColor(Color.GRAY);
            notifAutoBlockTitle.setTextColor(Color.GRAY);
        }
    }

    /**
     * Redraws all four slots from the store. A slot with a name shows it in white with the icon of
     * its package. If no icon is returned, the previous image stays. An empty name gives a blank
     * label and the add icon, and the label color is left unchanged.
     */
    private void updateLauncherSlots() {
        if (!TextUtils.isEmpty(settingsStore.getFirstAppName())) {
            firstAppLauncher.setText(settingsStore.getFirstAppName());
            firstAppLauncher.setTextColor(Color.WHITE);
            Drawable icon = getAppIcon(settingsStore.getFirstAppPackage());
            if (icon != null) {
                firstAppIcon.setImageDrawable(icon);
            }
        } else {
            firstAppLauncher.setText("");
            firstAppIcon.setImageResource(R.drawable.add);
        }
        if (!TextUtils.isEmpty(settingsStore.getSecondAppName())) {
            secondAppLauncher.setText(settingsStore.getSecondAppName());
            secondAppLauncher.setTextColor(Color.WHITE);
            Drawable icon = getAppIcon(settingsStore.getSecondAppPackage());
            if (icon != null) {
                secondAppIcon.setImageDrawable(icon);
            }
        } else {
            secondAppLauncher.setText("");
            secondAppIcon.setImageResource(R.drawable.add);
        }
        if (!TextUtils.isEmpty(settingsStore.getThirdAppName())) {
            thirdAppLauncher.setText(settingsStore.getThirdAppName());
            thirdAppLauncher.setTextColor(Color.WHITE);
            Drawable icon = getAppIcon(settingsStore.getThirdAppPackage());
            if (icon != null) {
                thirdAppIcon.setImageDrawable(icon);
            }
        } else {
            thirdAppLauncher.setText("");
            thirdAppIcon.setImageResource(R.drawable.add);
        }
        if (!TextUtils.isEmpty(settingsStore.getFourthAppName())) {
            fourthAppLauncher.setTextColor(Color.WHITE);
            fourthAppLauncher.setText(settingsStore.getFourthAppName());
            Drawable icon = getAppIcon(settingsStore.getFourthAppPackage());
            if (icon != null) {
                fourthAppIcon.setImageDrawable(icon);
            }
        } else {
            fourthAppLauncher.setText("");
            fourthAppIcon.setImageResource(R.drawable.add);
        }
    }

    /**
     * Creates the app-picker popup. If the app list is already loaded, the adapter is attached at
     * once. Otherwise a scan for launchable apps that hold the microphone permission fills
     * menuItems and attaches the adapter in its callback. Until then popupReady stays false and
     * slot taps do nothing.
     */
    private void setupAppPopup() {
        popupReady = false;
        appLauncherPopup = new ListPopupWindow(this);
        appLauncherPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_rect));
        if (menuItems != null && menuItems.size() > 0) {
            ArrayList<AppInfo> popupApps = buildLauncherAppList();
            appAdapter = new NotificationAppAdapter(this, popupApps);
            appLauncherPopup.setAdapter(appAdapter);
            popupReady = true;
        } else {
            // App list not loaded yet: fetch apps holding the microphone permission first
            MicPermissionScanner scanner = new MicPermissionScanner(this);
            scanner.loadLaunchableAppsWithPermission(Manifest.permission.RECORD_AUDIO, new AppListCallback() {
                @Override
                public void onAppsLoaded(ArrayList<AppInfo> appInfoArrayList) {
                    // The scan result is kept in menuItems, so a later setupAppPopup or
                    // buildLauncherAppList reuses it instead of scanning again.
                    menuItems = appInfoArrayList;
                    ArrayList<AppInfo> apps = buildLauncherAppList();
                    appAdapter = new NotificationAppAdapter(MicNotificationActivity.this, apps);
                    appLauncherPopup.setAdapter(appAdapter);
                    popupReady = true;
                }
            });
        }
        appLauncherPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // buildLauncherAppList checks apps that already fill a slot, and this app itself.
                // Tapping one of them does nothing, so one app cannot fill two slots.
                if (appAdapter.getApp(position).isChecked()) {
                    return;
                }
                // The anchor set by showAppPopup is always a slot label, because onClick maps icon
                // taps to the matching label. The label's id chooses which slot's name and package
                // are saved.
                switch (appLauncherPopup.getAnchorView().getId()) {
                    case R.id.tvFirstAppLauncher:
                        settingsStore.setFirstAppName(appAdapter.getApp(position).getName());
                        settingsStore.setFirstAppPackage(appAdapter.getApp(position).getPackageName());
                        firstAppLauncher.setText(settingsStore.getFirstAppName());
                        break;
                    case R.id.tvFourthAppLauncher:
                        settingsStore.setFourthAppName(appAdapter.getApp(position).getName());
                        settingsStore.setFourthAppPackage(appAdapter.getApp(position).getPackageName());
                        thirdAppLauncher.setText(settingsStore.getFourthAppName());
                        break;
                    case R.id.tvSecondAppLauncher:
                        settingsStore.setSecondAppName(appAdapter.getApp(position).getName());
                        settingsStore.setSecondAppPackage(appAdapter.getApp(position).getPackageName());
                        secondAppLauncher.setText(settingsStore.getSecondAppName());
                        break;
                    case R.id.tvThirdAppLauncher:
                        settingsStore.setThirdAppName(appAdapter.getApp(position).getName());
                        settingsStore.setThirdAppPackage(appAdapter.getApp(position).getPackageName());
                        thirdAppLauncher.setText(settingsStore.getThirdAppName());
                        break;
                    default:
                        break;
                }
                // Redraws all four slots from the store, replacing the label text set in the
                // switch above.
                updateLauncherSlots();
                appAdapter.updateCheckedState();
                appLauncherPopup.dismiss();
                showDefaultNotification(false);
            }
        });
    }

    /**
     * Shown after a successful purchase. The empty button handler relies on AlertDialog closing
     * itself when a button is pressed.
     */
    private void showThanksDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.text_pro_user_msg);
        builder.setTitle(getString(R.string.text_congo));
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setPositiveButton(getString(R.string.text_done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Shown when a query finds an owned pro purchase, but only if the user was not already pro
     * when the activity started.
     */
    private void showRestoreDialog() {
        if (!proActive) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.text_purchase_restore);
            builder.setTitle(getString(R.string.text_congo));
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setPositiveButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
    }

    /**
     * Shown when a slot is tapped on a device below Jelly Bean.
     */
    private void showNotSupportedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.text_notif_not_supported);
        builder.setTitle(getString(R.string.text_not_supported));
        builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Opens at most one promo at a time. Buy starts the purchase flow, whose result arrives in
     * onPurchaseFinished. Cancel runs resetSettings, which unchecks a block/unblock box the user
     * ticked without being pro. The dialog cannot be dismissed another way, so one of these two
     * paths always runs.
     */
    private void showProPromoDialog() {
        if (proDialog == null || !proDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.text_pro_version_features);
            builder.setTitle(getString(R.string.text_cam_blocker_pro));
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setPositiveButton(getString(R.string.text_buynow), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (billingManager != null) {
                        billingManager.launchPurchaseFlow("fcmicrophoneblockerpro");
                    }
                    // proDialog is assigned by builder.show() below, before any button can be
                    // pressed.
                    proDialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resetSettings(false);
                    proDialog.dismiss();
                }
            });
            builder.setCancelable(false);
            proDialog = builder.show();
        }
    }

    /**
     * Used when a purchase flow ends without the pro flag. Unlike the query path, it also
     * refreshes the notification.
     */
    private void resetNotificationState() {
        resetSettings(true);
    }

    /**
     * Marks the user as pro, turns single-tap block on in the store and ticks its box silently,
     * then enables the auto-block row that depends on it.
     */
    private void enableBlockUnblock() {
        settingsStore.setInAppDone(true);
        settingsStore.setSingleTapBlockOn(true);
        blockUnblockCheck.setOnCheckedChangeListener(null);
        blockUnblockCheck.setChecked(true);
        blockUnblockCheck.setOnCheckedChangeListener(this);
        updateAutoBlockSection();
    }

    /**
     * Runs only after the purchase query shows the user is not pro, so the promo is offered only
     * to users who can buy.
     */
    private void showProPromoIfFromCart() {
        if (getIntent().getBooleanExtra("is_clicked_on_cart", false)) {
            showProPromoDialog();
        }
    }

    /**
     * Marks each loaded app as checked when its package matches any of the four slot packages or
     * this app's own package, and clears the mark otherwise. The same AppInfo objects are changed
     * in place and added to a new list. Entries with an empty package keep their old mark. A null
     * menuItems gives an empty list.
     */
    private ArrayList<AppInfo> buildLauncherAppList() {
        AppPreferences prefs = AppPreferences.getInstance(this);
        String selfPackage = getPackageName();
        String firstPkg = prefs.getFirstAppPackage();
        String secondPkg = prefs.getSecondAppPackage();
        String thirdPkg = prefs.getThirdAppPackage();
        String fourthPkg = prefs.getFourthAppPackage();
        // An empty package name is replaced by an empty string, so the equals check below compares
        // against a non-null value.
        if (TextUtils.isEmpty(selfPackage)) {
            selfPackage = "";
        }
        ArrayList<AppInfo> apps = new ArrayList<>();
        if (menuItems == null) {
            return apps;
        }
        for (int i = 0; i < menuItems.size(); i++) {
            AppInfo appInfo = menuItems.get(i);
            if (!TextUtils.isEmpty(appInfo.getPackageName())) {
                if (appInfo.getPackageName().equals(firstPkg) || appInfo.getPackageName().equals(secondPkg)
                        || appInfo.getPackageName().equals(thirdPkg) || appInfo.getPackageName().equals(fourthPkg)
                        || appInfo.getPackageName().equals(selfPackage)) {
                    appInfo.setChecked(true);
                } else {
                    appInfo.setChecked(false);
                }
            }
            apps.add(menuItems.get(i));
        }
        return apps;
    }

    // Opens the usage access settings; the result is handled in onActivityResult
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestPermission() {
        // onActivityResult ignores the request code 1 and rechecks usage access whenever any
        // result arrives.
        startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 1);
    }

    /**
     * Code 111 comes from the permission request in togglePhoneCallUnblock. Checking the box here
     * goes through onCheckedChanged, which saves the setting.
     */
    @Override
    public void onPermissionsGranted(int requestId, ArrayList<String> grantedPermissions) {
        super.onPermissionsGranted(requestId, grantedPermissions);
        if (requestId == 111) {
            phoneCallUnblockCheck.setChecked(true);
        }
    }

    /**
     * Does not look at requestCode or resultCode. If usage access is now granted, it switches to
     * auto mode by clearing the time-block preference, then syncs the radio in both cases.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (refreshUsageAccess()) {
            AppPreferences.getInstance(this).setTimeBlockedForLaunchers(false);
        }
        updateModeRadio();
    }

    /**
     * Saves each box to the store by its id. Launcher and notification boxes also refresh the
     * notification. Auto block is saved only for pro users. Block/unblock for a user who is not
     * pro opens the promo and leaves the box ticked but not saved, until Cancel resets it.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cbFirstNotification:
                firstNotificationCheck.setOnCheckedChangeListener(null);
                settingsStore.setFirstLauncherStatus(isChecked);
                firstNotificationCheck.setOnCheckedChangeListener(this);
                showDefaultNotification(false);
                return;
            case R.id.cbForthNotification:
                fourthNotificationCheck.setOnCheckedChangeListener(null);
                settingsStore.setFourthLauncherStatus(isChecked);
                fourthNotificationCheck.setOnCheckedChangeListener(this);
                showDefaultNotification(false);
                return;
            // A user who is not pro sees the box change but nothing is saved. The row is normally
            // disabled in that state, because block/unblock cannot be on without pro.
            case R.id.cbNotifAutoBlock:
                if (settingsStore.isInAppDone()) {
                    autoBlockCheck.setOnCheckedChangeListener(null);
                    settingsStore.setAutomaticCameraBlock(isChecked);
                    autoBlockCheck.setOnCheckedChangeListener(this);
                    showDefaultNotification(false);
                    return;
                }
                return;
            case R.id.cbNotifBlockUnblock:
                if (settingsStore.isInAppDone()) {
                    blockUnblockCheck.setOnCheckedChangeListener(null);
                    settingsStore.setSingleTapBlockOn(isChecked);
                    blockUnblockCheck.setOnCheckedChangeListener(this);
                    showDefaultNotification(false);
                    return;
                }
                showProPromoDialog();
                return;
            // Turning the main notification on or off goes to showBlockingNotification rather than
            // showDefaultNotification like the other boxes.
            case R.id.cbNotification:
                notificationCheck.setOnCheckedChangeListener(null);
                settingsStore.setNotificationIsOn(isChecked);
                notificationCheck.setOnCheckedChangeListener(this);
                showBlockingNotification();
                return;
            case R.id.cbNotificationNewAppInstall:
                newAppInstallCheck.setOnCheckedChangeListener(null);
                settingsStore.setNewAppInstalledNotification(isChecked);
                newAppInstallCheck.setOnCheckedChangeListener(this);
                return;
            case R.id.cbPhoneCallUnblock:
                phoneCallUnblockCheck.setOnCheckedChangeListener(null);
                settingsStore.setUnblockMicOnCalls(isChecked);
                phoneCallUnblockCheck.setOnCheckedChangeListener(this);
                return;
            case R.id.cbSecondNotification:
                secondNotificationCheck.setOnCheckedChangeListener(null);
                settingsStore.setSecondLauncherStatus(isChecked);
                secondNotificationCheck.setOnCheckedChangeListener(this);
                showDefaultNotification(false);
                return;
            case R.id.cbThirdNotification:
                thirdNotificationCheck.setOnCheckedChangeListener(null);
                settingsStore.setThirdLauncherStatus(isChecked);
                thirdNotificationCheck.setOnCheckedChangeListener(this);
                showDefaultNotification(false);
                return;
            default:
                return;
        }
    }

    /**
     * Choosing time always saves the time-block preference. Choosing auto saves only when usage
     * access is already granted. Otherwise a dialog either opens the settings, with the result
     * handled in onActivityResult, or on decline moves the radio back through updateModeRadio.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rbAuto:
                if (usageAccessGranted) {
                    AppPreferences.getInstance(this).setTimeBlockedForLaunchers(false);
                    return;
                }
                new DismissableDialog(this, 0, R.string.text_usage_access_permission, R.string.text_permit, R.string.text_not_permit) {
                    @Override
                    public void onConfirm() {
                        requestPermission();
                    }

                    @Override
                    public void onDecline() {
                        updateModeRadio();
                    }
                }.show();
                return;
            case R.id.rbTime:
                AppPreferences.getInstance(this).setTimeBlockedForLaunchers(true);
                return;
            default:
                return;
        }
    }

    /**
     * Slot taps, on either the label or the icon, pick that label as the popup anchor and break
     * out of the switch to reach showAppPopup. The first slot is free, and the other three need
     * pro. Row taps toggle their boxes through the checked listener. Choice labels open a
     * ButtonDialog that preselects the saved row.
     */
    @Override
    public void onClick(View v) {
        TextView source;
        switch (v.getId()) {
            case R.id.ivFirstAppIcon:
            case R.id.tvFirstAppLauncher:
                if (!DeviceUtils.isAtLeastJellyBean()) {
                    showNotSupportedDialog();
                    return;
                } else {
                    source = firstAppLauncher;
                    break;
                }
            case R.id.ivFourthAppIcon:
            case R.id.tvFourthAppLauncher:
                if (!DeviceUtils.isAtLeastJellyBean()) {
                    showNotSupportedDialog();
                    return;
                } else if (settingsStore.isInAppDone()) {
                    source = fourthAppLauncher;
                    break;
                } else {
                    showProPromoDialog();
                    return;
                }
            case R.id.ivSecondAppIcon:
            case R.id.tvSecondAppLauncher:
                if (!DeviceUtils.isAtLeastJellyBean()) {
                    showNotSupportedDialog();
                    return;
                } else if (settingsStore.isInAppDone()) {
                    source = secondAppLauncher;
                    break;
                } else {
                    showProPromoDialog();
                    return;
                }
            case R.id.ivThirdAppIcon:
            case R.id.tvThirdAppLauncher:
                if (!DeviceUtils.isAtLeastJellyBean()) {
                    showNotSupportedDialog();
                    return;
                } else if (settingsStore.isInAppDone()) {
                    source = thirdAppLauncher;
                    break;
                } else {
                    showProPromoDialog();
                    return;
                }
            // The toggle goes through onCheckedChanged, which saves it.
            case R.id.layoutNewAppInstallNotification:
                newAppInstallCheck.setChecked(!newAppInstallCheck.isChecked());
                return;
            // A disabled row does not receive taps, so this runs only while updateAutoBlockSection
            // has the row enabled.
            case R.id.layoutNotifiCamAutoBlock:
                autoBlockCheck.setChecked(!autoBlockCheck.isChecked());
                return;
            // The toggle is saved through the listener. The auto-block row is then redrawn because
            // it depends on this box.
            case R.id.layoutNotifiCamBlockUnblock:
                if (settingsStore.isInAppDone()) {
                    blockUnblockCheck.setChecked(!blockUnblockCheck.isChecked());
                    updateAutoBlockSection();
                    return;
                }
                showProPromoDialog();
                return;
            // Turning the setting on shows a warning first, and confirming continues to
            // togglePhoneCallUnblock. Turning it off goes straight there.
            case R.id.layoutPhoneCallsUnblock:
                if (!phoneCallUnblockCheck.isChecked()) {
                    new ConfirmDialog(this, R.string.text_please_note, R.string.text_unblock_for_phone_call_please_note, R.string.text_ok, R.string.text_cancel, android.R.drawable.stat_sys_warning) {
                        @Override
                        public void onConfirm() {
                            togglePhoneCallUnblock();
                        }
                    }.show();
                    return;
                } else {
                    togglePhoneCallUnblock();
                    return;
                }
            // The listener saves the toggle and updates the notification. Both dependent sections
            // are then redrawn, the notification section first, because auto block depends on both
            // boxes.
            case R.id.layoutShowNotification:
                notificationCheck.setChecked(!notificationCheck.isChecked());
                updateNotificationSection();
                updateAutoBlockSection();
                return;
            // The chosen row is converted to its method id and saved, and the label is refreshed.
            // The service is then restarted if it is running, so the new method takes effect.
            case R.id.tvBlockingMethod:
                new ButtonDialog(this, R.string.text_protection_method, R.array.blocking_method, R.array.blocking_method_ids, getBlockingMethodIndex()) {
                    @Override
                    public void onButtonClick(DialogInterface dialog, int which) {
                        AppPreferences.getInstance(MicNotificationActivity.this).setBlockingMethod(getBlockingMethodId(which));
                        updateBlockingMethodText();
                        dialog.dismiss();
                        new NotificationHelper(MicNotificationActivity.this).restartSecureServiceIfActive();
                    }
                }.show();
                return;
            case R.id.tvBlockingMode:
                // No id array is passed. Row 0 stores a true blocking mode and row 1 stores false,
                // and the preselected row follows the same mapping.
                new ButtonDialog(this, R.string.text_protection_mode, R.array.blocking_mode, 0,
                        !AppPreferences.getInstance(this).isBlockingMode() ? 1 : 0) {
                    @Override
                    public void onButtonClick(DialogInterface dialog, int which) {
                        AppPreferences.getInstance(MicNotificationActivity.this).setBlockingMode(which == 0);
                        updateBlockingModeText();
                        dialog.dismiss();
                    }
                }.show();
                return;
            case R.id.tvBlockingType:
                // Rows map to audio sources through getBlockingTypeId. As with the method setting,
                // a running service is restarted to use the new source.
                new ButtonDialog(this, R.string.text_protection_type, R.array.blocking_type, 0, getBlockingTypeIndex()) {
                    @Override
                    public void onButtonClick(DialogInterface dialog, int which) {
                        AppPreferences.getInstance(MicNotificationActivity.this).setBlockingType(getBlockingTypeId(which));
                        updateBlockingTypeText();
                        dialog.dismiss();
                        new NotificationHelper(MicNotificationActivity.this).restartSecureServiceIfActive();
                    }
                }.show();
                return;
            case R.id.tvChooseLanguage:
                // Saves the chosen language code, then starts the launch activity in a fresh task
                // and ends the process, so the app starts again with the new language.
                new ButtonDialog(this, R.string.text_title_language_dialog, R.array.languages, R.array.language_id, getLanguageIndex()) {
                    @Override
                    public void onButtonClick(DialogInterface dialog, int which) {
                        AppPreferences.getInstance(MicNotificationActivity.this).setSelectedLanguage(getLanguageId(which));
                        updateLanguageText();
                        dialog.dismiss();
                        // Restart the app so the new language takes effect
                        Intent restart = Intent.makeRestartActivityTask(MicNotificationActivity.this.getPackageManager()
                                .getLaunchIntentForPackage(MicNotificationActivity.this.getPackageName()).getComponent());
                        MicNotificationActivity.this.startActivity(restart);
                        // The process ends here, so nothing after this call in the handler runs.
                        System.exit(0);
                    }
                }.show();
                return;
            default:
                return;
        }
        // Reached only by the four slot cases through break, so source is always assigned here.
        showAppPopup(source);
    }

    /**
     * Views must be found before refreshAllSettings and setupAppPopup use them. proActive is
     * captured before billing starts, so the callbacks can compare against the state at launch.
     * The progress dialog is opened only for users who are not pro, and the purchase query closes
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_microphone_notification);
        setupActionBar(getString(R.string.title_actbar), getString(R.string.text_prefrences));
        noteText = findViewById(R.id.tvNote);
        modeRadioGroup = findViewById(R.id.radioGroup);
        autoRadio = findViewById(R.id.rbAuto);
        timeRadio = findViewById(R.id.rbTime);
        blockingMode = findViewById(R.id.tvBlockingMode);
        blockingMethod = findViewById(R.id.tvBlockingMethod);
        blockingType = findViewById(R.id.tvBlockingType);
        blockingMode.setOnClickListener(this);
        blockingMethod.setOnClickListener(this);
        blockingType.setOnClickListener(this);
        showNotificationLayout = findViewById(R.id.layoutShowNotification);
        blockUnblockLayout = findViewById(R.id.layoutNotifiCamBlockUnblock);
        autoBlockLayout = findViewById(R.id.layoutNotifiCamAutoBlock);
        notifAutoBlockTitle = findViewById(R.id.tvNotifAutoBlockTitle);
        autoBlockCheck = findViewById(R.id.cbNotifAutoBlock);
        newAppInstallCheck = findViewById(R.id.cbNotificationNewAppInstall);
        phoneCallUnblockCheck = findViewById(R.id.cbPhoneCallUnblock);
        newAppInstallLayout = findViewById(R.id.layoutNewAppInstallNotification);
        phoneCallsUnblockLayout = findViewById(R.id.layoutPhoneCallsUnblock);
        phoneCallUnblockDesc = findViewById(R.id.tvPhoneCallUnblockDesc);
        showNotificationLayout.setOnClickListener(this);
        newAppInstallLayout.setOnClickListener(this);
        autoBlockLayout.setOnClickListener(this);
        blockUnblockLayout.setOnClickListener(this);
        phoneCallsUnblockLayout.setOnClickListener(this);
        notificationCheck = findViewById(R.id.cbNotification);
        blockUnblockCheck = findViewById(R.id.cbNotifBlockUnblock);
        firstNotificationCheck = findViewById(R.id.cbFirstNotification);
        secondNotificationCheck = findViewById(R.id.cbSecondNotification);
        thirdNotificationCheck = findViewById(R.id.cbThirdNotification);
        fourthNotificationCheck = findViewById(R.id.cbForthNotification);
        notifTextDesc = findViewById(R.id.tvNotifTextDesc);
        notifBlockTitle = findViewById(R.id.tvNotifBlockTitle);
        notifBlockDesc = findViewById(R.id.tvNotifBlockDesc);
        notifAutoBlockDesc = findViewById(R.id.tvNotifAutoBlockDesc);
        firstAppLauncher = findViewById(R.id.tvFirstAppLauncher);
        secondAppLauncher = findViewById(R.id.tvSecondAppLauncher);
        thirdAppLauncher = findViewById(R.id.tvThirdAppLauncher);
        fourthAppLauncher = findViewById(R.id.tvFourthAppLauncher);
        firstAppIcon = findViewById(R.id.ivFirstAppIcon);
        secondAppIcon = findViewById(R.id.ivSecondAppIcon);
        thirdAppIcon = findViewById(R.id.ivThirdAppIcon);
        fourthAppIcon = findViewById(R.id.ivFourthAppIcon);
        chooseLanguage = findViewById(R.id.tvChooseLanguage);
        firstAppLauncher.setOnClickListener(this);
        secondAppLauncher.setOnClickListener(this);
        thirdAppLauncher.setOnClickListener(this);
        fourthAppLauncher.setOnClickListener(this);
        chooseLanguage.setOnClickListener(this);
        firstAppIcon.setOnClickListener(this);
        secondAppIcon.setOnClickListener(this);
        thirdAppIcon.setOnClickListener(this);
        fourthAppIcon.setOnClickListener(this);
        // Every label starts gray. updateLauncherSlots later turns filled slots white and leaves
        // empty ones gray.
        int disabledColor = ResourcesCompat.getColor(getResources(), R.color.gray, null);
        firstAppLauncher.setTextColor(disabledColor);
        secondAppLauncher.setTextColor(disabledColor);
        thirdAppLauncher.setTextColor(disabledColor);
        fourthAppLauncher.setTextColor(disabledColor);
        refreshAllSettings();
        setupAppPopup();
        // The screen size is read after the popup is built. showAppPopup uses the fallback size
        // only if it runs before this point.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        height = metrics.heightPixels;
        width = metrics.widthPixels;
        proActive = AppPreferences.getInstance(this).isInAppDone();
        if (!proActive) {
            openCartIfRequested();
        }
        onMicEventLogged("Preference Screen");
        setupBilling();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingManager != null) {
            billingManager.dispose();
        }
        billingManager = null;
    }
}
