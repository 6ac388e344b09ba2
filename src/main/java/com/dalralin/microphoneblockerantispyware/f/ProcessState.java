/*
 * Records a process name with enabled and running flags, and travels inside AppInfo's parcelled
 * list. The name is fixed once set, while the two flags can change through setters.
 */
package com.dalralin.microphoneblockerantispyware.f;

import android.os.Parcel;
import android.os.Parcelable;

public class ProcessState implements Parcelable {
    private boolean enabled;

    private boolean running;
    private String name;


    /**
     * Reads two flag bytes and then the name, in the same order writeToParcel writes them.
     */
    protected ProcessState(Parcel in) {
        enabled = in.readByte() != 0;
        running = in.readByte() != 0;
        this.name = in.readString();
    }

    /**
     * AppInfo's createTypedArrayList uses this to rebuild each list entry.
     */
    public static final Creator<ProcessState> CREATOR = new Creator<ProcessState>() {
        @Override
        public ProcessState createFromParcel(Parcel in) {
            return new ProcessState(in);
        }

        @Override
        public ProcessState[] newArray(int size) {
            return new ProcessState[size];
        }
    };

    public ProcessState(boolean enabled, boolean running, String name) {
        this.enabled = enabled;
        this.running = running;
        this.name = name;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 1 for true and 0 for false, then the name, and the Parcel constructor must read
        // them in that order.
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte((byte) (running ? 1 : 0));
        dest.writeString(name);
    }
}
