/*
 * Hosts the app's main screen: a toggle that blocks or unblocks the microphone, a navigation
 * drawer, and dialogs chosen by launch-intent extras. onCreate sends the user to the policy screen
 * until it has been shown; otherwise it builds the views, and onStart refreshes the toggle, counts
 * apps holding RECORD_AUDIO, schedules alarms and registers receivers. Toggle changes reach
 * onCheckedChanged, which calls checkMicBlocked or checkMicUnblocked on the base activity. Code
 * that sets the toggle goes through updateCameraToggle, which detaches the listener first so the
 * block logic does not run twice. A drawer tap only records a pending item; the matching screen
 * opens once the drawer has finished closing.
 */
package com.dalralin.microphoneblockerantispyware;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalralin.microphoneblockerantispyware.adapter.DrawerAdapter;
import com.dalralin.microphoneblockerantispyware.dialog.ConfirmDialog;
import com.dalralin.microphoneblockerantispyware.f.AppInfo;
import com.dalralin.microphoneblockerantispyware.scan.MicPermissionScanner;
import com.dalralin.microphoneblockerantispyware.scan.NotificationHelper;
import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;
import com.dalralin.microphoneblockerantispyware.utils.DeviceUtils;
import com.dalralin.microphoneblockerantispyware.utils.ReceiverRegistrar;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own toggle listener, so every user change to the block button arrives in
 * onCheckedChanged.
 */
@SuppressLint("NewApi")
public class MainMicBlockerActivity extends AppCompatBaseActivity implements CompoundButton.OnCheckedChangeListener {

    private ToggleButton cameraToggle;
    private TextView cameraStatus;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    private DrawerAdapter appListAdapter;
    private RecyclerView drawerList;
    RecyclerView.LayoutManager layoutManager;
    private AlertDialog singleTapDialog;
    private final int firstRequestCode = 111;
    private final int secondRequestCode = 123;
    private AlertDialog widgetDialog;
    /**
     * Holds the drawer row to act on, or -1 for none. A tap stores the adapter position minus one,
     * so tapping position 3 stores 2 and opens the auto-block screen when the drawer closes.
     */
    private int pendingDrawerItem = -1;


    /**
     * Re-reads the real blocked state when the notification-updated local broadcast arrives. It is
     * registered in onStart and unregistered in onStop, so it updates the toggle only while the
     * screen is started.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateCameraToggle(checkMicBlockedState());

        }
    };

    /**
     * Called from onCreate after setContentView, because every findViewById here needs the
     * inflated layout.
     */
    private void initViews() {

        ensureSettingsEnabled();
        cameraToggle = findViewById(R.id.btnCameraBlock);
        cameraToggle.setOnCheckedChangeListener(MainMicBlockerActivity.this);
        cameraStatus = findViewById(R.id.tvCameraStatus);
        appListAdapter = new DrawerAdapter(MainMicBlockerActivity.this);
        drawerList = findViewById(R.id.listViewDrawer);
        drawerList.setAdapter(appListAdapter);
        layoutManager = new LinearLayoutManager(this);
        drawerList.setLayoutManager(layoutManager);
        // The callback receives the adapter position of the touched row, computed by
        // RecyclerItemClickListener below.
        drawerList.addOnItemTouchListener(new RecyclerItemClickListener(this, drawerList, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Row 0 starts no action, which is why the stored index is position minus one.
                if (position == 0) return;
                pendingDrawerItem = position - 1;
                // Closing the drawer defers navigation to onDrawerClosed, so the next screen
                // starts after the drawer is shut.
                drawerLayout.closeDrawer(Gravity.START);
            }
        }));
        // The click callback above reads this field only when a tap happens, and that is after
        // this assignment.
        drawerLayout = findViewById(R.id.DrawerLayout);

        drawerToggle = new ActionBarDrawerToggle(MainMicBlockerActivity.this, drawerLayout, toolbar, 0, 0) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Indices 0 to 8 map to drawer actions. Any other value, including -1 when the
                // drawer was closed by swipe or back, does nothing.
                switch (pendingDrawerItem) {
                    case 0:
                        startActivity(new Intent(MainMicBlockerActivity.this, MicApplicationListActivity.class));
                        break;
                    case 1:
                        startActivity(new Intent(MainMicBlockerActivity.this, MicNotificationActivity.class));
                        break;
                    case 2:
                        startActivity(new Intent(MainMicBlockerActivity.this, MicAutoBlockActivity.class));
                        break;
                    case 3:
                        startActivity(new Intent(MainMicBlockerActivity.this, MicrophoneAccessMangerActivity.class));
                        break;
                    case 4:
                        startActivity(new Intent(MainMicBlockerActivity.this, MicSmartSenseActivity.class));
                        break;
                    case 5:
                        shareApp();
                        break;
                    case 6:
                        sendFeedback();
                        break;
                    case 7:
                        openPlayStore();
                        break;
                    case 8:
                        startActivity(new Intent(MainMicBlockerActivity.this, AboutUsListActivity.class));
                        break;
                }
                // Reset so a later close with no tap does not repeat the last action.
                pendingDrawerItem = -1;
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        // Brings the toolbar's drawer icon in line with the drawer's current open or closed state.
        drawerToggle.syncState();
    }

    /**
     * On Oreo and above, turns the settings preference on if it is off. On older versions, or when
     * it is already on, nothing changes.
     */
    private void ensureSettingsEnabled() {

        if (DeviceUtils.isAtLeastOreo() && !AppPreferences.getInstance(this).isSettingsEnabled()) {
            AppPreferences.getInstance(this).setSettingsEnabled(true);
        }
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to mail apps, with a fixed subject and a
     * template body for the user to fill in.
     */
    private void sendFeedback() {
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "feedback@mail.example", null));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Microphone Blocker");
        String mailBody ="Suggestion: write your suggestions here!\n\nIssue: write your issue here!\n\nImprovement: if you feel app need any improvement write here!";
        sendIntent.putExtra(Intent.EXTRA_TEXT, mailBody);
        startActivity(Intent.createChooser(sendIntent, "Send Feedback..."));
    }

    private void shareApp() {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        // The shared text is the description, a line break, then the link string with this app's
        // package name appended.
        share.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.text_share_desc) + "\n"
                + getString(R.string.text_share_link) + getPackageName());
        startActivity(Intent.createChooser(share, getString(R.string.text_share_app_using)));
    }

    private void refreshCameraState() {
        updateCameraToggle(checkMicBlockedState());
    }

    /**
     * Shows a simple dialog to intimate the user that the single tap feature is not running at the moment
     */
    private void showSingleTapOffDialog() {
        // The two launch dialogs are kept mutually exclusive: the widget dialog is dismissed
        // first, and if this dialog is already visible the method returns so no duplicate appears.
        if (widgetDialog != null && widgetDialog.isShowing()) {
            widgetDialog.dismiss();
            widgetDialog = null;
        }
        if (singleTapDialog != null && singleTapDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(MainMicBlockerActivity.this);
        builder.setMessage(R.string.text_single_tap_is_off);
        builder.setPositiveButton(getString(R.string.text_take_me), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes false, whereas the widget dialog and the buy menu item pass true.
                openMicNotification(false);
                singleTapDialog.dismiss();
            }
        });
        // The empty listener still shows a close button; AlertDialog dismisses itself after any
        // button press.
        builder.setNegativeButton(getString(R.string.text_close), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // The shown dialog is kept so later calls can check isShowing and dismiss it.
        singleTapDialog = builder.show();

    }
    /**
     * Mirror of showSingleTapOffDialog: dismisses the single-tap dialog, skips if this one is
     * already showing, and keeps the result in widgetDialog.
     */
    private void showWidgetOffDialog() {
        if (singleTapDialog != null && singleTapDialog.isShowing()) {
            singleTapDialog.dismiss();
            singleTapDialog = null;
        }
        if (widgetDialog != null && widgetDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(MainMicBlockerActivity.this);
        builder.setMessage(R.string.text_widget_is_off);
        builder.setTitle(R.string.text_cam_blocker_pro);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setPositiveButton(getString(R.string.text_see_more), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                openMicNotification(true);
                widgetDialog.dismiss();
            }
        });
        widgetDialog = builder.show();

    }


    /**
     * Picks a vendor auto-start settings screen by a case-insensitive match on the device
     * manufacturer. For other manufacturers the intent has neither component nor action. The
     * intent is started only if an activity resolves, and any exception is swallowed, so the call
     * never fails visibly.
     */
    private void openAutoStartSettings() {
        try {
            Intent intent = new Intent();
            String manufacturer = android.os.Build.MANUFACTURER;
            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            } else if ("Letv".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
            } else if ("Honor".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
            }

            // MATCH_DEFAULT_ONLY returns only activities that accept the default category; an
            // empty list means nothing is started.
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Detaching the listener around setChecked keeps onCheckedChanged from firing and re-running
     * the block flow for a change made by code. The status text is then rendered from an HTML
     * string resource.
     */
    private void updateCameraToggle(boolean isChecked) {
        cameraToggle.setOnCheckedChangeListener(null);
        cameraToggle.setChecked(isChecked);
        cameraToggle.setOnCheckedChangeListener(MainMicBlockerActivity.this);
        String txt = isChecked ? getString(R.string.camera_block) : getString(R.string.camera_unblock);
        cameraStatus.setText(Html.fromHtml(txt));

    }
    // Permission Callbacks

    @Override
    public void onPermissionsDenied(int requestCode, ArrayList<String> deniedPermissions) {

        // Even after a denial, protection is stored as on and the toggle shown as checked, and the
        // user is then sent to the auto-start settings.
        super.onPermissionsDenied(requestCode, deniedPermissions);
        settingsStore.setMicProtectionOn(true);
        updateCameraToggle(true);
        openAutoStartSettings();
    }

    /**
     * Tries the store app's market scheme first; if no activity handles it, falls back to the web
     * URL for the same package.
     */
    protected void openPlayStore() {
        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Acts only when the microphone is currently blocked. It unblocks through the base class,
     * reschedules smart sense with both flags false, shows the toggle as off, refreshes the
     * notification and logs the event.
     */
    @Override
    protected void checkMicUnblocked() {
        if (checkMicBlockedState()) {
            super.checkMicUnblocked();
            new NotificationHelper(MainMicBlockerActivity.this).scheduleSmartSense(false, false);
            updateCameraToggle(false);
            showBlockingNotification();
            onMicStateEvent("microphone_unblocked");


        }
    }

    /**
     * Returns true only when the microphone was not already blocked and the base class blocked it.
     * It returns false both when it was already blocked and when blocking failed, so callers also
     * check checkMicBlockedState.
     */
    @Override
    protected boolean checkMicBlocked() {
        if (!checkMicBlockedState() && super.checkMicBlocked()) {
            updateCameraToggle(true);
            showBlockingNotification();
            onMicStateEvent("microphone_blocked");
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and leaves the screen only when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Stores the requested state first, then undoes it wherever blocking cannot proceed, so the
     * preference and the toggle end up in agreement.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView,
            final boolean isChecked) {

        final int id = buttonView.getId();
        if (id == R.id.btnCameraBlock) {
            settingsStore.setMicProtectionOn(isChecked);
            if (!isChecked) {
                checkMicUnblocked();
                return;
            }
            // Without the record-audio permission, the toggle is shown as off and an explanation
            // dialog opens. Its confirm button retries blocking and turns protection off again if
            // that fails.
            if (!hasRecordAudioPermission()) {
                updateCameraToggle(false);
                new ConfirmDialog(MainMicBlockerActivity.this, R.string.text_mic_permission_title, R.string.text_mic_permission, R.string.text_got_it) {

                    @Override
                    public void onConfirm() {
                        if (!checkMicBlocked()) {
                            updateCameraToggle(false);
                            settingsStore.setMicProtectionOn(false);
                        }
                    }
                }.show();
                return;
            }
            // checkMicBlocked is also false when the microphone is already blocked, which keeps
            // the protection on.
            if (!checkMicBlocked() && !checkMicBlockedState()) {
                updateCameraToggle(false);
                settingsStore.setMicProtectionOn(false);
                return;
            }
        }
    }

    /**
     * Until the privacy policy has been shown, the activity opens the policy screen and finishes,
     * returning before any view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!AppPreferences.getInstance(MainMicBlockerActivity.this).isPrivacyPolicyPopupShown()) {
            startActivity(new Intent(MainMicBlockerActivity.this, PolicyActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        setupToolbar(getString(R.string.title_actbar));
        initViews();
        // The extras are checked in order and only the first one set takes effect.
        // has_mic_permission uses setChecked directly, not updateCameraToggle, so the attached
        // listener runs the full blocking flow.
        if (getIntent().getBooleanExtra("is_single_tap_off", false)) {
            if (!settingsStore.isSingleTapBlockOn()) {
                showSingleTapOffDialog();
            }
        } else if (getIntent().getBooleanExtra("has_mic_permission", false)) {
            cameraToggle.setChecked(true);

        } else if (getIntent().getBooleanExtra("single_tap_widget_off", false)) {
            showWidgetOffDialog();
        }
        onMicEventLogged("Main Screen");
        // The promotion row is shown only when the package named by the string resource is not
        // installed. A tap opens its store page, falls back to the web page, and ignores other
        // errors.
        if (!DeviceUtils.isPackageInstalled(getString(R.string.text_try_app), MainMicBlockerActivity.this)) {
            findViewById(R.id.rlTry).setVisibility(View.VISIBLE);
            findViewById(R.id.rlTry).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String packageName = getString(R.string.text_try_app);
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                    } catch (Exception e) {
                    }
                }
            });
        }

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The buy item is hidden once the in-app purchase is recorded; onResume invalidates the
        // menu so this check runs again.
        MenuItem item = menu.findItem(R.id.action_buy);
        if (settingsStore.isInAppDone()) {
            item.setVisible(false);
        }
        return true;
    }



    /**
     * setIntent makes getIntent return the new intent; the extras handling that follows must match
     * onCreate's.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (getIntent().getBooleanExtra("is_single_tap_off", false)) {
            if (!settingsStore.isSingleTapBlockOn()) {
                showSingleTapOffDialog();
            }
        } else if (getIntent().getBooleanExtra("has_mic_permission", false)) {
            cameraToggle.setChecked(true);
        } else if (getIntent().getBooleanExtra("single_tap_widget_off", false)) {
            showWidgetOffDialog();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The buy item opens the notification screen with true, as the widget dialog does.
        if (id == R.id.action_buy) {
            openMicNotification(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding the menu here refreshes the buy item's visibility on every return to the
        // screen.
        invalidateOptionsMenu();
        onPermissionReady();

    }

    /**
     * Runs only after the policy has been shown. On Oreo and above, when useInteractiveCheck is
     * set, the flag is cleared and the rest of this start is skipped once, including receiver
     * registration.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (AppPreferences.getInstance(MainMicBlockerActivity.this).isPrivacyPolicyPopupShown()) {
            if (DeviceUtils.isAtLeastOreo() && useInteractiveCheck) {
                useInteractiveCheck = false;
                return;
            }
            refreshCameraState();
            // Stores how many installed apps request RECORD_AUDIO.
            int count = new MicPermissionScanner(MainMicBlockerActivity.this).countAppsWithPermission(Manifest.permission.RECORD_AUDIO);
            settingsStore.setCameraCount(count);
            // On Oreo and above, the microphone app list is built on a background thread when it
            // is null or empty, keeping the package scan off the main thread; the thread writes
            // the result straight to settingsStore.
            if (DeviceUtils.isAtLeastOreo() && (settingsStore.getMicrophoneApps() == null || settingsStore.getMicrophoneApps().size() == 0)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<AppInfo> apps = new ArrayList<>();
                        new MicPermissionScanner(MainMicBlockerActivity.this)
                                .addAppsWithPermission(apps, Manifest.permission.RECORD_AUDIO,
                                        (ActivityManager) getSystemService(ACTIVITY_SERVICE));
                        settingsStore.setMicrophoneApps(apps);
                    }
                }).start();
            }
            NotificationHelper helper = new NotificationHelper(MainMicBlockerActivity.this);
            // Oreo and above schedule the app added or removed alarm. Older versions show the
            // default notification unless the trigger alarm is already scheduled.
            if (DeviceUtils.isAtLeastOreo()) {
                helper.scheduleAppAddRemovedAlarm();
            } else {
                if (!helper.isTriggerAlarmScheduled()) {
                    showDefaultNotification(false);
                }
            }
            // Registered with the same action string the receiver handles; onStop unregisters it.
            LocalBroadcastManager.getInstance(MainMicBlockerActivity.this)
                    .registerReceiver(stateReceiver,
                            new IntentFilter("com.dalralin.microphoneblockerantispyware.ACTION_NOTFICATION_UPDATED"));
            ReceiverRegistrar.registerReceivers(this);
            ReceiverRegistrar.registerSystemReceivers(this);

        }
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop, pairing with the registration in onStart.
        LocalBroadcastManager.getInstance(MainMicBlockerActivity.this)
                .unregisterReceiver(stateReceiver);
        super.onStop();
    }

    /**
     * Receives the touched row view and its adapter position from RecyclerItemClickListener.
     */
    public static interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Turns touches on a RecyclerView into item callbacks, with a GestureDetector deciding which
     * touches count.
     */
    static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
        private OnItemClickListener listener;
        private GestureDetector gestureDetector;

        public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, final OnItemClickListener clickListener) {
            listener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true on a completed tap makes gestureDetector.onTouchEvent report
                    // the tap to onInterceptTouchEvent.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press calls the listener directly, using the row under the press
                    // point, because no intercept result follows it.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View childView = rv.findChildViewUnder(e.getX(), e.getY());
            // Fires only when the touch lands on a row and the detector reports a tap. A detached
            // row gives position -1, which the drawer code stores as -2 and then ignores.
            if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(childView, rv.getChildAdapterPosition(childView));
                // Returning true intercepts the gesture, so the row itself does not also get the
                // touch.
                return true;

            }
            return false;
        }

        /**
         * Left empty because clicks are handled in onInterceptTouchEvent.
         */
        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {


        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }
}
