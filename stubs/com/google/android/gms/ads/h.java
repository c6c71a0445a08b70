// Stand-in for the Google Mobile Ads SDK interstitial ad, which is not available here. No ad is
// ever served: a load never succeeds, so there is never anything to show; calls go to the log.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class h {
    private String adUnitId;

    public h(Context context) {
    }

    /** Sets the ad unit id. */
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Load: never succeeds here. */
    public void a(AdRequest request) {
        Log.d(i.TAG, "interstitial " + adUnitId + ": load requested, no ad is served");
    }

    /** Is loaded: always false here. */
    public boolean a() {
        return false;
    }

    /** Show: nothing to show, since nothing is ever loaded. */
    public void b() {
        Log.d(i.TAG, "interstitial " + adUnitId + ": show requested, nothing loaded");
    }
}
