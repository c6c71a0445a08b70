/*
 * Gives callers the request manager bound to an activity's lifecycle, through the shared
 * RequestManagerRetriever; the cast throws for an activity that is not a FragmentActivity.
 */
package com.a.a;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.a.a.fragment.RequestManagerRetriever;

/**
 * Entry point of the thumbnail loader.
 */
public final class ThumbnailLoader {

    private ThumbnailLoader() {
    }

    /** The request manager of the activity, which must be a support FragmentActivity. */
    public static RequestManager with(Activity activity) {
        return RequestManagerRetriever.get().get((FragmentActivity) activity);
    }
}
