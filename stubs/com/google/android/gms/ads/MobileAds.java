// Stand-in for the Google Mobile Ads SDK entry point (MobileAds), which is not available here and
// whose ad service is not rebuilt. No ad is ever served; calls only go to the log.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    static final String TAG = "AdsStandIn";

    /** Only logs. */
    public static void initialize(Context context, String appId) {
        Log.d(TAG, "initialize " + appId + ": stand-in, no ads are served");
    }
}
