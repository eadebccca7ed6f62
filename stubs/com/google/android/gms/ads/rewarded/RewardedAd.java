// Stand-in for Google Mobile Ads' RewardedAd: it always loads, and when shown (once) the viewer
// earns the reward at once, without any ad on screen.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public final class RewardedAd {

    private boolean mShown = false;

    private RewardedAd() {
    }

    /** Calls callback.onAdLoaded on the main looper. */
    public static void load(Context context, String adUnitId, AdLoadCallback<RewardedAd> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new RewardedAd()));
    }

    /** The first show calls listener on the main looper with a reward of 1 "reward"; later shows do nothing. */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        if (!mShown) {
            mShown = true;
            // The real ad grants the reward only after the ad has been watched.
            new Handler(Looper.getMainLooper()).post(() -> listener.onUserEarnedReward(new RewardItem(1, "reward")));
        }
    }
}
