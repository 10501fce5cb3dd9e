// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not rebuilt here.
// This build has no ad service: nothing is loaded and every load reports its failure.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * A banner ad's view. It stays empty, so it takes no room when its size wraps its content.
 */
public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads no banner; the failure is logged.
     */
    public void loadAd(AdRequest adRequest) {
        // Only logs: no listener hears of the failure.
        Log.d("AdView", "Failed to load banner: " + MobileAds.NO_AD_SERVICE);
    }
}
