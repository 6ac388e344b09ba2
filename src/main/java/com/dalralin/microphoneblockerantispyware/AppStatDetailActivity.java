/*
 * Shows the details screen for one app, passed in the "app_statistic" intent extra as an AppInfo.
 * It draws a risk badge from isMuted(), getLevel() and isPinned(), counts two service numbers up
 * from 0, and shows received and sent traffic as a number plus a unit label. onCreate looks up the
 * views, then runs bindRiskState and loadTrafficStats, or shows the no-statistics layout when the
 * extra is absent. On Marshmallow and later, loadTrafficStats sums per-uid mobile and Wi-Fi
 * buckets from NetworkStatsManager on a worker thread and posts the totals back to showTraffic;
 * older releases read a NetworkTraffic snapshot. When permissions are missing, a chain of dialogs,
 * a runtime permission request, the usage-access settings screen and onActivityResult leads back
 * into loadTrafficStats.
 */
package com.dalralin.microphoneblockerantispyware;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalralin.microphoneblockerantispyware.dialog.ConfirmDialog;
import com.dalralin.microphoneblockerantispyware.f.AppInfo;
import com.dalralin.microphoneblockerantispyware.utils.DeviceUtils;
import com.dalralin.microphoneblockerantispyware.utils.NetworkTraffic;

import java.util.ArrayList;
import java.util.Calendar;

public class AppStatDetailActivity extends AppCompatBaseActivity {

    private TextView riskStateView, totalServiceView, runningServicesView, receivedView, dataSentView, disclaimerTitleView, disclaimerDescView, receivedInView, sentInView;
    /**
     * Null when the intent carries no "app_statistic" extra; onCreate then skips the risk and
     * traffic binding and shows the no-statistics layout instead.
     */
    private AppInfo appStat;
    private ImageView riskStateImage;
    private ScrollView scrollView;
    private String packageName;
    private LinearLayout statLayout, noStatLayout;
    /**
     * Set true by bindRiskState only in the safe case, where the disclaimer views are hidden;
     * onClick scrolls to the disclaimer only while this is false.
     */
    private boolean riskSafe = false;

    /**
     * Unit labels come from formatBytes and counters from scaleBytes, which use the same tests, so
     * number and label match; the int cast is lossless because scaleBytes returns at most 1023
     * except for 1024 Tb or more.
     */
    private void showTraffic(long receivedBytes, long sentBytes) {
        receivedInView.setText(formatBytes(receivedBytes));
        sentInView.setText(formatBytes(sentBytes));
        animateReceived((int) scaleBytes(receivedBytes));
        animateDataSent((int) scaleBytes(sentBytes));
    }

    /**
     * Used only for the mobile NetworkStatsManager query in loadTrafficStats; every path other
     * than a mobile type on an older release with READ_PHONE_STATE yields the empty string.
     */
    @SuppressLint("MissingPermission")
    private String getSubscriberId(Context context, int networkType) {
        if (!DeviceUtils.isAboveAndroidPie()) {
            if (DeviceUtils.hasPhoneStatePermission(context)) {
                // Only ConnectivityManager.TYPE_MOBILE returns a subscriber id. Q and later, or a
                // missing permission, also return "".
                if (networkType == ConnectivityManager.TYPE_MOBILE) {
                    return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
                }
                return "";
            }
        }
        return "";
    }

    /**
     * Counts dataSentView up from 0 to last over one second, writing each animated value as text;
     * showTraffic passes the scaled number, so 1.5 MB sent ends on 1.
     */
    private void animateDataSent(int last) {
        ValueAnimator animator = new ValueAnimator();
        animator.setObjectValues(0, last);
        animator.setDuration(1000L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                dataSentView.setText(animation.getAnimatedValue() + "");
            }
        });
        animator.start();
    }

    /**
     * Same count-up as animateDataSent, for receivedView; the unit label beside it is set
     * separately by showTraffic.
     */
    private void animateReceived(int last) {
        ValueAnimator animator = new ValueAnimator();
        animator.setObjectValues(0, last);
        animator.setDuration(1000L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                receivedView.setText(animation.getAnimatedValue() + "");
            }
        });
        animator.start();
    }

    // Value in the largest unit (Kb..Tb) that holds at least one whole unit
    public static long scaleBytes(long bytes) {
        // Zero or negative counts give 0, which formatBytes pairs with the "B" label.
        if (bytes <= 0) {
            return 0;
        }
        double kiloBytes = bytes / 1024.0d;
        double megaBytes = kiloBytes / 1024.0d;
        double gigaBytes = megaBytes / 1024.0d;
        double teraBytes = gigaBytes / 1024.0d;

        // Each quotient is cut to a whole number before the 0.96 test, so a unit passes only with
        // at least one whole unit and the fraction is dropped: 1,572,864 bytes gives 1536 KB, then
        // 1.5 MB, (long) 1.5 = 1 passes, result 1.
        if ((long) teraBytes > 0.96f) {
            return (long) teraBytes;
        } else if ((long) gigaBytes > 0.96f) {
            return (long) gigaBytes;
        } else if ((long) megaBytes > 0.96f) {
            return (long) megaBytes;
        } else if ((long) kiloBytes > 0.96f) {
            return (long) kiloBytes;
        }
        // Below 1024 bytes every quotient truncates to 0, so the raw count comes back unchanged,
        // e.g. 500 stays 500.
        return bytes;
    }

    /**
     * With usage access missing, opens the system usage-access settings and waits for
     * onActivityResult; with it granted, loads traffic at once.
     */
    private void requestUsageAccess() {
        if (!DeviceUtils.hasUsageStatsPermission(this)) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // onActivityResult ignores this request code and the result code and re-checks the
            // permissions itself.
            startActivityForResult(intent, 1);
        } else loadTrafficStats();
    }

    private void requestPhoneStatePermission() {
        boolean permission = requestPermissionsIfNeeded(new String[]{Manifest.permission.READ_PHONE_STATE}, 123);
        // Moves on to usage access when the call returns true. After a request, a grant or a
        // denial moves on through onPermissionsGranted or onPermissionsDenied.
        if (permission)
            requestUsageAccess();
    }

    /**
     * Sets badge text, color and image, starts the badge animation, then starts both service
     * counters; the not-muted case counts as safe and hides the disclaimer.
     */
    private void bindRiskState() {
        Animation usageAnimation = AnimationUtils.loadAnimation(this, R.anim.float_anim);
        if (!appStat.isMuted()) {
            riskStateView.setText(getString(R.string.text_safe_caps));
            riskStateImage.setImageResource(R.drawable.no_risk);
            riskStateView.setTextColor(getResources().getColor(R.color.card_no_risk));
            disclaimerDescView.setVisibility(View.GONE);
            disclaimerTitleView.setVisibility(View.GONE);
            riskSafe = true;
            usageAnimation.setDuration(1000);
        } else {
            // Level 0 is low risk; a positive level is high only when isPinned() is also true,
            // otherwise medium, and a negative level also falls to medium.
            if (appStat.getLevel() == 0) {
                riskStateView.setText(getString(R.string.text_low_risk));
                riskStateView.setTextColor(getResources().getColor(R.color.card_low_risk));
                riskStateImage.setImageResource(R.drawable.low_risk);
            } else if (appStat.getLevel() > 0 && appStat.isPinned()) {
                riskStateView.setText(getString(R.string.text_high_risk));
                riskStateView.setTextColor(getResources().getColor(R.color.card_high_risk));
                riskStateImage.setImageResource(R.drawable.high_risk);
            } else {
                riskStateView.setText(getString(R.string.text_medioum_risk));
                riskStateView.setTextColor(getResources().getColor(R.color.card_med_risk));
                riskStateImage.setImageResource(R.drawable.medium_risk);
            }
        }
        // Starting the animation is posted to the view's queue, so it begins after the current
        // work on the UI thread rather than inside onCreate.
        riskStateImage.setAnimation(usageAnimation);
        riskStateImage.post(new Runnable() {
            @Override
            public void run() {
                usageAnimation.start();
            }
        });
        animateTotalServices();
        animateRunningServices();
    }

    /**
     * Counts totalServiceView from 0 up to appStat.getLevel() over one second, the same level that
     * picks the risk badge.
     */
    private void animateTotalServices() {
        ValueAnimator animator = new ValueAnimator();
        animator.setObjectValues(0, appStat.getLevel());
        animator.setDuration(1000L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                totalServiceView.setText(animation.getAnimatedValue() + "");
            }
        });
        animator.start();
    }

    /**
     * Counts runningServicesView from 0 up to appStat.getThreshold() over one second.
     */
    private void animateRunningServices() {
        ValueAnimator animator = new ValueAnimator();
        animator.setObjectValues(0, appStat.getThreshold());
        animator.setDuration(1000L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                runningServicesView.setText(animation.getAnimatedValue() + "");
            }
        });
        animator.start();
    }

    /**
     * Written by the worker thread in loadTrafficStats and read by the UI-thread callback it
     * posts; each load resets both to 0 before summing.
     */
    long receivedBytes = 0;
    long sentBytes = 0;

    private void loadTrafficStats() {
        // When not muted, traffic is shown as N/A with the unit labels hidden, before any
        // permission check, so no dialog appears in this case.
        if (!appStat.isMuted()) {
            receivedView.setText(getString(R.string.text_na));
            dataSentView.setText(getString(R.string.text_na));
            receivedInView.setVisibility(View.GONE);
            sentInView.setVisibility(View.GONE);
            return;
        } else {
            receivedInView.setVisibility(View.VISIBLE);
            sentInView.setVisibility(View.VISIBLE);
        }

        // An empty or null package name leaves the traffic views with their layout text.
        if (TextUtils.isEmpty(packageName)) return;
        try {
            PackageManager packageManager = getPackageManager();
            // An unknown package throws NameNotFoundException, caught at the end, which leaves the
            // traffic views untouched.
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            int uid = info.uid;
            // On releases where isAboveAndroidPie() is true only usage access is needed; earlier
            // Marshmallow-and-later releases also need READ_PHONE_STATE for the subscriber id, so
            // either gap opens a dialog and stops here.
            if (DeviceUtils.isAtLeastMarshmallow()) {
                if (DeviceUtils.isAboveAndroidPie()) {
                    if (!DeviceUtils.hasUsageStatsPermission(this)) {
                        showUsageAccessDialog();
                        return;
                    }
                } else {
                    if (!DeviceUtils.hasUsageStatsPermission(this) || !DeviceUtils.hasPhoneStatePermission(this)) {
                        showPhonePermissionDialog();
                        return;
                    }
                }
                Thread trafficThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        receivedBytes = 0;
                        sentBytes = 0;
                        NetworkStatsManager statsManager = (NetworkStatsManager) getSystemService(Context.NETWORK_STATS_SERVICE);
                        NetworkStats.Bucket mobileBucket, wifiBucket;
                        // Start 0 is the epoch, so the totals cover all history the system keeps
                        // up to now.
                        long start = 0;
                        Calendar calendar = Calendar.getInstance();
                        long end = calendar.getTimeInMillis();
                        NetworkStats mobileNetwork = statsManager.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE, getSubscriberId(AppStatDetailActivity.this, ConnectivityManager.TYPE_MOBILE), start, end, uid);
                        long mobileRx = 0;
                        long mobileTx = 0;
                        long wifiRx = 0;
                        long wifiTx = 0;
                        mobileBucket = new NetworkStats.Bucket();
                        while (mobileNetwork.hasNextBucket()) {
                            mobileNetwork.getNextBucket(mobileBucket);
                            mobileRx += mobileBucket.getRxBytes();
                            mobileTx += mobileBucket.getTxBytes();
                        }
                        mobileNetwork.close();
                        // Mobile totals are stored first and Wi-Fi is added on top, so the shown
                        // values are the sum of both networks.
                        receivedBytes = mobileRx;
                        sentBytes = mobileTx;

                        NetworkStats wifiNetwork = statsManager.queryDetailsForUid(ConnectivityManager.TYPE_WIFI, "", start, end, uid);
                        wifiBucket = new NetworkStats.Bucket();
                        while (wifiNetwork.hasNextBucket()) {
                            wifiNetwork.getNextBucket(wifiBucket);
                            wifiRx += wifiBucket.getRxBytes();
                            wifiTx += wifiBucket.getTxBytes();
                        }
                        wifiNetwork.close();
                        receivedBytes += wifiRx;
                        sentBytes += wifiTx;
                        // The stats queries run off the UI thread, and views may only change on
                        // it, so the totals are handed back through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showTraffic(receivedBytes, sentBytes);
                            }
                        });
                    }
                });
                trafficThread.start();

            } else {
                receivedBytes = 0;
                sentBytes = 0;
                NetworkTraffic trafficSnapshot = new NetworkTraffic(uid, packageName);

                // A -1 from the snapshot is treated as no data: a zero count with the "B" label is
                // shown and the count-up animation is skipped.
                if (trafficSnapshot.getRxBytes() == -1) {
                    receivedView.setText("0");
                    dataSentView.setText("0");
                    receivedInView.setText("B");
                    sentInView.setText("B");
                    return;
                } else {
                    receivedBytes = trafficSnapshot.getRxBytes();
                    sentBytes = trafficSnapshot.getTxBytes();
                    showTraffic(receivedBytes, sentBytes);
                }
            }
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the unit label with the same truncating tests as scaleBytes, so the two agree for any
     * input: 1,572,864 bytes gives "Mb" beside 1; zero, negative and sub-1024 counts give "B".
     */
    public static String formatBytes(final long bytes) {
        if (bytes <= 0) {
            return "B";
        }

        final double kiloBytes = bytes / 1024.0d;
        final double megaBytes = kiloBytes / 1024.0d;
        final double gigaBytes = megaBytes / 1024.0d;
        final double teraBytes = gigaBytes / 1024.0d;

        if ((long) teraBytes > 0.96f) {
            return "Tb";
        } else if ((long) gigaBytes > 0.96f) {
            return "Gb";
        } else if ((long) megaBytes > 0.96f) {
            return "Mb";
        } else if ((long) kiloBytes > 0.96f) {
            return "Kb";
        }
        return "B";
    }

    /**
     * A grant and a denial both go on to usage access; loadTrafficStats then re-checks every
     * permission it needs and may show a dialog again.
     */
    @Override
    public void onPermissionsGranted(int requestCode, ArrayList<String> perms) {
        requestUsageAccess();
    }

    @Override
    public void onPermissionsDenied(int requestCode, ArrayList<String> perms) {
        requestUsageAccess();
    }

    /**
     * Confirming starts the phone-state request; cancelling does nothing, so the traffic views
     * keep their layout text.
     */
    protected void showPhonePermissionDialog() {
        new ConfirmDialog(AppStatDetailActivity.this, R.string.permission_needed, R.string.app_need_permissions, R.string.allow, R.string.text_cancel, 0) {
            @Override
            public void onConfirm() {
                requestPhoneStatePermission();
            }

            @Override
            public void onCancel() {
            }
        }.show();
    }

    /**
     * Confirming opens usage-access settings, or loads traffic if access is already granted;
     * cancelling leaves the views as they are.
     */
    protected void showUsageAccessDialog() {
        new ConfirmDialog(AppStatDetailActivity.this, R.string.permission_needed, R.string.app_need_permissions_q, R.string.text_ok, R.string.text_cancel, 0) {
            @Override
            public void onConfirm() {
                requestUsageAccess();
            }

            @Override
            public void onCancel() {
            }
        }.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // && binds tighter than ||, so this reads as usage access plus either a release where
        // isAboveAndroidPie() is true or the phone-state permission.
        if (DeviceUtils.isAboveAndroidPie() && DeviceUtils.hasUsageStatsPermission(this) || DeviceUtils.hasPhoneStatePermission(this) && DeviceUtils.hasUsageStatsPermission(this)) {
            loadTrafficStats();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the risk image is handled; on a risky app it scrolls down to the disclaimer, and on
        // a safe app the tap does nothing because the disclaimer is hidden.
        switch (v.getId()) {
            case R.id.ivRiskState:
                if (!riskSafe) {
                    ValueAnimator animator = new ValueAnimator();
                    // The scroll always runs from 0 to the disclaimer title's top over half a
                    // second, whatever the current scroll position.
                    animator.setObjectValues(0, disclaimerTitleView.getTop());
                    animator.setDuration(500);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            scrollView.scrollTo(0, (Integer) animation.getAnimatedValue());
                        }
                    });
                    animator.start();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every view is looked up before bindRiskState and loadTrafficStats run, since both write
        // to these views straight away.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appstatstic_detail_new);
        statLayout = findViewById(R.id.llStat);
        noStatLayout = findViewById(R.id.llNoStat);
        riskSafe = false;
        disclaimerTitleView = findViewById(R.id.tvDesclaimTitle);
        disclaimerDescView = findViewById(R.id.tvDesclaimDesc);
        appStat = getIntent().getParcelableExtra("app_statistic");
        scrollView = findViewById(R.id.scrollView);
        String appName = "";
        if (appStat != null)
            appName = appStat.getName();
        setupActionBar(getString(R.string.title_actbar), getString(R.string.text_statistic) + " " + appName);
        riskStateImage = findViewById(R.id.ivRiskState);
        receivedInView = findViewById(R.id.tvReceivedIn);
        sentInView = findViewById(R.id.tvSentIn);
        // The activity itself is the click listener; its onClick routes by view id.
        riskStateImage.setOnClickListener(this);
        riskStateView = findViewById(R.id.tvRiskState);
        totalServiceView = findViewById(R.id.tvTotalService);
        runningServicesView = findViewById(R.id.tvRunningServices);
        receivedView = findViewById(R.id.tvReceived);
        dataSentView = findViewById(R.id.tvDataSent);
        if (appStat != null) {
            packageName = appStat.getPackageName();
            bindRiskState();
            loadTrafficStats();
        } else {
            statLayout.setVisibility(View.GONE);
            noStatLayout.setVisibility(View.VISIBLE);
        }
        // Logged whether or not the intent carried an app.
        onMicEventLogged("Statistic Screen");
    }
}
