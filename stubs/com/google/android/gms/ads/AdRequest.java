// Stand-in for the Google Mobile Ads SDK ad request, which is not available here. No ad is ever
// served; a request carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
