/*
 * Pairs a display label with a delay in seconds and a selected flag. Only the flag can change
 * after construction.
 */
package com.dalralin.microphoneblockerantispyware.f;

public class SelectableDelay {
    private String label;
    private boolean selected;
    private int seconds;

    /**
     * The label is stored as given and is not derived from value.
     */
    public SelectableDelay(String label, int value, boolean isSelected) {
        this.label = label;
        this.selected = isSelected;
        this.seconds = value;
    }

    public int getSeconds() {
        return seconds;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getLabel() {
        return label;
    }


    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
