/*
 * Single-method callback that receives a list of AppInfo objects through onAppsLoaded.
 */
package com.dalralin.microphoneblockerantispyware.callback;

import com.dalralin.microphoneblockerantispyware.f.AppInfo;

import java.util.ArrayList;

public interface AppListCallback {
    void onAppsLoaded(ArrayList<AppInfo> arrayList);
}
