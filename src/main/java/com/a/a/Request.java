/*
 * Carries one load's inputs, a resource id or a file path, and hands itself with the target view
 * to the RequestManager that made it, which does all the loading.
 */
package com.a.a;

import android.widget.ImageView;

/**
 * One load of a drawable resource ({@link #path} null) or of a file's thumbnail.
 */
public class Request {
    private final RequestManager requestManager;
    final int resId;
    final String path;

    Request(RequestManager requestManager, int resId, String path) {
        this.requestManager = requestManager;
        this.resId = resId;
        this.path = path;
    }

    /** Shows the result in the view once loaded, unless a later request was made for the view. */
    public void into(ImageView view) {
        requestManager.load(this, view);
    }
}
