/*
 * Binds a list of SelectableDelay entries to rows that show each entry's label and a check mark.
 * The check mark is visible only for selected entries. getView inflates a row once, keeps its
 * views in a DurationItemHolder stored as the row's tag, and reuses that holder when the list
 * hands back a recycled row. The adapter keeps the list it was given without copying it, so
 * changes made to that list show once the adapter is notified.
 */
package com.dalralin.microphoneblockerantispyware.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalralin.microphoneblockerantispyware.R;
import com.dalralin.microphoneblockerantispyware.f.SelectableDelay;

import java.util.ArrayList;

public class AutoBlockDurationAdapter extends BaseAdapter {
    private Context context;
    /**
     * Holds the holder of the most recently bound row; getView overwrites it on every call, so it
     * carries no state between rows.
     */
    private DurationItemHolder currentHolder;
    private LayoutInflater inflater;
    private ArrayList<SelectableDelay> durations;


    public AutoBlockDurationAdapter(Context context, ArrayList<SelectableDelay> selectableDelayArrayList) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.durations = selectableDelayArrayList;
    }

    public int getCount() {
        return this.durations.size();
    }

    public Object getItem(int position) {
        return this.durations.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = this.inflater.inflate(R.layout.layout_autoblock_item, viewGroup, false);
            this.currentHolder = new DurationItemHolder();
            this.currentHolder.durationView = view.findViewById(R.id.tvDuration);
            this.currentHolder.selectedView = view.findViewById(R.id.ivSelected);
            view.setTag(this.currentHolder);
        } else {
            this.currentHolder = (DurationItemHolder) view.getTag();
        }
        SelectableDelay selectableDelay = this.durations.get(position);
        this.currentHolder.durationView.setText(selectableDelay.getLabel());
        // Both branches set the visibility because a recycled row may still show the mark from the
        // entry it held before.
        if (selectableDelay.isSelected()) {
            this.currentHolder.selectedView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE still reserves the image's space in the layout, unlike GONE.
            this.currentHolder.selectedView.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    public class DurationItemHolder {
        TextView durationView;
        ImageView selectedView;
    }
}
