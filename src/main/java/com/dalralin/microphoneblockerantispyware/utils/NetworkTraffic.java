package com.dalralin.microphoneblockerantispyware.utils;

import android.net.TrafficStats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Snapshot of sent (tx) and received (rx) byte counters, read once at construction and never
 * refreshed.
 */
public class NetworkTraffic {

    long txBytes = 0L;
    long rxBytes = 0L;
    String tag = null;

    /**
     * Create an instance containing the network traffic for all applications since system boot.
     */
    public NetworkTraffic() {
        this.txBytes = TrafficStats.getTotalTxBytes();
        this.rxBytes = TrafficStats.getTotalRxBytes();
    }

    /**
     * Create an instance containing the network traffic for a specific application UID.
     *
     * @param uid The UID of the application you're interested in.
     * @param tag An identifying tag you want attached to the instance.
     */
    public NetworkTraffic(int uid, String tag) {
        this.txBytes = TrafficStats.getUidTxBytes(uid);
        this.rxBytes = TrafficStats.getUidRxBytes(uid);

        this.tag = tag;
        // TrafficStats reports 0 or a negative value when it has no figure for the UID, so the
        // /proc fallback runs only when neither counter is positive.
        if (txBytes <= 0 && rxBytes <= 0) {
            loadUidCounters(uid);
        }
    }

    /**
     * Try to load traffic data manually from /proc/uid_stat when TrafficStats reports no traffic.
     *
     * @param uid The UID of the application you're interested in.
     */
    private void loadUidCounters(int uid) {
        // Returns early and keeps the TrafficStats values when the directory can't be listed or
        // has no entry for this UID.
        final String UID_STATS_DIR = "/proc/uid_stat/";
        String uidDir = UID_STATS_DIR;

        File uidDirFile = new File(UID_STATS_DIR);
        String[] uidDirFileList = uidDirFile.list();
        if (uidDirFileList == null){
            return;
        }
        List<String> uidList = Arrays.asList(uidDirFileList);

        if (uidList.contains(String.valueOf(uid))) {
            uidDir = UID_STATS_DIR + String.valueOf(uid) + "/";
        } else {
            return;
        }

        File rcvFile = new File(uidDir, "tcp_rcv");
        File sndFile = new File(uidDir, "tcp_snd");

        // Defaults so that a failed open leaves both counters at 0. Both readers open before
        // either read, so if tcp_snd is missing, neither value is read.
        String rcvString = "0";
        String sndString = "0";

        try (BufferedReader rcvReader = new BufferedReader(new FileReader(rcvFile));
             BufferedReader sndReader = new BufferedReader(new FileReader(sndFile))) {
            rcvString = rcvReader.readLine();
            if (rcvString == null) {
                rcvString = "0";
            }
            sndString = sndReader.readLine();
            if (sndString == null) {
                sndString = "0";
            }

        } catch (IOException e) {
        }

        // tcp_snd feeds tx and tcp_rcv feeds rx. A line that isn't a plain number throws
        // NumberFormatException here.
        this.txBytes = Long.valueOf(sndString);
        this.rxBytes = Long.valueOf(rcvString);

    }

    public long getTxBytes() {
        return txBytes;
    }

    public long getRxBytes() {
        return rxBytes;
    }

}
