// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not rebuilt here.
// This build has no ad service: nothing is loaded and every load reports its failure.
package com.google.android.gms.ads;

/**
 * Hears of ad loads; the app overrides what it needs.
 */
public abstract class AdListener {

    /** Called when an ad could not be loaded. */
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
