/*
 * Plain data holder for one cleaning option keyed by an int type code; its fields start at zero,
 * an empty label or false until a setter changes them, and the accessors only store and return
 * values.
 */
package com.mirerel.cleanerforwhatsapp.w4b.model;

public class CleanOption {

    int type = 0;
    String label = "";
    long size = 0;
    int count = 0;
    boolean enabled = false;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
