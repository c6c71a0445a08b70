// Stand-in for the Google Mobile Ads SDK ad listener, which is not available here. No ad is ever
// served, so only the failure callback is ever called.
package com.google.android.gms.ads;

public abstract class a_2 {

    /** Loaded. */
    public void a() {
    }

    /** Failed to load. */
    public void a(int errorCode) {
    }

    public void b() {
    }
}
