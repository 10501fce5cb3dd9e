// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not rebuilt here.
// This build has no ad service: nothing is loaded and every load reports its failure.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Entry point of the ad service.
 */
public final class MobileAds {

    /** Shown in every failed load: there is no ad service in this build. */
    static final String NO_AD_SERVICE = "no ad service in this build";

    private MobileAds() {
    }

    /**
     * Nothing needs starting, so the listener hears at once that initialization is complete.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // The status is empty, whereas the SDK's status maps each adapter to its state.
        listener.onInitializationComplete(new InitializationStatus());
    }
}
