// Stand-in for the Google Mobile Ads SDK interstitial ad, which is not available here. No ad is
// ever served: a load never succeeds, so there is never anything to show; calls go to the log.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Never succeeds here. */
    public void loadAd(AdRequest request) {
        // A missing ad unit id raises no error here, unlike the SDK's loadAd.
        Log.d(MobileAds.TAG, "interstitial " + adUnitId + ": load requested, no ad is served");
    }

    /** Always false here. */
    public boolean isLoaded() {
        return false;
    }

    /** Nothing to show, since nothing is ever loaded. */
    public void show() {
        Log.d(MobileAds.TAG, "interstitial " + adUnitId + ": show requested, nothing loaded");
    }
}
