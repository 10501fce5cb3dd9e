// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not rebuilt here.
// This build has no ad service: nothing is loaded and every load reports its failure.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

/**
 * Hears how an interstitial ad load ended; the app overrides what it needs.
 */
public abstract class InterstitialAdLoadCallback {

    /** Called when the interstitial ad could not be loaded. */
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
