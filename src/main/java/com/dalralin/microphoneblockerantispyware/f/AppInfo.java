/*
 * Models one app as a Parcelable record: its name, package name, several state flags, a level and
 * threshold pair, and a list of ProcessState entries. Setters fill it in, and getters read it
 * back. writeToParcel and the Parcel constructor are paired, so an AppInfo can be rebuilt field by
 * field on the other side through CREATOR.
 */
package com.dalralin.microphoneblockerantispyware.f;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AppInfo implements Parcelable {
    /**
     * Transient and never written to the parcel, so a copy rebuilt through CREATOR has a null icon
     * until setIcon is called again.
     */
    private transient Drawable icon;
    private String name;
    private String packageName;
    private boolean checked;
    private boolean pinned;

    private ArrayList<ProcessState> processes;
    /**
     * Only setId writes this, and writeToParcel skips it, so a rebuilt copy holds the int default
     * of 0.
     */
    private int id;
    private boolean flagged;
    private boolean muted;
    private boolean alerted;
    private int level;
    private int threshold;

    public AppInfo() {
        processes = new ArrayList<>();
    }


    /**
     * Reads in exactly the order writeToParcel writes: name, packageName, checked, flagged, muted,
     * level, threshold, pinned, processes, alerted. Changing the order on one side only shifts
     * every later read onto the wrong bytes.
     */
    protected AppInfo(Parcel in) {
        name = in.readString();
        packageName = in.readString();
        // Each boolean travels as one byte, and any nonzero byte reads back as true.
        checked = in.readByte() != 0;
        flagged = in.readByte() != 0;
        muted = in.readByte() != 0;
        level = in.readInt();
        threshold = in.readInt();
        pinned = in.readByte() != 0;
        // Each entry is rebuilt through ProcessState.CREATOR, so that class's own field order must
        // also stay matched.
        processes = in.createTypedArrayList(ProcessState.CREATOR);
        alerted = in.readByte() != 0;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setAlerted(boolean isAlerted) {
        this.alerted = isAlerted;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * Still creates an empty process list, so an AppInfo built here returns a non-null list from
     * getProcesses.
     */
    public AppInfo(String name) {
        processes = new ArrayList<>();
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Returns the stored list itself, so adding or removing entries through it changes this
     * AppInfo.
     */
    public ArrayList<ProcessState> getProcesses() {
        return processes;
    }

    public int getLevel() {
        return level;
    }

    public int getThreshold() {
        return threshold;
    }


    public boolean isMuted() {
        return muted;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }


    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(packageName);
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeByte((byte) (flagged ? 1 : 0));
        dest.writeByte((byte) (muted ? 1 : 0));
        dest.writeInt(level);
        dest.writeInt(threshold);
        dest.writeByte((byte) (pinned ? 1 : 0));
        // Writes each entry in turn with that ProcessState's own writeToParcel.
        dest.writeTypedList(processes);
        dest.writeByte((byte) (alerted ? 1 : 0));
    }
}
