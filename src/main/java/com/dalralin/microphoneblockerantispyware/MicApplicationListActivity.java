/*
 * Shows the apps that request audio recording permission in a list, with a search bar that filters
 * it and a tap that opens a detail screen. onCreate wires the views, hides the list and the search
 * icon behind a progress indicator, and asks MicPermissionScanner for the apps holding
 * RECORD_AUDIO. The scanner's callback hands the result to MicAppListAdapter and reveals the list.
 * The search bar and the toolbar swap visibility, and each change to the typed text is passed to
 * the adapter's filter.
 */
package com.dalralin.microphoneblockerantispyware;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalralin.microphoneblockerantispyware.adapter.MicAppListAdapter;
import com.dalralin.microphoneblockerantispyware.callback.AppListCallback;
import com.dalralin.microphoneblockerantispyware.scan.MicPermissionScanner;
import com.dalralin.microphoneblockerantispyware.f.AppInfo;
import com.dalralin.microphoneblockerantispyware.utils.DeviceUtils;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

public class MicApplicationListActivity extends AppCompatBaseActivity implements AdapterView.OnItemClickListener {

    private ListView appListView;
    /**
     * Starts empty and is only the adapter's initial data; the loaded results reach the adapter
     * through updateList in the scanner callback, not through this list.
     */
    private ArrayList<AppInfo> appList;
    private MicAppListAdapter appAdapter;
    private EditText searchEdit;
    private LinearLayout searchLayout;
    private FrameLayout toolbarLayout;

    /**
     * Undoes the search-icon click: shows the toolbar, hides the search bar, empties the query and
     * closes the keyboard. Setting the text goes through the TextWatcher, so the adapter filter is
     * run again with an empty query.
     */
    private void hideSearch(){
        toolbarLayout.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.INVISIBLE);
        searchEdit.setText("");
        DeviceUtils.hideKeyboard(MicApplicationListActivity.this, searchEdit);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search bar; only when the bar is already hidden does back
        // leave the screen.
        if(searchLayout.getVisibility() == View.VISIBLE){
            hideSearch();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_microphone_application);
        setupActionBar(getString(R.string.title_actbar), getString(R.string.text_app_camera_permission));

        getSupportActionBar().setTitle(getString(R.string.title_actbar));
        getSupportActionBar().setSubtitle(getString(R.string.text_app_camera_permission));

        appListView = findViewById(R.id.lvMicApps);
        final AVLoadingIndicatorView progressBar = findViewById(R.id.pBar);
        toolbarLayout = findViewById(R.id.flToolBar);
        searchLayout = findViewById(R.id.llSearchApp);
        final ImageView searchIcon = findViewById(R.id.ivSearch);
        ImageView backIcon = findViewById(R.id.ivBack);
        searchEdit = findViewById(R.id.etSearchApp);
        ImageView clearIcon = findViewById(R.id.ivClear);

        // The progress indicator shows and the list is GONE until the scanner callback swaps them.
        progressBar.setVisibility(View.VISIBLE);
        appList = new ArrayList<>();
        appListView.setVisibility(View.GONE);
        appAdapter = new MicAppListAdapter(MicApplicationListActivity.this, appList);
        appListView.setOnItemClickListener(this);
        appListView.setAdapter(appAdapter);

        // Search stays hidden until the app list has been loaded
        searchIcon.setVisibility(View.GONE);

        // Results arrive only through this callback, which replaces the adapter's data, notifies
        // it, then swaps the progress indicator for the list and makes the search icon usable.
        new MicPermissionScanner(MicApplicationListActivity.this).loadAppsWithPermission(Manifest.permission.RECORD_AUDIO, new AppListCallback() {
            @Override
            public void onAppsLoaded(ArrayList<AppInfo> appInfoArrayList) {
                menuItems = appInfoArrayList;
                appAdapter.updateList(menuItems);
                appAdapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
                appListView.setVisibility(View.VISIBLE);

                searchIcon.setVisibility(View.VISIBLE);
            }
        });

        onMicEventLogged("App Camera Permissions List Screen");

        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // INVISIBLE rather than GONE keeps the toolbar's layout space while the search bar
                // is shown.
                toolbarLayout.setVisibility(View.INVISIBLE);
                searchLayout.setVisibility(View.VISIBLE);
                searchEdit.requestFocus();
                DeviceUtils.showKeyboard(MicApplicationListActivity.this, searchEdit);
            }
        });
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSearch();
            }
        });
        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only empties the query and leaves the search bar open; the watcher then filters
                // with an empty string.
                searchEdit.setText("");
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Guards the filter call so no filtering is attempted without an adapter.
                if(appAdapter == null){
                    return;
                }
                // Each text change filters with the whole current text, so the rows shown depend
                // on the adapter's filter and not on appList.
                appAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The tapped row's app is taken from the adapter by position and sent as the
        // "app_statistic" extra, so AppInfo must be a type an Intent extra can hold.
        Intent appStatIntent = new Intent(this, AppStatDetailActivity.class);
        appStatIntent.putExtra("app_statistic", appAdapter.getApp(position));
        startActivity(appStatIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        onPermissionReady();
    }
}
