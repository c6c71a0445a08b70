// Stand-in for the Google Mobile Ads SDK ad size, which is not available here. No ad is ever
// served; the size only answers its height.
package com.google.android.gms.ads;

import android.content.Context;

public final class d_2 {
    /** Smart banner. */
    public static final d_2 g = new d_2();

    private d_2() {
    }

    /** Height in pixels: 50 dp on this display. */
    public int a(Context context) {
        return Math.round(50 * context.getResources().getDisplayMetrics().density);
    }
}
