/*
 * Holds one folder together with a display size text, which starts as "0" until set, and a hash
 * string; the accessors only store and return these values.
 */
package com.mirerel.cleanerforwhatsapp.media.shared;

import java.io.File;

public class FolderInfo {

    private File folder;
    private String sizeText = "0";
    private String hash;

    public String getSizeText() {
        return sizeText;
    }

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }

    public File getFile() {
        return folder;
    }

    public void setFile(File folder) {
        this.folder = folder;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
