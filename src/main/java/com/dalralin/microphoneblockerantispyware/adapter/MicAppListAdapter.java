/*
 * Shows apps in a filterable list, with each row giving the app's name, package name, icon and a
 * colored status label. The label comes from the app's muted flag, level and pinned flag. The
 * adapter keeps two lists: apps is the caller's own list, which the rows read and the filter
 * rewrites, and allApps is a private copy of the full set that every filter pass starts from. A
 * query goes through AppNameFilter, whose performFiltering builds the matches from allApps and
 * whose publishResults writes them into apps and redraws. updateList replaces the contents of both
 * lists together.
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

import com.dalralin.microphoneblockerantispyware.MicApplicationListActivity;
import com.dalralin.microphoneblockerantispyware.R;
import com.dalralin.microphoneblockerantispyware.f.AppInfo;

import java.util.ArrayList;

public class MicAppListAdapter extends BaseAdapter implements Filterable {
    private MicApplicationListActivity activity;
    private ArrayList<AppInfo> allApps = new ArrayList<>();
    private ArrayList<AppInfo> apps;
    private AppNameFilter filter;
    private LayoutInflater inflater;
    private AppItemHolder currentHolder;


    public MicAppListAdapter(MicApplicationListActivity activity, ArrayList<AppInfo> apps) {
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
        this.apps = apps;
        // Copying into allApps keeps the full set available after a filter has shrunk apps.
        this.allApps.addAll(apps);
        this.filter = new AppNameFilter();
    }

    /**
     * Does not call notifyDataSetChanged, so the list redraws with the new contents only after the
     * caller notifies the adapter or runs a filter.
     */
    public void updateList(ArrayList<AppInfo> list){
        allApps.clear();
        apps.clear();
        allApps.addAll(list);
        apps.addAll(list);
    }

    public AppInfo getApp(int position) {
        return this.apps.get(position);
    }

    public int getCount() {
        return this.apps.size();
    }

    public Filter getFilter() {
        return this.filter;
    }

    public Object getItem(int position) {
        return getApp(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup viewGroup) {
        int colorRes;
        if (view == null) {
            view = this.inflater.inflate(R.layout.layout_micrphone_app_item, viewGroup, false);
            this.currentHolder = new AppItemHolder();
            this.currentHolder.nameView = view.findViewById(R.id.tvAppName);
            this.currentHolder.packageView = view.findViewById(R.id.tvPackageName);
            this.currentHolder.statusView = view.findViewById(R.id.tvStatus);
            this.currentHolder.iconView = view.findViewById(R.id.ivIcon);
            view.setTag(this.currentHolder);
        } else {
            this.currentHolder = (AppItemHolder) view.getTag();
        }
        // Rows read apps, the filtered view, so position counts within the current matches and not
        // within allApps.
        AppInfo appInfo = this.apps.get(position);
        this.currentHolder.nameView.setText(appInfo.getName().trim());
        this.currentHolder.packageView.setText(appInfo.getPackageName());
        if (appInfo.getIcon() != null) {
            this.currentHolder.iconView.setImageDrawable(appInfo.getIcon());
        }

        // Unmuted apps are shown as safe, and every muted app shows the may-upload text; for muted
        // apps, the level and pinned flag choose the color.
        if (!appInfo.isMuted()) {
            this.currentHolder.statusView.setText(this.activity.getString(R.string.text_safe));
            colorRes = R.color.card_no_risk;
        } else if (appInfo.isMuted() && appInfo.getLevel() == 0) {
            this.currentHolder.statusView.setText(this.activity.getString(R.string.text_may_upload));
            colorRes = R.color.card_low_risk;
        } else if (!appInfo.isMuted() || appInfo.getLevel() <= 0 || !appInfo.isPinned()) {
            this.currentHolder.statusView.setText(this.activity.getString(R.string.text_may_upload));
            colorRes = R.color.card_med_risk;
        } else {
            this.currentHolder.statusView.setText(this.activity.getString(R.string.text_may_upload));
            colorRes = R.color.card_high_risk;
        }
        this.currentHolder.statusView.setTextColor(this.activity.getResources().getColor(colorRes));
        return view;
    }

    private class AppNameFilter extends Filter {
        protected FilterResults performFiltering(CharSequence charSequence) {
            // This runs on a worker thread, so the matches go into a new list. publishResults
            // copies them into apps on the UI thread.
            ArrayList<AppInfo> matches = new ArrayList<>();
            FilterResults filterResults = new FilterResults();
            // An empty query puts every app back into the results.
            if (charSequence.length() == 0) {
                matches.addAll(allApps);
            } else {
                // The query is lowercased and trimmed, but names are only lowercased, and a match
                // is any substring. For example, " Cam " becomes "cam" and matches both "Camera"
                // and "WebCam Pro"; package names are not searched.
                String lowerCase = charSequence.toString().toLowerCase().trim();
                for (int i = 0; i < allApps.size(); i++) {
                    AppInfo appInfo = allApps.get(i);
                    if (appInfo.getName().toLowerCase().contains(lowerCase)) {
                        matches.add(appInfo);
                    }
                }
            }
            filterResults.values = matches;
            filterResults.count = matches.size();
            return filterResults;
        }

        /**
         * Replaces the caller's list in place with the matches, then redraws.
         */
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            apps.clear();
            apps.addAll((ArrayList<AppInfo>) filterResults.values);
            notifyDataSetChanged();
        }
    }

    public class AppItemHolder {
        ImageView iconView;
        TextView nameView;
        TextView packageView;
        TextView statusView;

    }
}
