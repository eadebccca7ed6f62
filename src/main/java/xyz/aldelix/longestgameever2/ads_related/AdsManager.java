/*
 * Keeps one loaded interstitial and one loaded rewarded ad and decides when each may be shown.
 * Progress points passed to updateInterstitial pile up while the player has ads; once they reach
 * the threshold and an interstitial is ready, it is shown on the UI thread, the count restarts and
 * the next one is requested. showRewardedVideo hands out the ready rewarded ad while today's limit
 * is not reached, and its reward callback pays coins, counts and saves the view, and refreshes the
 * shop's rewarded box. mHasAds gates only the interstitial side; removeAds clears it and saves
 * that online.
 */
package xyz.aldelix.longestgameever2.ads_related;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.ViewUtilityFunctions;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.Home;
import xyz.aldelix.longestgameever2.online_related.OnlineData;
import xyz.aldelix.longestgameever2.online_related.SaveFirebaseAnalytics;
import xyz.aldelix.longestgameever2.shop.ShopFragment;

/**
 * The game's side of ads: the banner, an interstitial shown each time enough progress points
 * are gathered (only while the player has ads), and the shop's rewarded videos (5 a day, paying
 * coins). Loaded ads are used once and the next one is loaded at once.
 */
public class AdsManager {

    /**
     * Ad unit ids passed to every load request of each kind.
     */
    private static final String INTERSTITIAL_AD_UNIT_ID = "YOUR_ADMOB_INTERSTITIAL_ID";
    private static final String REWARDED_AD_UNIT_ID = "YOUR_ADMOB_REWARDED_ID";
    // Progress points (levels, xp, boss rewards) between two interstitials. A boss adds at most
    // this much (BossManager), so a won boss can show one at once.
    private static final int INTERSTITIAL_POINTS = 200;
    /**
     * Once mRewardedVideosWatched reaches this, showRewardedVideo does nothing until
     * resetDailyStuff sets the count back to 0.
     */
    private static final int MAX_REWARDED_VIDEOS_PER_DAY = 5;
    // Coins for each reward unit of a watched video.
    private static final int REWARDED_VIDEO_COINS = 5;

    private final Context mContext;
    private final String mUid;
    /**
     * False after the purchase; then no interstitial is loaded, kept or shown, while rewarded
     * videos still are.
     */
    private boolean mHasAds;
    private int mRewardedVideosWatched;
    /**
     * Points gathered since the last interstitial; held only in memory, so every new instance
     * starts from 0.
     */
    private int mInterstitialPoints = 0;
    /**
     * Ready ads, or null while one loads; each is cleared before it is shown, so the same ad is
     * never shown twice.
     */
    private InterstitialAd mInterstitialAd = null;
    private RewardedAd mRewardedAd = null;

    /**
     * rewardedVideosWatched is today's saved count; both loads start at once, the interstitial one
     * only when hasAds is true.
     */
    public AdsManager(Context context, boolean hasAds, String uid, int rewardedVideosWatched) {
        mContext = context;
        mHasAds = hasAds;
        mUid = uid;
        mRewardedVideosWatched = rewardedVideosWatched;
        loadInterstitial();
        loadRewardedVideo();
    }

    public boolean hasAds() {
        return mHasAds;
    }

    /**
     * After the remove-ads purchase: saved online, no more banner nor interstitial, and the shop
     * shows the purchase as owned.
     */
    public void removeAds() {
        mHasAds = false;
        // A loaded interstitial is dropped here, and loadInterstitial's callback checks mHasAds
        // again so one arriving later is not kept.
        mInterstitialAd = null;
        OnlineData.saveValue(mUid, OnlineData.USER_HAS_ADS, false);
        ShopFragment shopFragment = getShopFragment();
        if (shopFragment != null) shopFragment.removeAds();
    }

    public void loadAndSetAdsOnView(AdView adView) {
        // The stand-in banner has nothing to load: it is only shown.
        adView.setVisibility(View.VISIBLE);
    }

    /**
     * Height of a smart banner: 32 dp on screens up to 400 dp high, 50 dp up to 720 dp, 90 dp
     * above.
     */
    public static int getAdViewHeightInPx(Activity activity) {
        int screenHeightDp = ViewUtilityFunctions.getScreenHeightInDP(activity);
        // E.g. a 640 dp tall screen gets 50 dp, which is 150 px at density 3.
        int heightDp = screenHeightDp <= 400 ? 32 : screenHeightDp <= 720 ? 50 : 90;
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp,
                activity.getResources().getDisplayMetrics());
    }

    /**
     * Adds progress points; at INTERSTITIAL_POINTS the loaded interstitial is shown.
     */
    public void updateInterstitial(int points) {
        if (!mHasAds) return;
        // Points keep adding while no interstitial is loaded, so one shows on the first call after
        // it arrives.
        mInterstitialPoints += points;
        if (mInterstitialPoints >= INTERSTITIAL_POINTS && mInterstitialAd != null) {
            mInterstitialPoints = 0;
            // A final local is needed because the field is cleared and a new load starts before
            // the posted show runs.
            final InterstitialAd interstitialAd = mInterstitialAd;
            mInterstitialAd = null;
            Activity activity = ViewUtilityFunctions.getActivity(mContext);
            // show is posted to the UI thread, so callers of updateInterstitial need not be on it.
            activity.runOnUiThread(() -> interstitialAd.show(activity));
            loadInterstitial();
        }
    }

    /**
     * The consent changed: the ads are requested again, with the status in ConsentInformation.
     */
    public void updatePersonalizedAds() {
        // Ads loaded under the old consent are dropped, so none of them is ever shown.
        mInterstitialAd = null;
        mRewardedAd = null;
        loadInterstitial();
        loadRewardedVideo();
    }

    // A new day: the daily count of rewarded videos starts again.
    public void resetDailyStuff() {
        mRewardedVideosWatched = 0;
        updateShopRewardedVideos();
    }

    public int getRewardedVideoWatched() {
        return mRewardedVideosWatched;
    }

    public boolean hasRewardedVideoLoaded() {
        return mRewardedAd != null;
    }

    // Coins paid for one watched video.
    public int getCurrentRewardedVideoRate() {
        return REWARDED_VIDEO_COINS;
    }

    /**
     * Shows the loaded video. The reward pays its amount times the rate in coins, counts the
     * video for today and refreshes the shop.
     */
    public void showRewardedVideo() {
        // With no loaded video or today's limit reached, nothing happens and the shop is not
        // refreshed.
        if (mRewardedAd == null || mRewardedVideosWatched >= MAX_REWARDED_VIDEOS_PER_DAY) return;
        final RewardedAd rewardedAd = mRewardedAd;
        // Cleared before showing, so a second tap cannot show the same ad again.
        mRewardedAd = null;
        rewardedAd.show(ViewUtilityFunctions.getActivity(mContext), reward -> {
            // E.g. a reward amount of 2 pays 5 * 2 = 10 coins.
            int coins = getCurrentRewardedVideoRate() * reward.getAmount();
            mRewardedVideosWatched++;
            OnlineData.saveValue(mUid, OnlineData.USER_REWARDED_VIDEOS_WATCHED, mRewardedVideosWatched);
            GameState gameState = GameManager.getInstance().getGameState();
            gameState.addCoins(coins);
            SaveFirebaseAnalytics.sendRewardedVideoDoneEvent(gameState, coins);
            updateShopRewardedVideos();
        });
        // Refreshed at once so the shop sees no loaded video; the reward callback refreshes it
        // again after paying.
        updateShopRewardedVideos();
        // The next video is requested while this one plays.
        loadRewardedVideo();
    }

    private void loadInterstitial() {
        if (!mHasAds) return;
        InterstitialAd.load(mContext, INTERSTITIAL_AD_UNIT_ID, new AdLoadCallback<InterstitialAd>() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                // Checked again on arrival because removeAds may have run since the load began.
                if (mHasAds) mInterstitialAd = ad;
            }
        });
    }

    private void loadRewardedVideo() {
        RewardedAd.load(mContext, REWARDED_AD_UNIT_ID, new AdLoadCallback<RewardedAd>() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                // Each arrival replaces the held ad and tells the shop a video is ready.
                mRewardedAd = ad;
                updateShopRewardedVideos();
            }
        });
    }

    // The shop's fragment once Home's pager exists, or null.
    private ShopFragment getShopFragment() {
        // Only a Home context has the pager, and its SHOP_TAB item is cast to ShopFragment.
        if (!(mContext instanceof Home) || ((Home) mContext).getPagerAdapter() == null) return null;
        return (ShopFragment) ((Home) mContext).getPagerAdapter().getItem(Home.SHOP_TAB);
    }

    private void updateShopRewardedVideos() {
        ShopFragment shopFragment = getShopFragment();
        // Before its view exists the shop draws the box itself.
        if (shopFragment != null && shopFragment.getView() != null) {
            ((Home) mContext).runOnUiThread(shopFragment::setRewardedVideosState);
        }
    }
}
