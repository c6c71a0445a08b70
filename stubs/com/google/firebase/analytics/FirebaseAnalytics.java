// Stand-in for Firebase Analytics, which is not available here. Nothing is sent anywhere: events
// and their parameters go to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** Writes the event and its parameters to the log. */
    public void logEvent(String name, Bundle params) {
        // Any name is logged here, while the SDK drops events whose names are invalid, such as
        // ones over 40 characters.
        StringBuilder text = new StringBuilder(name);
        if (params != null) {
            for (String key : params.keySet()) {
                text.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i("FirebaseAnalytics", text.toString());
    }

    public static class Param {
        public static final String ITEM_NAME = "item_name";
    }

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
    }
}
