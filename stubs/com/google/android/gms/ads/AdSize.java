// Stand-in for the Google Mobile Ads SDK ad size, which is not available here. No ad is ever
// served; the size only answers its height.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }

    /** 50 dp on this display. */
    public int getHeightInPixels(Context context) {
        // Fixed at 50 dp here, while the SDK's smart banner height varies with screen height.
        return Math.round(50 * context.getResources().getDisplayMetrics().density);
    }
}
