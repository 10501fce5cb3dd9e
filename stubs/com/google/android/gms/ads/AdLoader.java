// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not rebuilt here.
// This build has no ad service: nothing is loaded and every load reports its failure.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

/**
 * Loads native ads for one ad unit.
 */
public class AdLoader {
    private final AdListener adListener;

    private AdLoader(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Loads no ad: the ad listener is told that the load failed.
     */
    public void loadAd(AdRequest adRequest) {
        // The failure is reported synchronously, before loadAd returns, whereas the SDK reports
        // load results later through its callbacks.
        adListener.onAdFailedToLoad(new LoadAdError(MobileAds.NO_AD_SERVICE));
    }

    public static class Builder {
        private AdListener adListener;

        /** The context and ad unit would address the ad service, which this build lacks. */
        public Builder(Context context, String adUnitId) {
        }

        /** The listener would hear of a loaded native ad; none is ever loaded. */
        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        /** The default options used by the app change nothing without an ad service. */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adListener);
        }
    }
}
