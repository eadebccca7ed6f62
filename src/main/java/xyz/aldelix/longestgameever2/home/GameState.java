/*
 * Keeps a player's progress in memory (level refs for normal and easy mode, xp and rank, coins,
 * boss unlock timing, streaks, daily counters and review-prompt state) and writes most changes to
 * the remote store through OnlineData under mUserId. The constructor reconciles the loaded save
 * with the installed version code and today's date, submits leaderboards and arms the daily reset.
 * Level xp is queued by setNextXP, committed when setLevel or setLevelRef reach a new maximum, and
 * shown by a chained bar animation whose rank trails the real one. Blocking network-time fetches
 * run on worker threads, and UI work is sent back to the UI thread.
 */
package xyz.aldelix.longestgameever2.home;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.Games.CurrentGame;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.ViewUtilityFunctions;
import xyz.aldelix.longestgameever2.ads_related.AdsManager;
import xyz.aldelix.longestgameever2.ads_related.ConsentInformation;
import xyz.aldelix.longestgameever2.ads_related.ConsentStatus;
import xyz.aldelix.longestgameever2.ads_related.SurveyManager;
import xyz.aldelix.longestgameever2.animations.ResizeFormatAnimation;
import xyz.aldelix.longestgameever2.animations.TextChangeAnimation;
import xyz.aldelix.longestgameever2.boosts.BoostManager;
import xyz.aldelix.longestgameever2.boosts.quests.QuestManager;
import xyz.aldelix.longestgameever2.bosses.BossButton;
import xyz.aldelix.longestgameever2.bosses.BossElement;
import xyz.aldelix.longestgameever2.bosses.BossFragment;
import xyz.aldelix.longestgameever2.bosses.BossManager;
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.custom_views.PrefabButtonWithCounters;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;
import xyz.aldelix.longestgameever2.online_related.Leaderboards;
import xyz.aldelix.longestgameever2.online_related.OnlineData;
import xyz.aldelix.longestgameever2.online_related.SaveFirebaseAnalytics;
import xyz.aldelix.longestgameever2.online_related.TimeHelper;
import xyz.aldelix.longestgameever2.shop.BillingManager;
import xyz.aldelix.longestgameever2.stats.AchievementManager;
import xyz.aldelix.longestgameever2.stats.StatsFragment;

/**
 * Methods are called from both the UI thread and worker threads. Locks guard the xp-animation
 * flag, the real rank and the boss-unlock start times; other fields are read and written without
 * them.
 */
public class GameState {

    /**
     * Durations in milliseconds of the coin counter and xp bar animations. updateXpBar also waits
     * XP_BAR_ANIMATION_DURATION before chaining its next step, so the bar and counter stay in
     * step.
     */
    private static final int MONEY_BAR_ANIMATION_DURATION = 500;
    private static final int XP_BAR_ANIMATION_DURATION = 500;
    /**
     * Time for the bar to shrink to empty on a display rank-up, and the delay before the rank text
     * changes.
     */
    private static final int LEVEL_UP_XP_BAR_ANIMATION_DURATION = 800;
    /**
     * Margin timeLeftToUnlock subtracts from the server-based remaining time: with 3 seconds or
     * less left, the boss counts as unlocked and 0 is returned.
     */
    private static final int EPSILON_ERROR_TIME = 3; // in secs
    private static final String SOUNDS_PREFERENCES = "sounds";
    /**
     * Once past the level of ref REMINDER_REVIEW_GOOGLE_PLAY_FIRST, review prompts repeat at
     * levels that are multiples of this value. The first prompt fires when the applicable max
     * level ref equals that ref.
     */
    private static final int REMINDER_REVIEW_GOOGLE_PLAY = 250;
    private static final int REMINDER_REVIEW_GOOGLE_PLAY_FIRST = 300;
    /**
     * Seconds the player must stay away after opening the store page before the review counts and
     * REMINDER_REVIEW_GOOGLE_PLAY_REWARD_COINS coins are credited.
     */
    private static final int REMINDER_REVIEW_GOOGLE_PLAY_MINIMUM_TIME = 5; // in secs
    private static final int REMINDER_REVIEW_GOOGLE_PLAY_REWARD_COINS = 15;

    private final AdsManager mAdsManager;
    private final TempGameState mTempGameState;
    /**
     * Key for every OnlineData save, and the id set on Crashlytics and Analytics.
     */
    final String mUserId;
    private final String mPseudo;
    private final String mEmail;
    private final String mName;
    private boolean mNewslettersEnabled;
    /**
     * Once true, reviewGamePopup returns at once. It is set when the store page is opened from the
     * release dialog, or after a long enough return in reviewGameGoStorePagePopup.
     */
    boolean mHasReviewedGooglePlay;
    private final AchievementManager mAchievementManager;
    private final BoostManager mBoostManager;
    private final QuestManager mQuestManager;
    private final BossManager mBossManager;
    private final FirebaseAnalytics mFirebaseAnalytics;
    private BillingManager mBillingManager;
    /**
     * The running game, if any; playSoundSpeaker asks it whether a tagged sound should play.
     */
    private CurrentGame mCurrentLevel = null;
    /**
     * Passed along by the saveValues calls that write xp and max levels.
     */
    private long mFacebookId; // -1 until set
    private int mMaxLevelRefEasy;
    private int mMaxLevelRef;
    /**
     * Stored remotely as the enum ordinal under game_opinion. MEH or DISLIKES stops all later
     * review prompts.
     */
    private GameOpinion mLikesTheGame;
    private int mDateStreak;
    private int mDayStreak;

    /**
     * Rank shown in the upper bar and stats. It rises one step at a time as the xp bar animation
     * reaches each rank's maximum, so it can trail mRankReal.
     */
    private int mRankToDisplay;
    /**
     * Rank computed straight from mXP by updateRealXpLevel, ahead of any animation; getRank
     * returns this one.
     */
    private int mRankReal;
    /**
     * Xp bounds of mRankToDisplay, set by updateXpLevel. The bar shows mXP minus mMinXp out of
     * mMaxXp minus mMinXp.
     */
    private int mMinXp;
    private int mMaxXp;
    /**
     * Upper xp bound of mRankReal. updateRealXpLevel recomputes the real rank only once mXP
     * reaches it.
     */
    private int mMaxRealCurrentXp;
    private int mXP;
    /**
     * updateXpBar subtracts each animated step from this and keeps chaining while it stays above
     * zero.
     */
    private int mPendingXp; // xp not yet shown by the xp bar animation
    /**
     * Xp queued by setNextXP for the level being played. updateXp commits it and sets it back to
     * 0, so it is credited once.
     */
    private int mNextXP=0;
    /**
     * Share of mXP earned from levels. It is recomputed from both max level refs when the
     * installed version code is newer than the saved one.
     */
    private int mXpFromLevels;
    private int mCoins;
    private int mLevelRef;
    private int mLevel;
    /**
     * Item id saved by setItemPurchased while a purchase is pending; updateCoinsAndPurchase puts
     * it back to -1.
     */
    private int mItemPurchased=-1;
    /**
     * Scales getExtraCostPassLevel. It is reset to 0 on a new day, at start-up or by the daily
     * timer.
     */
    private int mExtraCostPassLevel; // used for pass level
    /**
     * Boss being unlocked, or -1 when none; unlockBoss sets this and both start times back to -1.
     */
    private int mBossIdUnlocking;
    /**
     * Unlock start in seconds of the network time source, as saved remotely.
     */
    private long mBossStartedUnlocking;
    /**
     * The same start on the device clock, so timeLeftToUnlock can answer without a network call.
     * It is derived from the server value by setLocalBossStartedUnlocking and timeLeftToUnlock.
     */
    private long mBossStartedUnlockingLocal;
    /**
     * startUnlocking holds the first lock and timeLeftToUnlock holds the second.
     */
    private final Object mBossStartedUnlockingLock = new Object();
    private final Object mBossStartedUnlockingLocalLock = new Object();
    private final long mGameFirstStarted;

    private StatsFragment mStatsFragment;
    private final RelativeLayout mUpperBar;
    /**
     * True until setSessionNotUnique is called; read through isSessionUnique.
     */
    private boolean mIsSessionUnique=true;
    private boolean mHasFinishedGameOnce;
    private boolean mHasSounds;
    private boolean mIsEasyMode;

    /**
     * A single player is shared by all speaker sounds, so a new sound can stop the one before it.
     */
    private MediaPlayer mSpeakersPlayer = null;

    /**
     * Whole seconds left on the wrong-answer countdown, or 0 when none runs; read by
     * getTimerAfterWrongAnswer.
     */
    private int mSecondsLeftBeforeNextQuestionTry=0;
    /**
     * Countdown started by startTimerAfterWrongAnswer, or null once finished. It is kept so that a
     * new start can cancel it.
     */
    private CountDownTimer mTimerBeforeNextQuestionTry;

    final Context mContext;
    private boolean mIsWaitLevelCounterRunning=false;

    /**
     * Per-boss saved values, keyed by the boss id as a decimal string; the whole map is written
     * back on each change.
     */
    private final Map<String, Object> mBossSaves;

    /**
     * Words and level data for the normal-mode max level; resetSavedValuesMaxLevel swaps in empty
     * containers.
     */
    private List<String> mRandomWordsMaxLevel;
    private final List<String> mRandomWordsAppOpen;

    private Map<String, Object> mLevelDataMaxLevel;
    /**
     * App-open copies as loaded. The save methods here write remotely without changing these
     * fields.
     */
    private final Map<String, Object> mLevelDataAppOpen;

    /**
     * Order matters. Fields and managers are set first, then version and date reconciliation,
     * which read mMaxLevelRef, mXP and mFacebookId. updateXpLevel then sets the bounds that the
     * posted bar update reads. The context must be a Home activity, because BoostManager receives
     * it cast to Home.
     */
    public GameState(final String userId, final String pseudo,
                     final String email, final String name, final boolean newslettersEnabled,
                     final boolean hasAds,
                     final boolean hasReviewedGooglePlay, final boolean hasFinishedGameOnce, final boolean isEasyMode,
                     final int levelRef, final int maxLevelRef, final int maxLevelRefEasy, final double circuits, final double circutsTotal, final int coins, final int xp, final int xpFromLevels,
                     final int appVersion, final int totalClicks, final int totalClicksButton, final int totalDistanceWalked, final int differentBossesBeaten, final int timeSpent,
                     final int questionsAnswered, final int textLevelsSkippedPaying, final int totalFlyingTrash, final int totalBlabbermouth,
                     final int retryAchievement, final int translateAchievement,
                     final int boostIdUnlocking, final int bossIdUnlocking,
                     final int dayStreak, final int dateStreak, final int extraCostPassLevel, final int dateLastConnexion,
                     final int rewardedVideosWatched, final int questsCompleted,
                     final int questsSlots,
                     final int likesTheGame,
                     final int[] dataAchievements,
                     final int[] boosts,
                     final long gameFirstStarted, final long dateTodayConnexion,
                     final long boostStartedUnlocking, final long bossStartedUnlocking, final long questTimeStampNewQuests,
                     final List<String> randomWordsAppOpen, final List<String> randomWordsMaxLevel,
                     final Map<String, Object> levelDataAppOpen, final Map<String, Object> levelDataMaxLevel,
                     final Map<String, Object> bossSaves,
                     final Map<String, Integer> quests,
                     final RelativeLayout upperBar, final BossManager bossManager, final Context context) {

        // inits -----------------------
        mTempGameState = new TempGameState();
        mUserId = userId;
        mPseudo = pseudo;
        mEmail = email;
        mName = name;
        mNewslettersEnabled=newslettersEnabled;
        mHasReviewedGooglePlay = hasReviewedGooglePlay;
        // Converts the saved ordinal back to the enum; an index outside GameOpinion throws
        // ArrayIndexOutOfBoundsException.
        mLikesTheGame=GameOpinion.values()[likesTheGame];
        mHasFinishedGameOnce=hasFinishedGameOnce;
        mIsEasyMode=isEasyMode;
        mDateStreak=dateStreak;
        mDayStreak=dayStreak;
        mGameFirstStarted = gameFirstStarted;

        mBossManager = bossManager;

        mCoins = coins;
        mLevelRef = levelRef;
        mMaxLevelRef = maxLevelRef;
        mMaxLevelRefEasy = maxLevelRefEasy;
        mContext=context;

        // The level number is derived from the ref through LevelLoader, and every setter keeps the
        // two paired.
        mLevel = LevelLoader.getLevelFromRef(mLevelRef, mContext);
        mPendingXp = 0;
        mXpFromLevels = xpFromLevels;
        mXP = xp;
        mUpperBar = upperBar;

        // The managers receive this instance while the constructor is still running, so they see
        // the fields assigned above but not those assigned below.
        mAchievementManager = new AchievementManager(context, GameState.this, userId, dataAchievements, maxLevelRef,
                maxLevelRefEasy, totalClicks, totalClicksButton, totalDistanceWalked, differentBossesBeaten, timeSpent,
                questionsAnswered, textLevelsSkippedPaying, totalFlyingTrash, totalBlabbermouth, questsCompleted,
                retryAchievement, translateAchievement, boosts, circutsTotal);
        mBoostManager = new BoostManager(GameState.this, (Home)context, boostIdUnlocking, boostStartedUnlocking, boosts, circuits);
        mQuestManager = new QuestManager(context, GameState.this, quests, questTimeStampNewQuests, questsSlots);

        mBillingManager = new BillingManager(context);

        mBossIdUnlocking=bossIdUnlocking;
        mBossStartedUnlocking = bossStartedUnlocking;
        // mFacebookId is -1 here, so the version reconciliation save below passes -1 as the id.
        mFacebookId=-1;

        // Starts equal to the server start time; setLocalBossStartedUnlocking then converts it to
        // the device clock in the background.
        mBossStartedUnlockingLocal = bossStartedUnlocking;

        mBossSaves = bossSaves;

        mLevelDataAppOpen=levelDataAppOpen;
        mLevelDataMaxLevel=levelDataMaxLevel;

        mRandomWordsAppOpen =randomWordsAppOpen;
        mRandomWordsMaxLevel = randomWordsMaxLevel;

        FirebaseCrashlytics.getInstance().setUserId(userId);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.setUserId(userId);

        mFirebaseAnalytics.setUserProperty("language", GameManager.getLanguageFullCapitalizedString());
        // The language is saved remotely on every start, as well as being set as an analytics
        // property.
        OnlineData.saveValue(mUserId, "language", GameManager.getLanguageFullCapitalizedString());

        try {
            // If the package info is missing, the exception is only printed and the app_version
            // property stays unset.
            mFirebaseAnalytics.setUserProperty("app_version", "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }


        // Stays 0 if the lookup fails, and then the recompute branch below is skipped for any
        // non-negative saved version.
        int versionCode = 0;

        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // notification that the official game is released -----------------
        if(appVersion<=105) {
            PrefabDialog dal = new PrefabDialog(mContext);
            dal.setText(OtherUtilityFunctions.getStringID(mContext, "official_game_released"));
            dal.setPositiveButton(OtherUtilityFunctions.getStringID(mContext, "review_google_play_yes"), v -> {
                mHasReviewedGooglePlay = true;
                OnlineData.saveValue(mUserId, "has_reviewed_google_play", true);


                final String appPackageName = mContext.getPackageName();
                try {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            });
            dal.setNegativeButton(OtherUtilityFunctions.getStringID(mContext, "first_connexion_rate_game_continue"));
            dal.setCancelable(false);

            dal.show();
        }
        // ------------

        if(versionCode>appVersion){ // has been updated -> recompute xp from levels
            mXP-=mXpFromLevels;
            mXpFromLevels = LevelLoader.getTotalXpForRef(mMaxLevelRef,context);
            mXpFromLevels+=LevelLoader.getTotalXpForRef(mMaxLevelRefEasy, context);

            mXP+=mXpFromLevels;

            Map<String,Object> updates = new HashMap<>();
            updates.put("xp",mXP);
            updates.put("xp_from_levels",mXpFromLevels);
            updates.put("app_version", versionCode);

            OnlineData.saveValues(mUserId,updates, mFacebookId);
        }

        // The leaderboard level is the sum of the normal and easy max levels.
        final int totalLevel = LevelLoader.getLevelFromRef(mMaxLevelRef, context) + LevelLoader.getLevelFromRef(mMaxLevelRefEasy, context);
        saveLeaderboards(mXP, totalLevel);

        // Both ranks start equal; after this the display rank only moves through the bar
        // animation.
        mRankReal = getRankFromXp(mXP);
        mRankToDisplay = getRankFromXp(mXP);



        // Day index of the connection time from TimeHelper, compared with the saved
        // last-connection day.
        int date = TimeHelper.getDate(dateTodayConnexion);




        // Same day: the rewarded-video count and the pass-level extra cost carry over. New day:
        // both start from 0 and the new day is saved.
        if(dateLastConnexion==date) {
            mAdsManager = new AdsManager(context, hasAds, userId, rewardedVideosWatched);
            mExtraCostPassLevel = extraCostPassLevel;
        }
        else {
            mAdsManager = new AdsManager(context, hasAds, userId, 0);
            mExtraCostPassLevel = 0;


            Map<String, Object> updates = new HashMap<>();
            updates.put("date_last_connexion", date);
            updates.put("extra_cost_to_pass_level", 0);
            updates.put("rewarded_videos_watched", 0);


            OnlineData.saveValues(mUserId, updates);
        }

        setLocalBossStartedUnlocking();
        // Arms the daily reset for the moment the next day starts, counted from the connection
        // time.
        resetDailyStuff(TimeHelper.timeUntilNextDay(dateTodayConnexion), dateTodayConnexion);

        // display upper bar things ---------------
        mUpperBar.post(() -> {


            // updates top bars -----------------
            final ImageView xpBar = mUpperBar.findViewById(R.id.xp_bar);
            TextView xpCounter = mUpperBar.findViewById(R.id.xp_counter);

            // Clamped at the top of the display rank, so xp already past it shows a full bar until
            // the animation levels up.
            int actualXP = mXP>mMaxXp?mMaxXp-mMinXp:mXP-mMinXp;
            xpCounter.setText("" + actualXP + "/" + (mMaxXp - mMinXp));

            final int xpBarWidth = mContext.getResources().getInteger(R.integer.xp_bar_width);
            // The width grows linearly from xp_bar_width when empty to xp_bar_max_width when full,
            // then is scaled by screen width over bar_initial_width. Example: a half-full bar with
            // widths 10 and 90 gives 10 + 0.5 × 80 = 50 units.
            xpBar.getLayoutParams().width = (int) (OtherUtilityFunctions.getScreenWidth(context) *
                    ((actualXP * (1.0) / (mMaxXp - mMinXp))*
                    (context.getResources().getInteger(R.integer.xp_bar_max_width)-xpBarWidth)+
                    xpBarWidth) / context.getResources().getInteger(R.integer.bar_initial_width));


            updateCoinsBar(mCoins);
        });

        // Sets the display rank's bounds; it must run before the posted bar update reads them.
        updateXpLevel();
        final TextView xpText = mUpperBar.findViewById(R.id.level_xp);
        xpText.setText(mRankToDisplay + "");
        // ---------------------


        // stats fragment after pager is set ---------
        final Runnable[] statsLevel = new Runnable[1];
        // Held in a one-element array so the lambda can post itself again, since a lambda cannot
        // refer to itself by name.
        statsLevel[0] = () -> {

            // The stats fragment's view is made on this same thread, so a wait here would block it
            // for good: the check is posted again instead.
            if (mStatsFragment == null || mStatsFragment.getRootView() == null) { // waits until the stats fragment view exists
                mUpperBar.postDelayed(statsLevel[0], 20);
                return;
            }


            // Uses the max refs current when the stats view first exists, not the values at
            // construction.
            final int totalLevelStats = LevelLoader.getLevelFromRef(mMaxLevelRef, mContext)
                    + LevelLoader.getLevelFromRef(mMaxLevelRefEasy,mContext);
            mStatsFragment.setLevel(totalLevelStats, LevelLoader.getMaxRealLevel(mContext), getMaxLevelRef(false) > 0);
            updateMaxRank(mRankToDisplay);

        };
        mUpperBar.post(statsLevel[0]);
        //------




        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Sounds default to on when the preference was never written.
        mHasSounds = prefs.getBoolean(SOUNDS_PREFERENCES, true);


        SurveyManager.Companion.initCytaTro(this);

    }

    /**
     * Plays a raw resource through the shared player. It returns without sound when sounds are
     * off, when the running game declines the tag, when no raw resource has that name, or when
     * MediaPlayer.create fails.
     */
    public void playSoundSpeaker(String tag, String rawName, final View view, boolean onLoadApp){
        if(!mHasSounds) return;
        if(mCurrentLevel!=null && !mCurrentLevel.playSoundNeeded(tag))
            return;
        // getIdentifier returns 0 for an unknown name, which the next check rejects.
        final int id = view.getResources().getIdentifier(rawName, "raw", mContext.getPackageName());

        if(id<=0)
            return;


        if(mSpeakersPlayer!=null && mSpeakersPlayer.isPlaying()) // make sure other sounds don't overlap
            mSpeakersPlayer.stop();


        mSpeakersPlayer=MediaPlayer.create(mContext,id);
        if(mSpeakersPlayer==null) return;

        mSpeakersPlayer.setVolume(1f,1f);

        // On app load the start waits 2000 ms on a java.util.Timer thread; otherwise the sound
        // plays at once.
        if(onLoadApp){ // specific delay before starting
            new Timer().schedule(new TimerTask(){
                @Override
                public void run() {
                    mSpeakersPlayer.start();
                }
            }, 2000);
        }

        else {
            mSpeakersPlayer.start();
        }

    }

    /**
     * Does nothing when no unlock is running (-1). Otherwise it fetches network time on a new
     * thread, since the call blocks; on a timeout it offers a retry dialog that calls this method
     * again.
     */
    private void setLocalBossStartedUnlocking(){
        if(mBossStartedUnlockingLocal==-1) return;


        // converts the server start time to the local clock
        new Thread(() -> {
            long seconds;
            try {
                seconds = TimeHelper.getTimeStamper().getTimeStampMillis() / 1000L;
                Log.d("time","timeSNTPClient09");

            } catch (InterruptedException | ExecutionException e1) {
                e1.printStackTrace();

                return;
            } catch(TimeoutException e){
                Log.d("time","timeSNTPClient10");

                TimeHelper.noInternetRetryDialog(v -> setLocalBossStartedUnlocking(), mContext);
                return;
            }

            // Shifts the server start by the device-minus-server clock offset. Example: server now
            // 1000, device now 1010 and server start 900 give 1010 − 1000 + 900 = 910.
            final long convert = System.currentTimeMillis() / 1000L - seconds + mBossStartedUnlocking;

            mBossStartedUnlockingLocal=convert;
        }).start();

    }

    /**
     * Must be called before a new max level is reached, because updateMaxLevelRef calls the
     * fragment without a null check. The stats runnable in the constructor polls until this is
     * set.
     */
    public void initalizeStatsFragment(StatsFragment statsFragment){
        this.mStatsFragment=statsFragment;
    }

    /**
     * Moves the display bounds to mRankToDisplay and keeps mMaxRealCurrentXp at least as high.
     */
    private void updateXpLevel(){
        mMinXp=getMinXpForRank(mRankToDisplay);
        mMaxXp = getMaxXpForRank(mRankToDisplay);
        mMaxRealCurrentXp = Math.max(mMaxRealCurrentXp, mMaxXp);
    }

    /**
     * Recomputes the real rank under LOCK_XP_LEVEL, and only once xp reaches the current upper
     * bound. Example: rank 1 spans 0 to 20; at mXP 25 the rank becomes 2 and the bound becomes 45.
     */
    private void updateRealXpLevel(){
        synchronized(LOCK_XP_LEVEL) {
            if (mMaxRealCurrentXp <= mXP) {
                mRankReal = getRankFromXp(mXP);
                mMaxRealCurrentXp = getMaxXpForRank(mRankReal);
            }
        }
    }

    /**
     * Advances the display rank by one and refreshes the stats and upper bar. At 10 and 100 the
     * rank gains a digit, so Home resizes the text.
     */
    private void onLevelXpUp(){
        mRankToDisplay++;
        updateMaxRank(mRankToDisplay);
        if(mRankToDisplay==10 || mRankToDisplay==100)
            ((Home)getContext()).setLevelXpTextSize(mRankToDisplay);
    }


    /**
     * LOCK_XP_ANIMATION guards mActiveXpAnimation, so only one animation chain runs at a time.
     */
    private final Object LOCK_XP_ANIMATION = new Object();
    private final Object LOCK_XP_LEVEL = new Object();
    private boolean mActiveXpAnimation = false;
    /**
     * Animates the bar and counter from actualXP (the shown xp above mMinXp) to mXP clamped to the
     * display rank, then chains itself. Example: rank 1 (0 to 20) with mXP 10 plus 15. It animates
     * 10 to 20, empties the bar, moves to rank 2 (20 to 45) with pending 15 − 10 = 5, animates 0
     * to 5, reaches pending 0 and stops.
     */
    private void updateXpBar(final int actualXP, boolean wasCalledByInternal, boolean justLeveledUp) {

        synchronized(LOCK_XP_ANIMATION) {
            // Outside calls are dropped while a chain runs; the chain picks up their xp through
            // mPendingXp and mXP.
            if (!wasCalledByInternal && mActiveXpAnimation)
                return;

            // A rank-up step must run even with no pending xp left, so the new rank's bar is drawn
            // from empty.
            if(mPendingXp>0 || justLeveledUp)
                mActiveXpAnimation=true;
            else {
                mActiveXpAnimation = false;
                return;
            }
        }

        final ImageView currentXpBar = mUpperBar.findViewById(R.id.xp_bar);
        final TextView xpCounter = mUpperBar.findViewById(R.id.xp_counter);


        // Target position, clamped at the full bar of the display rank.
        int actualXPYCoordinates = mXP>mMaxXp?mMaxXp-mMinXp:mXP-mMinXp;
        xpCounter.setText("" + actualXPYCoordinates + "/" + (mMaxXp-mMinXp));

        TextChangeAnimation xpCounterAnimation = new TextChangeAnimation(xpCounter,actualXP,actualXPYCoordinates,"",
                "/"+(mMaxXp-mMinXp));
        xpCounterAnimation.setDuration(XP_BAR_ANIMATION_DURATION);

        final int xpBarWidth = mContext.getResources().getInteger(R.integer.xp_bar_width);
        final int xpBarNewWidth = (int) (OtherUtilityFunctions.getScreenWidth(mContext) *
                ((actualXPYCoordinates * (1.0) / (mMaxXp - mMinXp))*
                (mContext.getResources().getInteger(R.integer.xp_bar_max_width)-xpBarWidth)+
                xpBarWidth) / mContext.getResources().getInteger(R.integer.bar_initial_width));

        final ResizeFormatAnimation animationXpBar = new ResizeFormatAnimation(currentXpBar, -1, xpBarNewWidth);

        animationXpBar.setDuration(XP_BAR_ANIMATION_DURATION);


        xpCounter.startAnimation(xpCounterAnimation);

        currentXpBar.startAnimation(animationXpBar);

        // Runs when the first animations end, since both use XP_BAR_ANIMATION_DURATION.
        currentXpBar.postDelayed(() -> {

            // filling bar further than loaded -> increase level

            if(mXP>=mMaxXp) {

                final ResizeFormatAnimation animationXpBar1 = new ResizeFormatAnimation(currentXpBar, -1, 0);
                animationXpBar1.setDuration(LEVEL_UP_XP_BAR_ANIMATION_DURATION);

                currentXpBar.startAnimation(animationXpBar1);

                currentXpBar.postDelayed(() -> {

                    onLevelXpUp();
                    updateXpLevel();

                    // Takes off what this step showed; the next step starts from an empty bar.
                    mPendingXp-=actualXPYCoordinates-actualXP;
                    updateXpBar(0, true, true);

                }, LEVEL_UP_XP_BAR_ANIMATION_DURATION);
            }
            else {
                // Continues from the position reached. With nothing pending, the next call clears
                // the active flag and stops.
                mPendingXp-=actualXPYCoordinates-actualXP;
                updateXpBar(actualXPYCoordinates, true, false);
            }

        }, XP_BAR_ANIMATION_DURATION);
    }

    /**
     * Commits the queued level xp to the total, the level share and the pending amount, saves xp
     * with the level refs, and animates from the old position. With nothing queued it adds 0 but
     * still saves and submits leaderboards.
     */
    private void updateXp(){

        int actualXP = mXP;
        mXP+=mNextXP;
        mXpFromLevels+=mNextXP;
        mPendingXp+=mNextXP;


        // The interstitial counter advances by the xp gained, before mNextXP is cleared.
        mAdsManager.updateInterstitial(1*mNextXP);
        mNextXP=0;

        // The real rank is updated before the save, so getRank is current even while the bar still
        // animates.
        updateRealXpLevel();


        final int totalLevel = LevelLoader.getLevelFromRef(mMaxLevelRef, mContext) + LevelLoader.getLevelFromRef(mMaxLevelRefEasy, mContext);
        saveLeaderboards(mXP, totalLevel);

        Map<String,Object> updates = new HashMap<>();
        updates.put("xp",mXP);
        updates.put("xp_from_levels",mXpFromLevels);
        updates.put("levelref", mLevelRef);
        updates.put("maxlevelref",mMaxLevelRef);
        updates.put("maxlevelref_easy",mMaxLevelRefEasy);

        OnlineData.saveValues(mUserId,updates, mFacebookId);

        updateXpBar(actualXP-mMinXp, false, false);
    }

    /**
     * Adds xp that is not tied to a level. mXpFromLevels is left unchanged, and only the xp
     * leaderboard and the xp value are saved.
     */
    public void addXp(int xp){
        int actualXP = mXP;
        mXP+=xp;
        updateRealXpLevel();
        mPendingXp+=xp;
        updateXpBar(actualXP-mMinXp, false, false);

        saveLeaderboard(mXP, Leaderboards.leaderboard_xp);


        Map<String,Object> updates = new HashMap<>();
        updates.put("xp",mXP);
        OnlineData.saveValues(mUserId,updates, mFacebookId);
    }


    /**
     * Animates the coin counter from actualCoins to the current mCoins, so callers change mCoins
     * first and pass the old value.
     */
    private void updateCoinsBar(final int actualCoins){
        final TextView coinsCounter = mUpperBar.findViewById(R.id.money_counter);

        // number animations
        TextChangeAnimation animation = new TextChangeAnimation(coinsCounter,actualCoins,mCoins,"","");
        animation.setDuration(MONEY_BAR_ANIMATION_DURATION);

        coinsCounter.startAnimation(animation);
    }

    /**
     * Only queues the xp; it counts once setLevel or setLevelRef reach a new max level.
     */
    public void setNextXP(int xp){
        this.mNextXP=xp;
    }

    /**
     * A negative increase lowers the total; the counter animates from the old value and the new
     * total is saved.
     */
    public void addCoins(int increase){
        int actualCoins = mCoins;
        mCoins+=increase;
        updateCoinsBar(actualCoins);
        OnlineData.saveValue(mUserId, "coins", mCoins);
    }

    /**
     * A level past the max level of the active mode counts as new progress: the max is raised and
     * the queued xp committed. Otherwise only levelref is saved and the interstitial counter
     * advanced by 1.
     */
    public void setLevel(int level){
        this.mLevel=level;

        // Keeps the ref paired with the new level before the comparison reads mLevel.
        this.mLevelRef = LevelLoader.getRefFromLevel(level,mContext);


        // Checks is level is actually higher than maxLevelRef
        if(LevelLoader.getLevelFromRef(applicableMaxLevelRef(), mContext)<mLevel) {
            // Compares only with the max of the active mode, so in easy mode a level beyond the
            // easy max raises mMaxLevelRefEasy.
            updateMaxLevelRef(mLevelRef);
            updateXp();
        }
        else {
            OnlineData.saveValue(mUserId, "levelref", mLevelRef);
            mAdsManager.updateInterstitial(1);
        }

    }

    /**
     * Works like setLevel but starts from a ref. With waitForLoadApp true, a level that is not new
     * saves nothing and leaves the interstitial counter alone. The review prompt is checked
     * afterwards in every case.
     */
    public void setLevelRef(int ref, final boolean waitForLoadApp){
        this.mLevelRef=ref;
        this.mLevel = LevelLoader.getLevelFromRef(mLevelRef,mContext);
        // Checks is level is actually higher than maxLevelRef


        final int maxLevelRef = applicableMaxLevelRef();
        if(LevelLoader.getLevelFromRef(maxLevelRef,mContext)<mLevel) {
            updateMaxLevelRef(mLevelRef);
            updateXp();
        }

        else if(!waitForLoadApp) {
            OnlineData.saveValue(mUserId, "levelref", mLevelRef);

            mAdsManager.updateInterstitial(1);
        }

        reviewGamePopup();

    }

    /**
     * Max level ref of the mode being played.
     */
    private int applicableMaxLevelRef(){
        return mIsEasyMode?mMaxLevelRefEasy:mMaxLevelRef;
    }

    /**
     * Decides the review prompt when the player stands on the max level of the active mode. It
     * returns at once if the game is already reviewed or the opinion is MEH or DISLIKES.
     */
    private void reviewGamePopup(){
        if(mHasReviewedGooglePlay || mLikesTheGame==GameOpinion.MEH || mLikesTheGame==GameOpinion.DISLIKES) return;

        final int maxLevelRef = applicableMaxLevelRef();

        if(mLevelRef!=maxLevelRef) return;



        // The opinion dialog fires when the max ref equals REMINDER_REVIEW_GOOGLE_PLAY_FIRST, or
        // on every 250th level past that ref's level while the game is unrated. The first test
        // compares a ref, the second a level.
        if(maxLevelRef==REMINDER_REVIEW_GOOGLE_PLAY_FIRST || ((mLevel%REMINDER_REVIEW_GOOGLE_PLAY)==0 && mLikesTheGame==GameOpinion.NOT_RATED_YET && mLevel>LevelLoader.getLevelFromRef(REMINDER_REVIEW_GOOGLE_PLAY_FIRST, mContext))){
            final PrefabDialog dal = new PrefabDialog(mContext);
            dal.setText(OtherUtilityFunctions.getStringID(mContext, "rate_game_question"));
            dal.setCancelable(false);

            final PrefabButton prefabButtonYes = new PrefabButton(mContext);
            // Liking leads to the store-page dialog; MEH and DISLIKES lead to the feedback dialog
            // and stop later prompts.
            prefabButtonYes.setOnClickListener(v -> {
                mLikesTheGame=GameOpinion.LIKES;

                OnlineData.saveValue(mUserId, "game_opinion", GameOpinion.LIKES.ordinal());

                reviewGameGoStorePagePopup();
                dal.dismiss();
            });
            prefabButtonYes.setLayoutParams(new PercentRelativeLayout.LayoutParams(
                    PercentRelativeLayout.LayoutParams.MATCH_PARENT,
                    PercentRelativeLayout.LayoutParams.WRAP_CONTENT));
            prefabButtonYes.setText(OtherUtilityFunctions.getStringID(mContext, "rate_game_like"));


            dal.addViewBottom(prefabButtonYes);

            final PrefabButton prefabButtonMeh = new PrefabButton(mContext);
            prefabButtonMeh.setOnClickListener(v -> {

                mLikesTheGame=GameOpinion.MEH;
                OnlineData.saveValue(mUserId, "game_opinion", GameOpinion.MEH.ordinal());
                reviewGameExplainDislikePopup();
                dal.dismiss();
            });
            prefabButtonMeh.setLayoutParams(new PercentRelativeLayout.LayoutParams(
                    PercentRelativeLayout.LayoutParams.MATCH_PARENT,
                    PercentRelativeLayout.LayoutParams.WRAP_CONTENT));
            prefabButtonMeh.setText(OtherUtilityFunctions.getStringID(mContext, "rate_game_meh"));

            dal.addViewBottom(prefabButtonMeh);

            final PrefabButton prefabButtonDislike = new PrefabButton(mContext);
            prefabButtonDislike.setOnClickListener(v -> {

                mLikesTheGame=GameOpinion.DISLIKES;
                OnlineData.saveValue(mUserId, "game_opinion", GameOpinion.DISLIKES.ordinal());
                reviewGameExplainDislikePopup();
                dal.dismiss();
            });
            prefabButtonDislike.setLayoutParams(new PercentRelativeLayout.LayoutParams(
                    PercentRelativeLayout.LayoutParams.MATCH_PARENT,
                    PercentRelativeLayout.LayoutParams.WRAP_CONTENT));
            prefabButtonDislike.setText(OtherUtilityFunctions.getStringID(mContext, "rate_game_dislike"));

            dal.addViewBottom(prefabButtonDislike);

            dal.show();

        }

        else if((mLevel%REMINDER_REVIEW_GOOGLE_PLAY)==0 && mLevel>LevelLoader.getLevelFromRef(REMINDER_REVIEW_GOOGLE_PLAY_FIRST, mContext)) {

            // Reached only with opinion LIKES on a 250th level past the threshold. It requests the
            // in-app review flow and launches it on success; a failed request shows nothing.
            final ReviewManager manager = ReviewManagerFactory.create(mContext);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    manager.launchReviewFlow(ViewUtilityFunctions.getActivity(mContext), reviewInfo);

                }
            });

        }
    }


    /**
     * Offers the store page. After opening it, the code registers an on-resume callback that
     * checks how long the player was away.
     */
    private void reviewGameGoStorePagePopup(){
        PrefabDialog dal = new PrefabDialog(mContext);
        dal.setText(OtherUtilityFunctions.getStringID(mContext, "review_google_play"));
        dal.setPositiveButton(OtherUtilityFunctions.getStringID(mContext, "review_google_play_yes"), v -> {

            final String appPackageName = mContext.getPackageName();
            try {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }


            // if the app has been quit for a long time -> credit coins
            // the user might have just quit the play store page quickly and might come back during the game
            try {
                // Network time when the store page opens; if it cannot be fetched, no callback is
                // registered and no reward follows.
                final long timeStamp = TimeHelper.getTimeStamper().getTimeStampMillis();
                Runnable yourRunnable = new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // More than 5000 ms away counts as a review: the flag is saved, 15
                            // coins are credited at once, and the counter animates when the thanks
                            // dialog is confirmed. A shorter absence shows this same dialog again.
                            if((TimeHelper.getTimeStamper().getTimeStampMillis()-timeStamp)>REMINDER_REVIEW_GOOGLE_PLAY_MINIMUM_TIME*1000){ // has quit a while -> does not need the function any more

                                mHasReviewedGooglePlay = true;
                                OnlineData.saveValue(mUserId, "has_reviewed_google_play", true);
                                Runnable coinsFunction = updateCoinsAfterWait(REMINDER_REVIEW_GOOGLE_PLAY_REWARD_COINS);

                                ViewUtilityFunctions.getActivity(mContext).runOnUiThread(() -> {
                                    PrefabDialog dal1 = new PrefabDialog(mContext);
                                    dal1.setText(OtherUtilityFunctions.getStringID(mContext, "review_google_play_reviewed"));
                                    dal1.setCancelable(false);

                                    dal1.setPositiveButton(v1 -> coinsFunction.run());


                                    dal1.show();

                                });
                            }
                            else
                                ViewUtilityFunctions.getActivity(mContext).runOnUiThread(dal::show);
                        } catch (InterruptedException | ExecutionException e) {
                            e.printStackTrace();
                        } catch (TimeoutException e) {
                            e.printStackTrace();
                        }
                        // Removes itself after each resume, so the check runs once per opening of
                        // the store page.
                        GameManager.getInstance().removeCallbackOnResume(this);
                    }
                };

                // execute on resume
                GameManager.getInstance().registerCallbackOnResume(yourRunnable);

            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
        });
        dal.setNegativeButton(OtherUtilityFunctions.getStringID(mContext, "review_google_play_no"));
        dal.setCancelable(false);

        dal.show();
    }

    /**
     * Feedback dialog; the positive button opens an email chooser whose body includes the user id.
     */
    private void reviewGameExplainDislikePopup(){
        PrefabDialog dal = new PrefabDialog(mContext);
        dal.setText(OtherUtilityFunctions.getStringID(mContext, "rate_game_dislike_explain"));
        dal.setPositiveButton(OtherUtilityFunctions.getStringID(mContext, "rate_game_dislike_yes"), v -> {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@support.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, OtherUtilityFunctions.getStringID(mContext, "rate_game_dislike_email_title"));
            emailIntent.putExtra(Intent.EXTRA_TEXT, OtherUtilityFunctions.getStringID(mContext, "rate_game_dislike_email_content", mUserId));
            mContext.startActivity(Intent.createChooser(emailIntent, ""));
        });
        dal.setNegativeButton(OtherUtilityFunctions.getStringID(mContext, "rate_game_dislike_no"));
        dal.setCancelable(true);

        dal.show();
    }


    /**
     * Raises the max ref of the active mode, counts a finished level for achievements, and
     * refreshes the stats with the sum of both max levels and the boss fragment with the larger
     * one. mStatsFragment must already be set.
     */
    private void updateMaxLevelRef(int ref){

        mAchievementManager.addLevelDone();
        if(mIsEasyMode)
            mMaxLevelRefEasy = ref;
        else
            mMaxLevelRef=ref;

        final int maxLevelRefEasy = LevelLoader.getLevelFromRef(mMaxLevelRefEasy, mContext);
        final int maxLevelRef = LevelLoader.getLevelFromRef(mMaxLevelRef, mContext);
        final int max = maxLevelRefEasy+maxLevelRef;


        mStatsFragment.setLevel(max, LevelLoader.getMaxRealLevel(mContext), getMaxLevelRef(false) > 0);
        // Pager item 3 is cast to BossFragment.
        BossFragment bossFragment = (BossFragment) ((Home)mContext).getPagerAdapter().getItem(3);
        bossFragment.onUpdateMaxLevelTotal(Math.max(maxLevelRefEasy, maxLevelRef));

    }

    private void updateMaxRank(int rank){
        mStatsFragment.setRank(rank);

        final TextView xpText = mUpperBar.findViewById(R.id.level_xp);
        xpText.setText(rank + "");

    }

    /**
     * Ends a purchase: clears the pending item, applies the coin change, and saves both in one
     * write. Counter and loading-image updates go through runOnUiThread, so this can be called
     * from a worker thread.
     */
    public void updateCoinsAndPurchase(int change){
        this.mItemPurchased=-1;
        int actual = this.mCoins;
        mCoins+=change;

        ViewUtilityFunctions.getActivity(mContext).runOnUiThread(() -> {
            updateCoinsBar(actual);
            ((Home)mContext).setLoadingImage(false);
        });

        Map<String,Object> updates = new HashMap<>();
        updates.put("coins",mCoins);
        updates.put("itempurchased",mItemPurchased);

        OnlineData.saveValues(mUserId,updates);
    }
    /**
     * Saved immediately; updateCoinsAndPurchase clears it.
     */
    public void setItemPurchased(int itemPurchased){
        this.mItemPurchased=itemPurchased;
        OnlineData.saveValue(mUserId, "itempurchased", itemPurchased);
    }

    /**
     * Saves circuits, xp and boss states at once but defers their display. A worker thread waits
     * on finishAlerting until its first element is false, then updates the screen. The caller must
     * clear that flag and notify on the same array, or the display never updates.
     */
    public void updateCircuitsXpBossesState(int circuits, int addedXp, int[] bossesState, final boolean[] finishAlerting){

        final Map<String,Object> updates = new HashMap<>();

        mBoostManager.updateCircuits(circuits, false);
        // Stays 0 when no xp is added, and is only read when addedXp is non-zero.
        int actual = 0;
        if(addedXp!=0) {
            actual = mXP;
            mXP += addedXp;
            mPendingXp+=addedXp;
            saveLeaderboard(mXP, Leaderboards.leaderboard_xp);

            updates.put("xp", mXP);
        }


        // A null bossesState leaves the saved bosses unchanged.
        if(bossesState!=null)
            updates.put("bosses",arrayToList(bossesState));

        OnlineData.saveValues(mUserId,updates, mFacebookId);

        final int finalActual = actual;
        new Thread(() -> {
            try {
                synchronized (finishAlerting) {
                    // Loops so that a wakeup while the flag is still set goes back to waiting.
                    while (finishAlerting[0])
                        finishAlerting.wait();

                    ViewUtilityFunctions.getActivity(mContext).runOnUiThread(() -> {
                        if(circuits!=0)
                            mBoostManager.updateCircuitsDisplay();
                        if(addedXp!=0) {
                            updateRealXpLevel();
                            updateXpBar(finalActual - mMinXp, false, false);
                        }
                    });
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();

    }

    /**
     * Credits and saves the coins now, but returns the counter animation to run later on the UI
     * thread. A change of 0 saves nothing, and the returned animation runs from 0 to the current
     * total.
     */
    public Runnable updateCoinsAfterWait(int change){
        int actual=0;
        if(change!=0) {
            actual=mCoins;
            this.mCoins += change;
            OnlineData.saveValue(mUserId, "coins", mCoins);
        }

        final int finalActual = actual;
        // The old total is captured now, so the later animation starts from the value before this
        // credit.
        return () -> ViewUtilityFunctions.getActivity(mContext).runOnUiThread(() -> updateCoinsBar(finalActual));
    }

    /**
     * Starts a boss unlock on a worker thread. It sends analytics, records the start in both
     * clocks under mBossStartedUnlockingLock, saves it, then calls back to bossElement on the UI
     * thread.
     */
    public void startUnlocking(final int bossId, final BossButton bossButton, double timeToUnlock, int coins, int xp, int levelRequired, BossElement bossElement){

        GameState gameState = GameState.this;

        new Thread(new Runnable() {
            @Override
            public void run() {
                SaveFirebaseAnalytics.sendBossUnlockingEvent(gameState,bossId);

                long timestamp;
                try {
                    synchronized (mBossStartedUnlockingLock) {
                        // If another unlock is recorded and BossManager.bossState reports false
                        // for it, nothing is started.
                        if(mBossIdUnlocking!=-1 && !mBossManager.bossState(mBossIdUnlocking,true))
                            return;
                        try {
                            timestamp = TimeHelper.getTimeStamper().getTimeStampMillis() / 1000L;
                        } catch (TimeoutException e) {
                            // On a timeout, the retry dialog reruns this same runnable on a new
                            // thread.
                            TimeHelper.noInternetRetryDialog(v -> new Thread(this).start(), gameState.getContext());
                            return;
                        }

                        // Both starts are taken together, so the local one matches the server one
                        // to within the fetch time.
                        mBossStartedUnlockingLocal = System.currentTimeMillis()/1000L; // checked client sided
                        mBossStartedUnlocking = timestamp;
                        mBossIdUnlocking = bossId;
                    }


                    Log.d("start unlock",timestamp+"");

                    final Map<String,Object> updates = new HashMap<>();
                    updates.put("boss_unlocking",mBossIdUnlocking);
                    updates.put("boss_started_unlocking",mBossStartedUnlocking);
                    OnlineData.saveValues(mUserId,updates);

                    ViewUtilityFunctions.getActivity(mContext).runOnUiThread(() -> bossElement.afterStartedUnlocking(bossButton,timeToUnlock,coins,xp,bossId,levelRequired));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Returns the seconds left in an unlock lasting unlockingTimeH hours. While time remains, the
     * device-clock start answers without network. Otherwise server time decides, and a positive
     * result re-derives the device start. Example: 0.5 h is 1800 s; a device start of 1000 and now
     * of 2000 leave 800.
     */
    public int timeLeftToUnlock(double unlockingTimeH) {

        synchronized (mBossStartedUnlockingLocalLock) {
            int unlockingTime = (int) Math.round(unlockingTimeH * 3600); // in sec


            if (mBossStartedUnlockingLocal!=-1) {

                long timeLeft = mBossStartedUnlockingLocal + unlockingTime - System.currentTimeMillis() / 1000L;

                if (timeLeft > 0) {
                    return (int) (timeLeft);
                }
            }


            long timeLeft;
            try {
                long timeStamp = TimeHelper.getTimeStamper().getTimeStampMillis() / 1000L;
                timeLeft = mBossStartedUnlocking + unlockingTime - timeStamp;
                // Within EPSILON_ERROR_TIME of the end, the boss counts as unlocked and 0 is
                // returned.
                if (timeLeft - EPSILON_ERROR_TIME > 0) {

                    // Equals device now plus server start minus server now, the same conversion as
                    // in setLocalBossStartedUnlocking.
                    mBossStartedUnlockingLocal = System.currentTimeMillis() / 1000L - unlockingTime + timeLeft; // local clock equivalent of the start time
                    return (int) (timeLeft);
                }
                return 0;
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } //no time stamp -> assume unlocked
            catch (TimeoutException e) {
                TimeHelper.noInternetRetryDialog(null, getContext());
                // Without network, a retry dialog appears and 10 seconds are reported as left.
                return 10;
            }
        }

        // Reached after an interrupted or failed time fetch; the boss then counts as unlocked.
        return 0;

    }


    /**
     * -1 in all three fields means no unlock is in progress; the cleared fields and the new boss
     * states are saved in one write.
     */
    public void unlockBoss(int[] bossesState){
        mBossStartedUnlockingLocal=-1;
        mBossStartedUnlocking=-1;
        mBossIdUnlocking=-1;

        Map<String,Object> updates = new HashMap<>();
        updates.put("boss_unlocking",mBossIdUnlocking);
        updates.put("boss_started_unlocking",mBossStartedUnlocking);


        updates.put("bosses",arrayToList(bossesState));
        OnlineData.saveValues(mUserId,updates);

    }

    public void setCurrentLevel(CurrentGame gameRunning){
        mCurrentLevel=gameRunning;
    }

    /**
     * Stores the id, then resubmits pseudo, xp and both max refs with it.
     */
    public void setFacebookId(long facebookId){
        mFacebookId=facebookId;
        OnlineData.saveValue(mUserId, "facebook_id", facebookId);

        final Map<String,Object> updates = new HashMap<>();
        updates.put("pseudo", mPseudo);
        updates.put("xp", mXP);
        updates.put("maxlevelref", mMaxLevelRef);
        updates.put("maxlevelref_easy", mMaxLevelRefEasy);

        OnlineData.saveValues(mUserId, updates, facebookId);

    }

    public void setNewslettersEnabled(final boolean newslettersEnabled){
        mNewslettersEnabled=newslettersEnabled;
        OnlineData.saveValue(mUserId, "newsletters_enabled", newslettersEnabled);
    }


    /**
     * Stored only in local SharedPreferences, not remotely.
     */
    public void setSoundsEnabled(boolean hasSounds){
        mHasSounds=hasSounds;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(SOUNDS_PREFERENCES, hasSounds);
        editor.apply();
    }

    public void setWaitLevelCounterRunning(boolean isRunning){
        this.mIsWaitLevelCounterRunning=isRunning;
    }

    /**
     * A null value removes an existing entry, while a null for an absent id is stored as a null
     * entry. The whole map is saved after each call.
     */
    public void updateBossSavedValues(Object saveValue, int bossId){
        if(saveValue==null && mBossSaves.containsKey(""+bossId))
            mBossSaves.remove(""+bossId);
        else
            mBossSaves.put(""+bossId,saveValue);

        OnlineData.saveValue(mUserId,"boss_saves",mBossSaves);
    }

    /**
     * Fresh empty containers replace the fields, so references handed out earlier keep their old
     * contents.
     */
    public void resetSavedValuesMaxLevel(){
        mRandomWordsMaxLevel=new ArrayList<>();
        mLevelDataMaxLevel=new HashMap<>();

        OnlineData.saveValue(mUserId,"random_words_max_level",mRandomWordsMaxLevel);
        OnlineData.saveValue(mUserId,"level_data_max_level",mLevelDataMaxLevel);
    }

    /**
     * Clears only the remote copies; getRandomWordsAppOpen and getLevelDataAppOpen still return
     * the values loaded at construction.
     */
    public void resetSavedValuesOpenApp(){
        OnlineData.saveValue(mUserId,"random_words_app_open",new ArrayList<String>());
        OnlineData.saveValue(mUserId,"level_data_app_open",new HashMap<String, Object>());

    }


    /**
     * At the max level the words go to both keys, elsewhere only to the app-open key. The check
     * uses mMaxLevelRef, the normal-mode max, in both modes.
     */
    public void saveRandomWords(List<String> randomWords){
        if(mLevelRef==mMaxLevelRef){
            mRandomWordsMaxLevel = randomWords;
            OnlineData.saveValue(mUserId, "random_words_max_level", randomWords);
        }
        OnlineData.saveValue(mUserId, "random_words_app_open", randomWords);

    }

    /**
     * Unlike saveRandomWords, data at the max level goes only to the max-level key.
     */
    public void saveLevelData(Map<String, Object> levelData){
        if(mLevelRef==mMaxLevelRef){
            mLevelDataMaxLevel=levelData;
            OnlineData.saveValue(mUserId, "level_data_max_level", levelData);
        }
        else{
            OnlineData.saveValue(mUserId, "level_data_app_open", levelData);
        }
    }

    /**
     * Sets the consent status, refreshes the ads manager with it, and saves the status name
     * remotely.
     */
    public void savePersonalizedAds(final boolean value){

        final ConsentInformation consentInformation = ConsentInformation.getInstance(mContext);

        consentInformation.setConsentStatus(value? ConsentStatus.PERSONALIZED:ConsentStatus.NON_PERSONALIZED);
        mAdsManager.updatePersonalizedAds();

        OnlineData.saveValue(mUserId, "personalized_ads", value? ConsentStatus.PERSONALIZED.name():ConsentStatus.NON_PERSONALIZED.name());

    }

    public void setSessionNotUnique(){
        mIsSessionUnique=false;
    }

    /**
     * Requires the context to be a Home activity.
     */
    public void setMainGameSweapableness(final boolean value){
        final Home home = (Home)(mContext);
        home.getViewPager().setSwipeableMainGame(value);
    }

    /**
     * Fetches network time on a worker thread, then submits xp and level with that one timestamp.
     * A timeout offers a retry that reruns the fetch.
     */
    private void saveLeaderboards(final int actualXP, final int actualLevel){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final long timeStampMillis = TimeHelper.getTimeStamper().getTimeStampMillis();
                    saveLeaderboard(actualXP, Leaderboards.leaderboard_xp, timeStampMillis);
                    saveLeaderboard(actualLevel, Leaderboards.leaderboard_level, timeStampMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch(TimeoutException e){
                    TimeHelper.noInternetRetryDialog(v -> new Thread(this).start(), getContext());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void saveLeaderboard(final int value, final Leaderboards leaderboard){
        saveLeaderboard(value, leaderboard, -1);
    }

    /**
     * Submits to the Play Games leaderboards only when GameManager reports the games scope. Errors
     * thrown there are logged, and the remote leaderboard is still saved. A timestamp of 0 or less
     * means one is fetched on a worker thread first.
     */
    private void saveLeaderboard(final int value, final Leaderboards leaderboard, final long timeStamp){

        if(GameManager.hasGameScope(getContext()))
        try {
            switch (leaderboard) {
                case leaderboard_level:
                    Games.getLeaderboardsClient(mContext,
                            GoogleSignIn.getLastSignedInAccount(mContext))
                            .submitScore(mContext.getString(R.string.leaderboard_level_id), value, mPseudo);
                    break;
                case leaderboard_xp:
                    Games.getLeaderboardsClient(mContext,
                            GoogleSignIn.getLastSignedInAccount(mContext))
                            .submitScore(mContext.getString(R.string.leaderboard_xp_id), value, mPseudo);
                    break;
            }
        }
        catch (Error e){ e.printStackTrace(); Log.e("google client", e.toString()); }

        // The stats fragment's leaderboards refresh only once the fragment is set.
        if(mStatsFragment!=null)
            switch(leaderboard){
                case leaderboard_xp:
                    mStatsFragment.updateLeaderboardXp(mUserId);
                    break;
                case leaderboard_level:
                    mStatsFragment.updateLeaderboardLevel(mUserId);
                    break;
            }


        if(timeStamp<=0) {
            new Thread(new Runnable() { // must run on a different thread -> not on main thread
                @Override
                public void run() {
                    try {
                        afterTimeStampReceived(value, leaderboard, TimeHelper.getTimeStamper().getTimeStampMillis());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (TimeoutException e) {
                        TimeHelper.noInternetRetryDialog(v -> new Thread(this).start(), getContext());

                        e.printStackTrace();
                    }
                }
            }).start();
        }
        else{
            afterTimeStampReceived(value, leaderboard, timeStamp);
        }

    }

    /**
     * Encodes value and time in one long that sorts ascending: higher values first, then earlier
     * times. Example: value 2 at 333000 ms gives −(2×10^10 + 10^10 − 1000) = −29999999000, and the
     * same value at a later time is less negative. The tie term stays positive while ms/333 is
     * below 10^10.
     */
    private void afterTimeStampReceived(final int value, final Leaderboards leaderboard, final long timeStampMillis){
        final long negativeValue = -(value*100000l*100000l + (100000l*100000l - timeStampMillis/333l));

        OnlineData.saveLeaderboard(mUserId, leaderboard, negativeValue);
    }




    /**
     * Blocks the button for secondsToWait seconds with a visible countdown, then reattaches
     * callback; a new call cancels the running countdown first. Example: 5 gives a 5000 ms timer
     * ticking each second, and at 4300 ms left the counter reads 4.
     */
    public void startTimerAfterWrongAnswer(final int secondsToWait, final PrefabButtonWithCounters button, final View.OnClickListener callback){

        final PrefabButton prefabButton = button.getButton();

        // A wait of 0 attaches the callback directly and leaves any running countdown untouched.
        if(secondsToWait==0) { // none needed
            prefabButton.setOnClickListener(callback);
            return;
        }

        if(mTimerBeforeNextQuestionTry!=null) { // suppresses current one
            mTimerBeforeNextQuestionTry.cancel();
        }
        // The listener is removed, so taps do nothing while the countdown runs.
        prefabButton.setOnClickListener(null);

        mSecondsLeftBeforeNextQuestionTry = secondsToWait;

        mTimerBeforeNextQuestionTry = new CountDownTimer(secondsToWait * 1000l, 1000l) {
            public void onTick(long millisUntilFinished) {
                button.setTimer(millisUntilFinished, true);
                // Integer division rounds the remaining time down to whole seconds.
                mSecondsLeftBeforeNextQuestionTry=(int)(millisUntilFinished/1000l);
            }

            public void onFinish() {
                prefabButton.setOnClickListener(callback);
                button.removeTimer();
                mSecondsLeftBeforeNextQuestionTry=0;
                mTimerBeforeNextQuestionTry=null;
            }
        };

        mTimerBeforeNextQuestionTry.start();
    }

    /**
     * Saved remotely; through applicableMaxLevelRef, the active max ref switches with the mode.
     */
    public void setGameDifficultyMode(boolean isEasy){
        this.mIsEasyMode=isEasy;
        OnlineData.saveValue(mUserId, "is_easy_mode", isEasy);
    }

    /**
     * Acts only the first time. A mMaxLevelRef of 0 is raised to 1 and saved along with the flag.
     */
    public void setGameFinished(){
        if(!mHasFinishedGameOnce){
            mHasFinishedGameOnce=true;

            Map<String,Object> updates = new HashMap<>();
            updates.put("has_finished_game_once",true);

            if(mMaxLevelRef==0) { // not set yet
                mMaxLevelRef = 1;
                updates.put("maxlevelref", 1);
            }

            OnlineData.saveValues(mUserId,updates, mFacebookId);
        }
    }


    public BillingManager getBillingManager(){ return this.mBillingManager; }

    public QuestManager getQuestManager(){ return this.mQuestManager; }

    public int getTimerAfterWrongAnswer(){
        return mSecondsLeftBeforeNextQuestionTry;
    }

    public AdsManager getAdsManager(){
        return mAdsManager;
    }

    public boolean hasSounds(){
        return mHasSounds;
    }

    public StatsFragment getStatsFragment(){
        return mStatsFragment;
    }

    public AchievementManager getAchievementManager(){
        return mAchievementManager;
    }

    public BoostManager getBoostManager(){
        return mBoostManager;
    }

    public List<String> getRandomWordsMaxLevel(){
        return mRandomWordsMaxLevel;
    }

    public List<String> getRandomWordsAppOpen(){
        return mRandomWordsAppOpen;
    }

    public Map<String, Object> getLevelDataMaxLevel(){
        return mLevelDataMaxLevel;
    }

    public Map<String, Object> getLevelDataAppOpen(){
        return mLevelDataAppOpen;
    }

    public BossManager getBossManager(){
        return mBossManager;
    }

    public FirebaseAnalytics getFirebaseAnalytics(){
        return mFirebaseAnalytics;
    }

    public int getCoins(){
        return this.mCoins;
    }

    public boolean isWaitLevelCounterRunning(){
        return mIsWaitLevelCounterRunning;
    }

    public long getTimeStampGameFirstStarted(){
        return mGameFirstStarted;
    }

    public boolean isNewslettersEnabled(){
        return mNewslettersEnabled;
    }

    public int getRank(){
        return mRankReal;
    }

    /**
     * Compares only with the normal-mode max.
     */
    public boolean isMaxLevel(){
        return mLevelRef==mMaxLevelRef;
    }

    public Context getContext(){
        return mContext;
    }

    /**
     * Returns null when no value is stored for the boss id.
     */
    public Object getSave(int idBoss){
        if(mBossSaves.containsKey(""+idBoss))
            return mBossSaves.get(""+idBoss);
        else
            return null;
    }

    public int getItemPurchased(){
        return this.mItemPurchased;
    }

    public int getLevel(){
        return this.mLevel;
    }

    public int getLevelRef(){
        return this.mLevelRef;
    }

    public int getMaxLevelRef(final boolean easy){
        return easy?mMaxLevelRefEasy:mMaxLevelRef;
    }


    public boolean isGameEasyMode(){
        return this.mIsEasyMode;
    }

    public boolean hasFinishedGameOnce(){
        return this.mHasFinishedGameOnce;
    }

    public String getUserId(){
        return this.mUserId;
    }

    public String getPseudo(){
        return this.mPseudo;
    }

    /**
     * Falls back to the pseudo when no name was given.
     */
    public String getName(){
        return this.mName==null?mPseudo:mName;
    }

    public int getBossIdUnlocking(){
        return this.mBossIdUnlocking;
    }

    public TempGameState getTempGameState(){
        return this.mTempGameState;
    }

    public CurrentGame getCurrentLevel(){
        return this.mCurrentLevel;
    }

    public int getXP(){
        return this.mXP;
    }

    public boolean isSessionUnique(){
        return this.mIsSessionUnique;
    }

    /**
     * Fires when the day ends. It resets the ad counters and the pass-level extra cost, saves the
     * new day index with zeroed counters, and rearms itself for the following day.
     */
    private void resetDailyStuff(long timeUntilNextDay, final long timeStampCurrentDay){

        new CountDownTimer(timeUntilNextDay, 1000l) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {


                mAdsManager.resetDailyStuff();

                // 86,400,000 ms is one day; each run is keyed to the previous day's start, not to
                // the moment it fired.
                final long nextDayTimeStamp = timeStampCurrentDay+86_400_000l;

                int date = TimeHelper.getDate(nextDayTimeStamp);

                resetDailyStuff(86_400_000l, nextDayTimeStamp);

                mExtraCostPassLevel=0;

                Map<String,Object> updates = new HashMap<>();
                updates.put("date_last_connexion",date);
                updates.put("extra_cost_to_pass_level", 0);
                updates.put("rewarded_videos_watched", 0);

                OnlineData.saveValues(mUserId,updates);

            }
        }.start();

    }


    /**
     * The extra cost grows more slowly than the accumulated count and is truncated to int.
     * Example: minimumCost 100 with a count of 1 gives 100 × 0.032832 = 3.28, so 3; a count of 0
     * gives 0.
     */
    public int getExtraCostPassLevel(int minimumCost){
        return (int)(minimumCost*(0.032832*Math.pow(mExtraCostPassLevel,0.63093)));
    }

    /**
     * Accumulates and saves the count; it is reset to 0 each new day.
     */
    public void increaseExtraCostPassLevel(int extraCost){
        mExtraCostPassLevel+=extraCost;
        OnlineData.saveValue(mUserId,"extra_cost_to_pass_level",mExtraCostPassLevel);
    }

    /**
     * Saves only the streak count; the -1 date leaves coins and the streak date unchanged.
     */
    public void saveDayStreak(int dayStreak){
        saveDayStreak(dayStreak, -1,0);
    }

    /**
     * With a date, this also credits coins, animates the counter and records that date as the last
     * streak day, all in one write.
     */
    public void saveDayStreak(int dayStreak, int dateToday, int coins){
        mDayStreak = dayStreak;

        Map<String,Object> updates = new HashMap<>();

        if(dateToday!=-1) {

            int actualCoins = mCoins;
            mCoins+=coins;
            updateCoinsBar(actualCoins);

            mDateStreak=dateToday;

            updates.put("coins",mCoins);
            updates.put("date_last_streak", dateToday);
        }
        updates.put("day_streak", mDayStreak);


        OnlineData.saveValues(mUserId, updates);
    }

    public int getDayStreak(){
        return mDayStreak;
    }


    public int getDateStreak(){
        return mDateStreak;
    }



    /**
     * A rank begins where the previous one ends. Example: rank 3 spans 45 to 75.
     */
    private static int getMinXpForRank(int rank){
        return getMaxXpForRank(rank-1);
    }

    /**
     * Inverts getMaxXpForRank and adds one, giving the rank whose range contains xp. Example: xp 0
     * gives (17.5 − 17.5)/5 + 1 = 1. Xp 20 gives (22.5 − 17.5)/5 + 1 = 2, since 20 is rank 1's
     * upper bound.
     */
    public static int getRankFromXp(int xp){
        return (int)((Math.sqrt(xp*10+306.25)+-17.5)/5)+1;
    }



    /**
     * Boxes the values for OnlineData, such as the boss states list.
     */
    public static List<Integer> arrayToList(int[] values){
        List<Integer> list = new ArrayList<>(values.length);
        for (int value : values)
            list.add(value);

        return list;
    }

    public static List<Double> arrayToList(double[] values){
        final int length = values.length;
        List<Double> list = new ArrayList<>(length);
        for (double value : values)
            list.add(value);

        return list;
    }

    /**
     * Upper xp bound of a rank, 2.5r² + 17.5r: rank 0 ends at 0, rank 1 at 20 and rank 2 at 45.
     */
    private static int getMaxXpForRank(int rank) {
        return (int) (2.5f*rank*rank +17.5f*rank);
    }

}
