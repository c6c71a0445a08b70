// Stand-in for the Google Mobile Ads SDK ad listener, which is not available here. No ad is ever
// served, so only the failure callback is ever called.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
