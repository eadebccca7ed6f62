// Stand-in for Google Mobile Ads' InterstitialAd: it always loads, and show shows nothing. As
// with the real one, each loaded ad is meant to be shown once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdLoadCallback;

public final class InterstitialAd {

    private InterstitialAd() {
    }

    /** Calls callback.onAdLoaded on the main looper. */
    public static void load(Context context, String adUnitId, AdLoadCallback<InterstitialAd> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new InterstitialAd()));
    }

    public void show(Activity activity) {
    }
}
