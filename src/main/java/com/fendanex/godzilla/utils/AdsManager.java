/*
 * Loads Google Mobile Ads for the given context. The constructor starts SDK initialization, which
 * completes asynchronously and is only logged. Each create method then builds a new default
 * AdRequest and loads one native, interstitial or banner ad. Native and interstitial ad unit ids
 * arrive as string resource ids and are resolved with getString. Results reach the caller only
 * through the listener or callback it supplies.
 */
package com.fendanex.godzilla.utils;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdsManager {
    private Context ctx;

    public AdsManager(Context context) {
        this.ctx = context;
        MobileAds.initialize(ctx, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.d("ADSMOB","Initialization Complete");
            }
        });

    }


    public void createUnifiedAds(int adID, NativeAd.OnNativeAdLoadedListener adLoadListener) {
        // Native load failures are only logged here; the caller's listener hears only about loaded
        // ads.
        AdLoader adLoader = new AdLoader.Builder(ctx, ctx.getString(adID))
                .forNativeAd(adLoadListener)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.d("ADSMOB","Failed To Load Ad" + loadAdError.getMessage());
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .build();

        AdRequest adRequest = new AdRequest.Builder().build();

        adLoader.loadAd(adRequest);
    }

    public void createInterstitialAd(int adID, InterstitialAdLoadCallback adLoadListener) {
        AdRequest adRequest = new AdRequest.Builder().build();

        // Both success and failure are reported to the caller's callback.
        InterstitialAd.load(ctx,
                ctx.getString(adID),
                adRequest,
                adLoadListener);
    }


    /**
     * The banner uses whatever ad unit the AdView already holds; this only requests an ad for it.
     */
    public void createBannerAd(AdView adView) {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
}
