// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not rebuilt here.
// This build has no ad service: nothing is loaded and every load reports its failure.
package com.google.android.gms.ads;

/**
 * A request for one ad.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            // Holds nothing, unlike the SDK's requests.
            return new AdRequest();
        }
    }
}
