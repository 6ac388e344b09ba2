/*
 * Lets the user pick one auto-block delay from a list built from two parallel resource arrays, one
 * of labels and one of values. loadDurations makes a SelectableDelay per entry and marks the one
 * whose value equals the delay stored in AppPreferences. A tap clears all marks, marks the tapped
 * item, saves its value and refreshes the list.
 */
package com.dalralin.microphoneblockerantispyware;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalralin.microphoneblockerantispyware.adapter.AutoBlockDurationAdapter;
import com.dalralin.microphoneblockerantispyware.f.SelectableDelay;
import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;

import java.util.ArrayList;

public class MicAutoBlockActivity extends AppCompatBaseActivity implements AdapterView.OnItemClickListener {

    private ArrayList<SelectableDelay> durationItems;
    private AutoBlockDurationAdapter durationAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_microphone_autoblock);
        setupActionBar(getString(R.string.title_actbar), getString(R.string.text_camera_auto_block));

        ListView durationListView = findViewById(R.id.lvMicBlockDuration);
        durationItems = new ArrayList<>();
        durationAdapter = new AutoBlockDurationAdapter(this, durationItems);
        durationListView.setAdapter(durationAdapter);
        durationListView.setOnItemClickListener(this);
        loadDurations();

        onMicEventLogged("Auto Block Screen");
    }

    /**
     * Clears every mark so the next selection starts from none.
     */
    private void clearChoices(){
        for(int i=0; i<durationItems.size(); i++){
            durationItems.get(i).setSelected(false);
        }
    }

    /**
     * Both arrays are read by the same index, so the value array must be at least as long as the
     * label array. If the stored delay matches no value, nothing starts selected; if two values
     * are equal, both start selected. For example, stored 30 with values {0, 15, 30} marks the
     * third entry.
     */
    private void loadDurations(){
        String[] durations = getResources().getStringArray(R.array.microphone_block_delay);
        int[] durationsInt = getResources().getIntArray(R.array.microphone_block_delay_int);

        int currentDuration = AppPreferences.getInstance(MicAutoBlockActivity.this).getCameraAutoBlockTime();

        // Mark the entry matching the stored delay as selected
        for(int i=0; i<durations.length; i++){
            if(currentDuration == durationsInt[i]){
                durationItems.add(new SelectableDelay(durations[i], durationsInt[i], true));
            }else{
                durationItems.add(new SelectableDelay(durations[i], durationsInt[i], false));
            }
        }

        durationAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Clearing first leaves exactly one item selected after the tap.
        clearChoices();
        SelectableDelay selectedItem = durationItems.get(position);
        selectedItem.setSelected(true);
        // The choice is saved at once; there is no confirm step.
        AppPreferences.getInstance(this).setCameraAutoBlockTime(selectedItem.getSeconds());
        durationAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        // Runs on every return to this screen, not only after onCreate.
        super.onResume();
        onPermissionReady();
    }
}
