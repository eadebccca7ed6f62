// Stand-in for Google Mobile Ads' AdLoadCallback: told when an ad has loaded.
package com.google.android.gms.ads;

/**
 * No onAdFailedToLoad here, unlike the real callback, which is also told when loading fails.
 */
public interface AdLoadCallback<AdT> {

    void onAdLoaded(AdT ad);
}
