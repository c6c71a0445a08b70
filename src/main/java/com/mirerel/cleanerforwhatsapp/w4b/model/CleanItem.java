/*
 * Plain data holder for one cleanable entry, whose fields start as empty strings, zero or false
 * rather than null, so each getter returns a non-null value until a setter stores null.
 */
package com.mirerel.cleanerforwhatsapp.w4b.model;

import java.util.ArrayList;

public class CleanItem {

    String title = "";
    String path = "";
    long size = 0;
    boolean selected = false;
    long modified = 0;
    String count = "0";
    String hash = "";
    ArrayList<String> paths = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    /**
     * Returns the item's own list, not a copy, so changes made by a caller show up in the item.
     */
    public ArrayList<String> getPaths() {
        return paths;
    }

    /**
     * Appends without checking for duplicates, so a path added twice appears twice.
     */
    public void addPath(String path) {
        paths.add(path);
    }
}
