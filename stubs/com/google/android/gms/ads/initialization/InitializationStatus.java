// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not rebuilt here.
// This build has no ad service: nothing is loaded and every load reports its failure.
package com.google.android.gms.ads.initialization;

/**
 * The state of the ad service after initialization. With no ad service it holds nothing.
 */
public final class InitializationStatus {
}
