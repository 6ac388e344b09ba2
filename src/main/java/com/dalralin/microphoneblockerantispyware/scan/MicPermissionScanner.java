/*
 * Builds AppInfo records from PackageManager data for installed apps that request a given
 * permission, or, in one loader, for apps that do not request RECORD_AUDIO. System apps get
 * alerted set, and apps that also request INTERNET get muted set. The three load methods scan on a
 * new thread and fill a list. They then post an empty message to a Handler bound to the calling
 * thread's Looper, and that Handler passes the list to AppListCallback.onAppsLoaded.
 * loadAppsWithPermission and getAppInfoIfPermitted also call markRunningServices, which sets
 * level, threshold and pinned from declared versus running services. The other methods run
 * synchronously on the caller's thread.
 */
package com.dalralin.microphoneblockerantispyware.scan;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Message;
import android.text.TextUtils;

import com.dalralin.microphoneblockerantispyware.callback.AppListCallback;
import com.dalralin.microphoneblockerantispyware.f.AppInfo;
import com.dalralin.microphoneblockerantispyware.f.ProcessState;
import com.dalralin.microphoneblockerantispyware.utils.AppConstants;
import com.dalralin.microphoneblockerantispyware.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MicPermissionScanner {
    /**
     * Used for every PackageManager lookup, for the system ActivityManager and for this app's own
     * package name.
     */
    private Context context;

    public MicPermissionScanner(Context context) {
        this.context = context;
    }

    // Adds the package's declared services to the app's process list and marks those found among the running services.
    private void markRunningServices(AppInfo appInfo, String packageName, ActivityManager activityManager) {
        // The list is mutated in place, so the appended service entries become visible through
        // appInfo.
        ArrayList<ProcessState> processes = appInfo.getProcesses();

        Logger.logInfo(AppConstants.TAG, "Packaage Name service " + packageName);
        ArrayList<ServiceInfo> packageServices = getPackageServices(packageName);
        // A null result means the package was not found or declares no services, and then level,
        // threshold and pinned are left untouched.
        if (packageServices == null) return;

        int threshold = 0;
        // Level is the number of declared services, whether or not they run.
        int level = packageServices.size();
        for (int i = 0; i < level; i++) {
            // Each declared service starts as not enabled and not running, keyed by its class
            // name.
            ProcessState ps = new ProcessState(false, false, packageServices.get(i).name);
            processes.add(ps);
        }
        appInfo.setLevel(level);
        // Only up to 100 running-service entries are examined, so services beyond that cap are
        // never matched.
        List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(100);
        for (int i = 0; i < runningServices.size(); i++) {
            String runningPackage = runningServices.get(i).service.getPackageName();
            // A running service's foreground flag becomes the enabled flag of the matching entry.
            boolean active = runningServices.get(i).foreground;

            for (int j = 0; j < packageServices.size(); j++) {
                String servicePackage = packageServices.get(j).packageName;
                String serviceName = packageServices.get(j).name;
                // The package is compared case-insensitively, but the class name must match
                // exactly.
                if (servicePackage.equalsIgnoreCase(runningPackage) && serviceName.equals(runningServices.get(i).service.getClassName())) {
                    // Threshold counts running-service entries that match a service this package
                    // declares, once each. Example: 3 declared services and 2 running entries from
                    // the package give level 3 and threshold 2.
                    threshold++;

                    for (int k = 0; k < processes.size(); k++) {
                        ProcessState processState = processes.get(k);
                        // Only the first entry with that service name is updated.
                        if (processState.getName().equals(serviceName)) {
                            processState.setEnabled(active);
                            processState.setRunning(true);
                            break;
                        }
                    }
                    // Leaving the inner loop here means one running entry can match and count at
                    // most one declared service.
                    break;
                }

            }
        }


        appInfo.setThreshold(threshold);

        // Pinned becomes true when any service is running without being foreground. For example,
        // one foreground and one background running service give pinned true. Nothing here sets it
        // back to false.
        for (int i = 0; i < appInfo.getProcesses().size(); i++) {
            if (!appInfo.getProcesses().get(i).isEnabled() && appInfo.getProcesses().get(i).isRunning()) {
                appInfo.setPinned(true);
                break;
            }
        }


    }
    /**
     * Returns null both when the package is not found and when it declares no services, so callers
     * cannot tell the two apart.
     */
    private ArrayList<ServiceInfo> getPackageServices(String packageName) {
        ArrayList<ServiceInfo> serviceInfos = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SERVICES);
            ServiceInfo[] services = info.services;
            if (services == null || services.length == 0) {
                return serviceInfos;
            }
            // The array is copied into a resizable ArrayList.
            serviceInfos = new ArrayList<>(Arrays.asList(services));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return serviceInfos;
    }

    /**
     * Counts installed packages that request both the given permission and INTERNET, this app
     * included if it qualifies. For example, if three apps request RECORD_AUDIO and two of them
     * also request INTERNET, the result is 2.
     */
    public int countAppsWithPermission(String permission) {
        int counter = 0;

        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> installedPackages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);

        for (PackageInfo info : installedPackages) {
            String[] requestedPermissions = info.requestedPermissions;
            // Packages that request no permissions have a null array and are skipped.
            if (requestedPermissions == null) continue;

            List<String> strings = Arrays.asList(requestedPermissions);

            if (strings.contains(permission) && strings.contains(Manifest.permission.INTERNET)) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Must be called on a thread with a Looper, such as the main thread, because the Handler below
     * binds to the caller's Looper. The callback then runs there after the whole scan finishes.
     */
    public void loadAppsWithPermission(final String permission, final AppListCallback callback) {
            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            // The worker thread writes this list, and the handler reads it only after the posted
            // message arrives, so the reader waits until the writer is done.
            final ArrayList<AppInfo> apps = new ArrayList<>();
        android.os.Handler handler = new android.os.Handler(new android.os.Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (callback != null) {
                    // The list is delivered even when empty, and a null callback simply drops the
                    // result.
                    callback.onAppsLoaded(apps);
                }
                return true;
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                PackageManager packageManager = context.getPackageManager();
                        List<PackageInfo> installedPackages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);

                        for (PackageInfo info : installedPackages) {
                            String[] requestedPermissions = info.requestedPermissions;
                            if (requestedPermissions == null) continue;

                            List<String> strings = Arrays.asList(requestedPermissions);
                            if (strings.contains(permission)) {
                                AppInfo appInfo = new AppInfo();
                                // The label is reloaded through a fresh PackageManager call and
                                // trimmed of surrounding whitespace.
                                appInfo.setName(info.applicationInfo.loadLabel(context.getPackageManager()).toString().trim());
                                appInfo.setPackageName(info.packageName);
                                appInfo.setIcon(info.applicationInfo.loadIcon(packageManager));
                                // Muted starts false and is switched on only when INTERNET is also
                                // requested.
                                appInfo.setMuted(false);

                                if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                                    appInfo.setAlerted(true);
                                }

                                if (strings.contains(Manifest.permission.INTERNET)) {
                                    appInfo.setMuted(true);
                                }

                                // Each matching package triggers another getPackageInfo call for
                                // its services, so the scan costs more as more apps match.
                                markRunningServices(appInfo, appInfo.getPackageName(), activityManager);

                                apps.add(appInfo);
                            }
                        }
                        // The message code is ignored, because the handler only needs the signal
                        // that the scan is done.
                        handler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Synchronous single-package check. It returns null if the package is missing, requests no
     * permissions or does not request the given one. Unlike the loaders, it does not load an icon.
     */
    public AppInfo getAppInfoIfPermitted(String packageName, String permission, ActivityManager activityManager) {

        AppInfo appInfo = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = packageInfo.requestedPermissions;
            if (requestedPermissions == null) return appInfo;

            List<String> strings = Arrays.asList(requestedPermissions);
            if (strings.contains(permission)) {
                appInfo = new AppInfo();
                appInfo.setName(packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString().trim());
                appInfo.setPackageName(packageInfo.packageName);
                appInfo.setMuted(false);

                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    appInfo.setAlerted(true);
                }

                if (strings.contains(Manifest.permission.INTERNET)) {
                    appInfo.setMuted(true);
                }

                markRunningServices(appInfo, appInfo.getPackageName(), activityManager);
            }


        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return appInfo;
    }

    /**
     * Collects launchable apps that do not request RECORD_AUDIO and delivers them asynchronously,
     * like loadAppsWithPermission. It skips this app and any package with no requested
     * permissions, and it does not inspect services.
     */
    public void loadLaunchableAppsWithoutRecordAudio(final AppListCallback callback) {
        final ArrayList<AppInfo> apps = new ArrayList<>();
        android.os.Handler handler = new android.os.Handler(new android.os.Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (callback != null) {
                    callback.onAppsLoaded(apps);
                }
                return true;
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                PackageManager packageManager = context.getPackageManager();
                List<PackageInfo> installedPackages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);

                for (PackageInfo info : installedPackages) {
                    String[] requestedPermissions = info.requestedPermissions;
                    // Packages that request no permissions are skipped here, so they never appear
                    // in the result even though they lack RECORD_AUDIO.
                    if (requestedPermissions == null || context.getPackageName().equalsIgnoreCase(info.packageName))
                        continue;

                    List<String> strings = Arrays.asList(requestedPermissions);
                    if (!strings.contains(Manifest.permission.RECORD_AUDIO)) {
                        AppInfo appInfo = new AppInfo();
                        appInfo.setName(info.applicationInfo.loadLabel(context.getPackageManager()).toString().trim());
                        appInfo.setPackageName(info.packageName);
                        appInfo.setIcon(info.applicationInfo.loadIcon(packageManager));
                        appInfo.setMuted(false);

                        if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                            appInfo.setAlerted(true);
                        }

                        if (strings.contains(Manifest.permission.INTERNET)) {
                            appInfo.setMuted(true);
                        }

                        // Only packages with a launch intent are kept, so every delivered entry
                        // has flagged set to true.
                        if (context.getPackageManager().getLaunchIntentForPackage(appInfo.getPackageName()) != null) {
                            appInfo.setFlagged(true);
                            apps.add(appInfo);
                        }

                    }
                }
                handler.sendEmptyMessage(0);
            }
        }).start();


    }

    /**
     * Same asynchronous pattern and launchable filter as loadLaunchableAppsWithoutRecordAudio, but
     * it keeps apps that request the given permission. It excludes this app and does not mark
     * running services.
     */
    public void loadLaunchableAppsWithPermission(final String permission, final AppListCallback callback) {
        final ArrayList<AppInfo> apps = new ArrayList<>();
        android.os.Handler handler = new android.os.Handler(new android.os.Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (callback != null) {
                    callback.onAppsLoaded(apps);
                }
                return true;
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                PackageManager packageManager = context.getPackageManager();
                List<PackageInfo> installedPackages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);

                for (PackageInfo info : installedPackages) {
                    String[] requestedPermissions = info.requestedPermissions;
                    if (requestedPermissions == null || context.getPackageName().equalsIgnoreCase(info.packageName))
                        continue;

                    List<String> strings = Arrays.asList(requestedPermissions);
                    if (strings.contains(permission)) {
                        AppInfo appInfo = new AppInfo();
                        appInfo.setName(info.applicationInfo.loadLabel(context.getPackageManager()).toString().trim());
                        appInfo.setPackageName(info.packageName);
                        appInfo.setIcon(info.applicationInfo.loadIcon(packageManager));
                        appInfo.setMuted(false);

                        if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                            appInfo.setAlerted(true);
                        }

                        if (strings.contains(Manifest.permission.INTERNET)) {
                            appInfo.setMuted(true);
                        }

                        if (context.getPackageManager().getLaunchIntentForPackage(appInfo.getPackageName()) != null) {
                            appInfo.setFlagged(true);
                            apps.add(appInfo);
                        }

                    }
                }
                handler.sendEmptyMessage(0);
            }
        }).start();


    }

    /**
     * Appends synchronously to the caller's list and fills only the name, package and icon. It
     * leaves muted, alerted and the service fields unset, and does not trim the label.
     */
    public void addAppsWithPermission(ArrayList<AppInfo> apps, String permission, ActivityManager activityManager) {
        PackageManager packageManager = context.getPackageManager();

        List<PackageInfo> installedPackages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);

        for (PackageInfo info : installedPackages) {
            String[] requestedPermissions = info.requestedPermissions;
            if (requestedPermissions == null) continue;

            if (Arrays.asList(requestedPermissions).contains(permission)) {
                AppInfo appInfo = new AppInfo();
                String label = info.applicationInfo.loadLabel(packageManager).toString();
                if (TextUtils.isEmpty(label)) label = "";
                appInfo.setName(label);
                appInfo.setPackageName(info.packageName);
                appInfo.setIcon(info.applicationInfo.loadIcon(packageManager));
                apps.add(appInfo);
            }
        }

    }


    /**
     * Returns the installed app's label, or the text "(unknown)" when the package is not found.
     * String.valueOf turns the CharSequence label into a String.
     */
    public String getAppLabel(String packageName) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        return String.valueOf(ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
    }


}
