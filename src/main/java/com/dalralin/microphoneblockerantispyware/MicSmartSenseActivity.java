/*
 * Lets the user pick one smart sense interval from two parallel resource arrays of labels and
 * values. It uses the same adapter and item type as the auto-block screen. The list is built with
 * the item matching the stored AppPreferences value marked. A tap clears all marks, marks the
 * tapped item, saves its value, refreshes the list and, when the blocker is not active,
 * reschedules smart sense through NotificationHelper.
 */
package com.dalralin.microphoneblockerantispyware;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalralin.microphoneblockerantispyware.adapter.AutoBlockDurationAdapter;
import com.dalralin.microphoneblockerantispyware.scan.NotificationHelper;
import com.dalralin.microphoneblockerantispyware.f.SelectableDelay;
import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;

import java.util.ArrayList;

public class MicSmartSenseActivity extends AppCompatBaseActivity implements AdapterView.OnItemClickListener {

    private ArrayList<SelectableDelay> smartSenseItems;
    private AutoBlockDurationAdapter smartSenseAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_microphone_smart_sense);
        setupActionBar(getString(R.string.title_actbar), getString(R.string.text_mic_smart_sense));

        ListView durationListView = findViewById(R.id.lvMicBlockDuration);
        smartSenseItems = new ArrayList<>();
        smartSenseAdapter = new AutoBlockDurationAdapter(this, smartSenseItems);
        durationListView.setAdapter(smartSenseAdapter);
        durationListView.setOnItemClickListener(this);
        loadSmartSenseOptions();

        onMicEventLogged("Auto Block Screen");
    }

    /**
     * Clears every mark so that only the tapped item ends up selected.
     */
    private void clearChoices(){
        for(int i=0; i<smartSenseItems.size(); i++){
            smartSenseItems.get(i).setSelected(false);
        }
    }

    /**
     * Entries are paired by index, so the value array must be at least as long as the label array.
     */
    private void loadSmartSenseOptions(){
        String[] durations = getResources().getStringArray(R.array.microphone_smart_sense);
        int[] durationsInt = getResources().getIntArray(R.array.microphone_smart_sense_int);

        int currentDuration = AppPreferences.getInstance(MicSmartSenseActivity.this).getSmartSenseTime();

        for(int i=0; i<durations.length; i++){
            // The item starts selected only when its value equals the stored time; no match leaves
            // nothing selected, and equal values mark more than one item.
            smartSenseItems.add(new SelectableDelay(durations[i], durationsInt[i], currentDuration == durationsInt[i]));
        }

        smartSenseAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        clearChoices();
        SelectableDelay selectedItem = smartSenseItems.get(position);
        selectedItem.setSelected(true);
        // The new interval is stored before any rescheduling, so the schedule built below reads
        // the new value from preferences.
        AppPreferences.getInstance(this).setSmartSenseTime(selectedItem.getSeconds());
        smartSenseAdapter.notifyDataSetChanged();

        // Reschedule smart sense only while the blocker is not active
        if(!new NotificationHelper(MicSmartSenseActivity.this).isBlockerActive()) {
            new NotificationHelper(MicSmartSenseActivity.this).scheduleSmartSense(false, false);
        }
    }

    @Override
    protected void onResume() {
        // Runs on every return to this screen, not only after onCreate.
        super.onResume();
        onPermissionReady();
    }
}
