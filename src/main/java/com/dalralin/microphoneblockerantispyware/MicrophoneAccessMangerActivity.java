/*
 * Lists installed apps in two groups, those holding the microphone permission and then the rest,
 * each under a header row, and lets the user tick apps that are saved to AppInfoDatabase for the
 * blocker. The two lists load one after the other through MicPermissionScanner callbacks, and the
 * screen stays hidden behind a spinner until both are in and usage access has been checked. A tap
 * toggles an app only when usage access is granted; otherwise the tapped position is kept and
 * applied once the user returns from the system settings with access on. A search bar replaces the
 * toolbar and filters the adapter as text is typed.
 */
package com.dalralin.microphoneblockerantispyware;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalralin.microphoneblockerantispyware.adapter.MicAccessAdapter;
import com.dalralin.microphoneblockerantispyware.callback.AppListCallback;
import com.dalralin.microphoneblockerantispyware.database.AppInfoDatabase;
import com.dalralin.microphoneblockerantispyware.dialog.ConfirmDialog;
import com.dalralin.microphoneblockerantispyware.dialog.DismissableDialog;
import com.dalralin.microphoneblockerantispyware.f.AppInfo;
import com.dalralin.microphoneblockerantispyware.scan.MicPermissionScanner;
import com.dalralin.microphoneblockerantispyware.scan.NotificationHelper;
import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;
import com.dalralin.microphoneblockerantispyware.utils.DeviceUtils;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.TreeSet;

public class MicrophoneAccessMangerActivity extends AppCompatBaseActivity  {


    @Override
    public void onClick(View view) {

    }


    /**
     * Row index of the last tap, or -1 before any tap; onActivityResult replays it once usage
     * access is granted.
     */
    private int selectedPosition = -1;
    /**
     * Set off the UI thread after the lists load and again on return from settings; taps are only
     * acted on while it is true.
     */
    private boolean hasUsageAccess;

    /**
     * Flips the row's checked state first and writes it to the database, undoing the flip when the
     * free limit is hit. Example: with three apps already stored and no purchase, a fourth tick
     * sees countApps() == 3, resets the row and shows the upgrade dialog, so the limit is three
     * stored apps.
     */
    private void toggleApp(int position) {
        AppInfoDatabase database = AppInfoDatabase.getInstance(this);
        AppInfo model = adapter.getItemAt(position);
        // Rows whose package name is null or empty are left untouched.
        if (TextUtils.isEmpty(model.getPackageName())) return;
        model.setChecked(!model.isChecked());
        if (model.isChecked()) {
            // Without the in-app purchase only three apps can be selected
            boolean inApp = AppPreferences.getInstance(this).isInAppDone();
            if (!inApp && database.countApps() >= 3) {
                model.setChecked(false);
                showProDialog();
                return;
            }
            database.insertApp(model);
        } else {
            // Unticking removes the stored entry by package name, so no limit check is needed on
            // this path.
            database.deleteByFullName(model.getPackageName());
        }

        // Redraws the tick marks and then refreshes the blocker so it picks up the changed
        // selection.
        adapter.notifyDataSetChanged();
        NotificationHelper notificationHelper = new NotificationHelper(this);
        notificationHelper.checkAndRefreshBlocker();
    }

    private void hideSearch() {
        toolbarLayout.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.INVISIBLE);
        searchEditText.setText("");
        DeviceUtils.hideKeyboard(this, searchEditText);
    }

    /**
     * Offers the upgrade when the free limit is reached; confirming opens the notification flow
     * with true.
     */
    private void showProDialog() {
        new ConfirmDialog(this, R.string.text_cam_blocker_pro, R.string.text_access_man_unlock, R.string.text_see_more) {
            @Override
            public void onConfirm() {
                openMicNotification(true);
            }
        }.setIcon(R.drawable.ic_launcher_blocked).show();
    }

    /**
     * Ticks every loaded row whose package matches a stored one, ignoring case; it only sets ticks
     * and never clears them. String.valueOf keeps a null package name from throwing, as it yields
     * the text "null".
     */
    private void markSelectedApps() {
        AppInfoDatabase db = AppInfoDatabase.getInstance(this);
        ArrayList<AppInfo> selectedApps = db.getAllApps();

        for (AppInfo selectedApp : selectedApps) {
            String selectedPkg = selectedApp.getPackageName();

            for (AppInfo model : appItems) {
                String appPackage = String.valueOf(model.getPackageName());
                if (appPackage.equalsIgnoreCase(selectedPkg)) {
                    model.setChecked(true);
                }
            }
        }


    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestPermission() {
        // The request code is not checked on return; onActivityResult rechecks the permission for
        // any result.
        startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When access is now granted, the tap that led to the settings screen is applied right
        // away.
        if (DeviceUtils.hasUsageStatsPermission(this)) {
            hasUsageAccess = true;
            if (selectedPosition != -1) {
                toggleApp(selectedPosition);
            }
        } else {

            hasUsageAccess = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search bar and only leaves the screen when search is hidden.
        if (searchLayout.getVisibility() == View.VISIBLE) {
            hideSearch();
        } else {
            super.onBackPressed();
        }
    }


    private ListView appListView;
    private ArrayList<AppInfo> appItems;
    private MicAccessAdapter adapter;
    /**
     * Indices of header rows inside appItems, shared with the adapter so it can draw them apart
     * from app rows.
     */
    private TreeSet<Integer> headerPositions;



    private EditText searchEditText;
    private LinearLayout searchLayout;
    private FrameLayout toolbarLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_microphone_access_manger);
        setupActionBar(getString(R.string.title_actbar), getString(R.string.text_mic_access_manager));
        getSupportActionBar().setTitle(getString(R.string.title_actbar));
        getSupportActionBar().setSubtitle(getString(R.string.text_mic_access_manager));

        appListView=findViewById(R.id.recyclerView);
        appItems=new ArrayList<>();

        toolbarLayout = findViewById(R.id.flToolBar);
        searchLayout = findViewById(R.id.llSearchApp);
        searchEditText = findViewById(R.id.etSearchApp);

        headerPositions = new TreeSet<>();


        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                selectedPosition = position;
                if (hasUsageAccess) {
                    toggleApp(position);
                } else {
                    new DismissableDialog(MicrophoneAccessMangerActivity.this, 0, R.string.text_usage_access_permission, R.string.text_permit, R.string.text_not_permit) {
                        @Override
                        public void onConfirm() {
                            requestPermission();
                        }

                        @Override
                        public void onDecline() {

                        }
                    }.show();
                }

            }
        });


        // The adapter is built on the same appItems list and header set that the load callbacks
        // fill later.
        adapter=new MicAccessAdapter(appItems,headerPositions);
        appListView.setAdapter(adapter);

        final AVLoadingIndicatorView progressBar = findViewById(R.id.pBar);
        // The list stays hidden until both loads and the permission check have finished, so no tap
        // can arrive before hasUsageAccess is known.
        progressBar.setVisibility(View.VISIBLE);
        appListView.setVisibility(View.GONE);


        MicPermissionScanner permissionScanner = new MicPermissionScanner(this);
        ImageView searchIcon = findViewById(R.id.ivSearch);
        // Search is hidden until both lists are loaded, as filtering an empty adapter would show
        // nothing.
        searchIcon.setVisibility(View.GONE);
        permissionScanner.loadLaunchableAppsWithPermission(Manifest.permission.RECORD_AUDIO, new AppListCallback() {
            @Override
            public void onAppsLoaded(ArrayList<AppInfo> models) {
                appItems.clear();
                menuItems = models;

                // The header goes in first, so its index is size - 1 and is 0 here; the microphone
                // apps follow from index 1.
                appItems.add(new AppInfo(getString(R.string.microphone_apps)));
                headerPositions.add(appItems.size() - 1);
                appItems.addAll(menuItems);

                // The second list loads only inside the first callback, which keeps the microphone
                // group above the other group. Example: with five microphone apps the second
                // header lands at index 6.
                permissionScanner.loadLaunchableAppsWithoutRecordAudio(new AppListCallback() {
                    @Override
                    public void onAppsLoaded(ArrayList<AppInfo> models) {
                        appItems.add(new AppInfo(getString(R.string.other_apps)));
                        headerPositions.add(appItems.size() - 1);
                        appItems.addAll(models);
                        adapter.addItems(appItems);

                        // Ticks are applied after both groups are in, so stored apps in either
                        // group are marked.
                        markSelectedApps();

                        adapter.notifyDataSetChanged();
                        searchIcon.setVisibility(View.VISIBLE);

                        // The usage-access check runs on a worker thread, and only the view
                        // changes are posted back to the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                hasUsageAccess = DeviceUtils.hasUsageStatsPermission(MicrophoneAccessMangerActivity.this);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        appListView.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }).start();
                    }
                });
            }
        });

        onMicEventLogged("Auto Block Screen");

        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toolbarLayout.setVisibility(View.INVISIBLE);
                searchLayout.setVisibility(View.VISIBLE);
                searchEditText.requestFocus();
                DeviceUtils.showKeyboard(MicrophoneAccessMangerActivity.this, searchEditText);
            }
        });

        ImageView backIcon = findViewById(R.id.ivBack);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSearch();
            }
        });

        ImageView clearIcon = findViewById(R.id.ivClear);
        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEditText.setText("");
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Typing can start before the adapter exists only if onCreate order changes; the
                // guard keeps that from failing.
                if (adapter == null) {
                    return;
                }
                adapter.getFilter().filter(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the screen, including after the settings screen closes.
        onPermissionReady();
    }


}
