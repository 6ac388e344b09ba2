/*
 * Shows apps as rows of name and icon, drawing the name gray for apps marked checked and white for
 * the others. updateCheckedState sets that mark from stored preferences and then redraws. It
 * checks an app when its package name equals one of the four package names held in AppPreferences
 * or this app's own package name. The adapter works on the list passed in without copying it, so
 * the checked flags are written onto the caller's AppInfo objects.
 */
package com.dalralin.microphoneblockerantispyware.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalralin.microphoneblockerantispyware.MicNotificationActivity;
import com.dalralin.microphoneblockerantispyware.R;
import com.dalralin.microphoneblockerantispyware.f.AppInfo;
import com.dalralin.microphoneblockerantispyware.utils.AppPreferences;

import java.util.ArrayList;

public class NotificationAppAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<AppInfo> apps;
    /**
     * Holds the holder of the most recently bound row, replaced on each getView call.
     */
    private NotificationItemHolder currentHolder;
    private MicNotificationActivity activity;


    public NotificationAppAdapter(MicNotificationActivity activity, ArrayList<AppInfo> apps) {
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
        this.apps = apps;
    }

    public AppInfo getApp(int index) {
        return apps.get(index);
    }

    public int getCount() {
        return this.apps.size();
    }

    public Object getItem(int index) {
        return getApp(index);
    }

    public long getItemId(int index) {
        return index;
    }

    public View getView(int position, View view, ViewGroup viewGroup) {
        int color;
        if (view == null) {
            view = this.inflater.inflate(R.layout.layout_simple_app_item, viewGroup, false);
            this.currentHolder = new NotificationItemHolder();
            this.currentHolder.nameView = view.findViewById(R.id.tvAppName);
            this.currentHolder.iconView = view.findViewById(R.id.ivImage);
            view.setTag(this.currentHolder);
        } else {
            this.currentHolder = (NotificationItemHolder) view.getTag();
        }
        AppInfo app = this.apps.get(position);
        this.currentHolder.nameView.setText(app.getName());
        if (app.getIcon() != null) {
            this.currentHolder.iconView.setImageDrawable(app.getIcon());
        }

        // The color is set in both branches because a recycled row otherwise keeps the text color
        // of the app it showed before.
        if (app.isChecked()) {
            color = Color.GRAY;
        } else {
            color = Color.WHITE;
        }
        this.currentHolder.nameView.setTextColor(color);
        return view;
    }

    public void updateCheckedState() {
        AppPreferences preferences = AppPreferences.getInstance(this.activity);
        String packageName = this.activity.getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            packageName = "";
        }
        for (int i = 0; i < this.apps.size(); i++) {
            AppInfo app = this.apps.get(i);
            // Apps with an empty package name are skipped here and keep whatever checked state
            // they already had.
            if (!TextUtils.isEmpty(app.getPackageName())) {
                // The preferences are read again for each app, and a match on any one of the five
                // names is enough. For example, a package stored only as the second app package
                // becomes checked even though the other three differ.
                if (app.getPackageName().equals(preferences.getFirstAppPackage()) || app.getPackageName().equals(preferences.getSecondAppPackage()) || app.getPackageName().equals(preferences.getThirdAppPackage()) || app.getPackageName().equals(preferences.getFourthAppPackage()) || app.getPackageName().equals(packageName)) {
                    app.setChecked(true);
                } else {
                    app.setChecked(false);
                }
            }
        }
        // Redraws once, after every flag is updated, so all rows switch between gray and white in
        // the same pass.
        notifyDataSetChanged();
    }

    public class NotificationItemHolder {
        ImageView iconView;
        TextView nameView;


    }
}
