// Stand-in for the Google Mobile Ads SDK banner view (AdView), which is not available here. No ad
// is ever served: every load fails with "no fill" on the main thread; calls go to the log.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    /** The SDK's "no fill" error code. */
    static final int ERROR_CODE_NO_FILL = 3;

    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    /**
     * The size is ignored here; the SDK keeps it, and its loadAd throws if no size was set.
     */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Posts a failure to the main thread. The listener is read when the post runs, because
     * callers set it right after starting the load.
     */
    public void loadAd(AdRequest request) {
        Log.d(MobileAds.TAG, "banner " + adUnitId + ": load requested, no ad is served");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
