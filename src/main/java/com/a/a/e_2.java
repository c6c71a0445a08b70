package com.a.a;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.a.a.fragment.RequestManagerRetriever;

/**
 * Entry point of the thumbnail loader.
 */
public final class e_2 {

    private e_2() {
    }

    /** The request manager of the activity, which must be a support FragmentActivity. */
    public static RequestManager a(Activity activity) {
        return RequestManagerRetriever.a().get((FragmentActivity) activity);
    }
}
