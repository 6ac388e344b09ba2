/*
 * Backs a ListView of app entries mixed with header rows, and filters the entries by name. The
 * caller's list and header set are kept by reference as visibleItems and headerPositions. getView
 * draws from them, and the filter rewrites them in place. allItems keeps every entry so a filter
 * can always start from the full data. savedHeaderPositions, filled only by addItems, tells the
 * filter which indices are headers to skip while matching and which to restore when the query is
 * empty.
 */
package com.dalralin.microphoneblockerantispyware.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalralin.microphoneblockerantispyware.R;
import com.dalralin.microphoneblockerantispyware.f.AppInfo;

import java.util.ArrayList;
import java.util.TreeSet;

public class MicAccessAdapter extends BaseAdapter implements Filterable {

    private TreeSet<Integer> headerPositions;
    /**
     * Header indices as they fall in allItems, copied from headerPositions by addItems.
     */
    private TreeSet<Integer> savedHeaderPositions;

    private ArrayList<AppInfo> visibleItems;
    private ArrayList<AppInfo> allItems;

    /**
     * Holder of the row being drawn; it is reset on every getView call and carries no meaning
     * between calls.
     */
    private ItemHolder holder;
    private AccessFilter filter;

    public MicAccessAdapter(ArrayList<AppInfo> items, TreeSet<Integer> headerPositions){
        allItems = new ArrayList<>();
        savedHeaderPositions = new TreeSet<>();
        this.visibleItems = items;
        // Copy taken before any filter runs, since publishResults empties visibleItems and can
        // then rebuild only from allItems.
        allItems.addAll(visibleItems);
        this.headerPositions = headerPositions;
        filter = new AccessFilter();
    }

    /**
     * Appends to allItems but not to visibleItems, so new entries show only after the next filter
     * pass. For example, if the adapter was built with 10 items and headers {0, 4} and is then
     * given 3 more, allItems holds 13 and savedHeaderPositions holds {0, 4}.
     */
    public void addItems(ArrayList<AppInfo> items){
        allItems.addAll(items);
        savedHeaderPositions.addAll(headerPositions);
    }

    public AppInfo getItemAt(int pos){
        return visibleItems.get(pos);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 draws a header and 0 an app row; both stay below the count of 2 that
        // getViewTypeCount reports.
        return headerPositions.contains(position) ? 1 : 0;
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {

        // ListView hands back for reuse only views of the same type, so the tagged holder matches
        // the layout chosen for viewType.
        int viewType = getItemViewType(pos);
        if(view == null){
            holder = new ItemHolder();
            switch (viewType){
                case 0:
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_mic_access_manger, viewGroup, false);
                    holder.durationText = view.findViewById(R.id.tvDuration);
                    holder.selectedIcon = view.findViewById(R.id.ivSelected);
                    holder.icon = view.findViewById(R.id.ivIcon);
                    break;
                case 1:
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_mic_access_manger_header, viewGroup, false);
                    holder.headerText = view.findViewById(R.id.tvHeaderText);
                    break;
            }

            view.setTag(holder);
        }else {
            holder = (ItemHolder) view.getTag();
        }

        // Header rows are also AppInfo objects; only their name is shown.
        AppInfo appInfo = visibleItems.get(pos);

        switch (viewType){

            case 0:
                holder.durationText.setText(appInfo.getName());
                if(appInfo.getIcon() != null){
                    holder.icon.setImageDrawable(appInfo.getIcon());
                }
                // A checked entry shows the unblocked icon, and any other entry shows the blocked
                // one.
                if(appInfo.isChecked()){
                    holder.selectedIcon.setImageResource(R.drawable.ic_un_blocked_access);
                }else {
                    holder.selectedIcon.setImageResource(R.drawable.ic_blocked_access);
                }
                break;

            case 1:
                if(holder.headerText != null){
                    holder.headerText.setText(String.valueOf(appInfo.getName()));
                }
                break;
        }

        return view;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public class ItemHolder{
        TextView durationText;
        ImageView selectedIcon;
        ImageView icon;
        TextView headerText;
    }

    private class AccessFilter extends Filter{

        // An empty query restores the full list with its headers; otherwise only matching non-header items are kept.
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // This runs on a worker thread, so the matches go into a new list. publishResults
            // copies them into the shown list and headers on the UI thread.
            ArrayList<AppInfo> matches = new ArrayList<>();
            FilterResults filterResults = new FilterResults();
            if(charSequence.length() == 0){
                matches.addAll(allItems);
            }else {
                // Lower-casing and trimming let a query such as " Cam " match the name Camera.
                charSequence = charSequence.toString().toLowerCase().trim();
                for (int i = 0; i < allItems.size(); i++){
                    AppInfo info = allItems.get(i);
                    // Index i counts over allItems, the same scale as savedHeaderPositions, so
                    // header entries never match.
                    if(!savedHeaderPositions.contains(i) && info.getName().toLowerCase().contains(charSequence)){
                        matches.add(info);
                    }
                }
            }
            filterResults.values = matches;
            filterResults.count = matches.size();
            return filterResults;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // These calls clear and refill the caller's own list in place.
            visibleItems.clear();
            visibleItems.addAll((ArrayList<AppInfo>) filterResults.values);
            // After a search the matches sit at new indices, so header positions are dropped; only
            // an empty query brings the saved set back.
            headerPositions.clear();
            if(charSequence.length() == 0){
                headerPositions.addAll(savedHeaderPositions);
            }
            notifyDataSetChanged();
        }
    }
}
