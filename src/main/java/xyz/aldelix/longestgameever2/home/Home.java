/*
 * Main home screen of the game, shown as a five-tab pager (shop, boosts, main game, bosses,
 * stats). On creation it builds the GameState from the launching intent's extras, using default
 * values on a first connection, and hands it to GameManager. It then wires up the Play Games
 * popups, the two survey SDKs and the tab pager. The pager adapter creates each tab fragment on
 * first use and caches it, and the page listener swaps tab icons and tells each TabFragment when
 * it gains or loses focus. Play time, touches, boss and level results are fed back into GameState,
 * and restarting always relaunches StartupActivity in a fresh task and ends the process.
 */
package xyz.aldelix.longestgameever2.home;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.material.tabs.TabLayout;
import com.pollfish.Pollfish;
import com.pollfish.builder.Params;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import theoremreach.com.theoremreach.TheoremReach;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.Games.GamePlayFragment;
import xyz.aldelix.longestgameever2.Games.LoadGames.PermissionHandler;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.StartupActivity;
import xyz.aldelix.longestgameever2.ads_related.PolicyInformation;
import xyz.aldelix.longestgameever2.ads_related.SurveyManager;
import xyz.aldelix.longestgameever2.boosts.BoostsFragment;
import xyz.aldelix.longestgameever2.bosses.BossFragment;
import xyz.aldelix.longestgameever2.bosses.BossManager;
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;
import xyz.aldelix.longestgameever2.shop.ShopFragment;
import xyz.aldelix.longestgameever2.stats.StatsFragment;

public class Home extends TLGEActivity {
    /**
     * Tab layout resources, in the same order as the tab index constants below; its length also
     * sizes the highlight counters and the adapter's fragment cache.
     */
    private static final int[] TAB_VIEWS = {R.layout.tab_shop, R.layout.tab_boosts, R.layout.tab_game_play, R.layout.tab_achievements, R.layout.tab_leaderboard};

    public static final int SHOP_TAB = 0;
    public static final int BOOSTS_TAB = 1;
    public static final int MAINGAME_TAB = 2;
    public static final int BOSS_TAB = 3;
    public static final int STATS_TAB = 4;

    /**
     * Request codes for sub-activities whose results are handled in onActivityResult.
     */
    public static final int BOSS_COMPLETE = 2001;
    public static final int LEVEL_COMPLETE = 2002;

    private TabLayout mTabLayout;
    private RelativeLayout mUpperBar;
    private RelativeLayout mRootView;
    /**
     * Per-tab count of pending highlight requests; a tab's badge stays visible while its count is
     * above zero.
     */
    private final int[] mHighlights = new int[TAB_VIEWS.length];
    private HomePagerAdapter mPagerAdapter;

    private LockableViewPager mHomePager = null;

    /**
     * Index of the tab currently shown, or -1 before the first page selection, in which case there
     * is no previous tab icon to reset.
     */
    private int mCurrentFragment = -1;

    /**
     * Set in onCreate and read by the play-time timer and by dispatchTouchEvent, which checks it
     * for null because touches can be dispatched before it is assigned.
     */
    GameState mGameState;

    /**
     * Builds the Pollfish parameters in reward and offerwall mode and forwards every survey event
     * to SurveyManager, passing this activity where the callback needs it; onResume calls this on
     * each resume.
     */
    private void initPollFish() {
        Params params = new Params.Builder("YOUR_POLLFISH_API_KEY")
        .rewardMode(true)
        .offerwallMode(true)
        .releaseMode(true)
        .pollfishClosedListener(SurveyManager.Companion::onPollfishClosed)
        .pollfishSurveyCompletedListener(surveyInfo -> {
            // A completed survey is credited through the same SurveyManager entry point as the
            // TheoremReach reward listener in onCreate.
            SurveyManager.Companion.onCompletedSurvey(surveyInfo.getRewardValue(), this);
        })
        .pollfishOpenedListener(SurveyManager.Companion::onPollfishOpened)
        .pollfishSurveyReceivedListener(surveyInfo -> {
            SurveyManager.Companion.onPollfishReceivedSurvey(surveyInfo, this);
        })
        .pollfishSurveyNotAvailableListener(() -> {
            SurveyManager.Companion.onPollfishSurveyNotAvailable(this);
        })
        .pollfishUserRejectedSurveyListener(() -> {
            SurveyManager.Companion.onPollfishUserRejectedSurvey(this);
        })
        .build();
        Pollfish.initWith(this, params);
    }

    /**
     * Requests are counted, so two callers highlighting the same tab need two setTabNotHighlighted
     * calls before the badge hides. Only the upper bound of the index is checked here.
     */
    public void setTabHighlighted(final int tab) {
        if (tab >= mTabLayout.getTabCount()) {
            throw new IllegalArgumentException("tab number " + tab + " does not exist!");
        }

        ++mHighlights[tab];

        // Posted to the UI thread, so this may be called from a background thread; the counter
        // itself is updated on the calling thread.
        runOnUiThread(() -> mTabLayout.getTabAt(tab).getCustomView().findViewById(R.id.notif_tab).setVisibility(View.VISIBLE));
    }

    /**
     * Decrements the tab's counter and hides the badge only when it reaches exactly zero. For
     * example, counts 2 → 1 leave it visible and 1 → 0 hide it.
     */
    public void setTabNotHighlighted(final int tab) {
        if (tab >= mTabLayout.getTabCount()) {
            throw new IllegalArgumentException("tab number " + tab + " does not exist!");
        }

        if (--mHighlights[tab] == 0) {
            mTabLayout.getTabAt(tab).getCustomView().findViewById(R.id.notif_tab).setVisibility(View.INVISIBLE);
        } else if (mHighlights[tab] < 0) {
            mHighlights[tab] = 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // restartGame ends the process, so nothing after this line runs in that case.
        if(!GameManager.ON_CREATE_FIRST_TIME_HOME) {
            restartGame(getBaseContext());
        }

        // Window features have to be requested before setContentView, which is why this comes
        // before the layout is inflated.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_home);

        mTabLayout = findViewById(R.id.homeTabBar);
        mHomePager = findViewById(R.id.homePager);
        mUpperBar = findViewById(R.id.upperBar);
        // The parent of the upper bar serves as the root layout; it hosts Play Games popups and is
        // used to post work after layout.
        mRootView = (RelativeLayout) mUpperBar.getParent();

        // Popups are attached only when the game scope is granted; an Error thrown by the Games
        // client is logged rather than allowed to stop the activity from starting.
        if (GameManager.hasGameScope(this)) {
            try {
                GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(this);
                GamesClient gamesClient = Games.getGamesClient(this, lastAccount);
                gamesClient.setViewForPopups(mRootView);
            } catch (Error e) {
                e.printStackTrace();
                Log.e("google client", e.toString());
            }
        }


        Intent permissionsIntent = getIntent();
        // Without the extra the game restarts from StartupActivity and the process exits, so the
        // casts below never see a missing "firstconnection" value.
        if(!permissionsIntent.hasExtra("firstconnection")) {
            Home.restartGame(this);
        }
        boolean isfc = (boolean)permissionsIntent.getSerializableExtra("firstconnection");

        // On a first connection only the identity fields, the newsletter flag, the app version and
        // the two timestamps come from the intent. Every counter, list and map starts empty or at
        // its default, and the boss list is empty.
        if(isfc) {
            mGameState = new GameState((String) permissionsIntent.getSerializableExtra("uid"),
                    (String) permissionsIntent.getSerializableExtra("pseudo"),
                    (String) permissionsIntent.getSerializableExtra("email"),
                    (String) permissionsIntent.getSerializableExtra("name"),
                    (boolean) permissionsIntent.getSerializableExtra("newsletters_enabled"),
                    true,
                    false,
                    false,
                    true,
                    1,
                    0,
                    1,
                    0.0,
                    0.0,
                    0,
                    0,
                    0,
                    (int) permissionsIntent.getSerializableExtra("app_version"),
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    -1,
                    -1,
                    1,
                    1,
                    0,
                    0,
                    0,
                    0,
                    0,
                    GameOpinion.NOT_RATED_YET.ordinal(),
                    new int[0],
                    new int[0],
                    (long)permissionsIntent.getSerializableExtra("gamestarted"),
                    (long)permissionsIntent.getSerializableExtra("date_today_connexion"),
                    -1L,
                    -1L,
                    0L,
                    new ArrayList<String>(),
                    new ArrayList<String>(),
                    new HashMap<String, Object>(),
                    new HashMap<String, Object>(),
                    new HashMap<String, Object>(),
                    new HashMap<>(),
                    mUpperBar,
                    new BossManager(this, this, new int[0]),
                    this);
        } else {
            // Otherwise every saved field is read from an extra of the same name; the primitive
            // casts unbox, so each of these extras must be present or a NullPointerException is
            // thrown here.
            mGameState = new GameState((String) permissionsIntent.getSerializableExtra("uid"),
                    (String) permissionsIntent.getSerializableExtra("pseudo"),
                    (String) permissionsIntent.getSerializableExtra("email"),
                    (String) permissionsIntent.getSerializableExtra("name"),
                    (boolean) permissionsIntent.getSerializableExtra("newsletters_enabled"),
                    (boolean) permissionsIntent.getSerializableExtra("hasads"),
                    (boolean) permissionsIntent.getSerializableExtra("has_reviewed_google_play"),
                    (boolean) permissionsIntent.getSerializableExtra("has_finished_game_once"),
                    (boolean) permissionsIntent.getSerializableExtra("is_easy_mode"),
                    (int) permissionsIntent.getSerializableExtra("levelref"),//levelref
                    (int) permissionsIntent.getSerializableExtra("maxlevelref"),//maxlevelref
                    (int) permissionsIntent.getSerializableExtra("maxlevelref_easy"),
                    (double) permissionsIntent.getSerializableExtra("circuits"),//circuits
                    (double) permissionsIntent.getSerializableExtra("total_circuits"),//total circuits
                    (int) permissionsIntent.getSerializableExtra("coins"),//coins
                    (int) permissionsIntent.getSerializableExtra("xp"),//xp
                    (int) permissionsIntent.getSerializableExtra("xp_from_levels"),
                    (int) permissionsIntent.getSerializableExtra("app_version"),
                    (int) permissionsIntent.getSerializableExtra("clicks"),
                    (int) permissionsIntent.getSerializableExtra("clicks_buttons"),

                    (int) permissionsIntent.getSerializableExtra("metters_walked"),//metters_walked
                    (int) permissionsIntent.getSerializableExtra("bosses_killed"),//bosses_killed
                    (int) permissionsIntent.getSerializableExtra("time"),//time
                    (int) permissionsIntent.getSerializableExtra("questions_answered"),//questions_answered
                    (int) permissionsIntent.getSerializableExtra("text_levels_paying"),//text_levels_paying
                    (int) permissionsIntent.getSerializableExtra("flying_trash"),//flying_trash
                    (int) permissionsIntent.getSerializableExtra("blabbermouth"),//blabbermouth
                    (int) permissionsIntent.getSerializableExtra("ach_retry_counter"),//ach_retry_counter
                    (int) permissionsIntent.getSerializableExtra("ach_translate_counter"),//ach_translate_counter
                    (int) permissionsIntent.getSerializableExtra("boost_unlocking"),
                    (int) permissionsIntent.getSerializableExtra("boss_unlocking"),
                    (int) permissionsIntent.getSerializableExtra("day_streak"),//daystreak
                    (int) permissionsIntent.getSerializableExtra("date_last_streak"),//datelaststreak
                    (int) permissionsIntent.getSerializableExtra("extra_cost_to_pass_level"),//extracost
                    (int) permissionsIntent.getSerializableExtra("date_last_connexion"),//datelastconnexion
                    (int) permissionsIntent.getSerializableExtra("rewarded_videos_watched"),//rewardedvideoswatched
                    (int) permissionsIntent.getSerializableExtra("quests_completed"),//questscompleted
                    (int) permissionsIntent.getSerializableExtra("quests_slots"),//questslots
                    (int) permissionsIntent.getSerializableExtra("game_opinion"),//gameopinion
                    (int[]) permissionsIntent.getSerializableExtra("achievements"),//achievements
                    (int[]) permissionsIntent.getSerializableExtra("boosts"),//boosts
                    (long) permissionsIntent.getSerializableExtra("gamestarted"),
                    (long) permissionsIntent.getSerializableExtra("date_today_connexion"),
                    (long) permissionsIntent.getSerializableExtra("boost_started_unlocking"),
                    (long) permissionsIntent.getSerializableExtra("boss_started_unlocking"),
                    (long)permissionsIntent.getSerializableExtra("quests_timestamp_new"),// questsnewtimestamp
                    (List<String>) permissionsIntent.getSerializableExtra("random_words_app_open"),//random_words_app_open
                    (List<String>) permissionsIntent.getSerializableExtra("random_words_max_level"),//random_words_max_level
                    (Map<String, Object>) permissionsIntent.getSerializableExtra("level_data_app_open"),//level_data_app_open
                    (Map<String, Object>) permissionsIntent.getSerializableExtra("level_data_max_level"),//level_data_max_level
                    (Map<String, Object>) permissionsIntent.getSerializableExtra("boss_saves"),//boss_saves
                    (Map) permissionsIntent.getSerializableExtra("quests"),//quests
                    mUpperBar,
                    new BossManager(this, this, (int[]) permissionsIntent.getSerializableExtra("bosses")),//bosses
                    this);
        }

        // GameManager holds the single GameState from here on; later code, including the static
        // permission handler, reaches it through GameManager.getInstance().
        GameManager.init(mGameState);

        // ads TR init
        TheoremReach.initWithApiKeyAndUserIdAndActivityContext("YOUR_THEOREMREACH_API_KEY",
                (String) permissionsIntent.getSerializableExtra("uid"), this);
        TheoremReach theoremReach = TheoremReach.getInstance();
        // Survey rewards and availability changes from TheoremReach are routed to SurveyManager,
        // as the Pollfish callbacks are.
        theoremReach.setTheoremReachRewardListener(coins -> SurveyManager.Companion.onCompletedSurvey(coins, this));
        theoremReach.setTheoremReachSurveyAvailableListener(hasSurveys -> SurveyManager.Companion.onTheoremReachSurveyAvailabilityChanged(hasSurveys, this));

        PolicyInformation.checkAndAskPersonalized(this);

        TextView levelXP = findViewById(R.id.level_xp);
        TextView xpCounter = findViewById(R.id.xp_counter);
        TextView moneyCounter = findViewById(R.id.money_counter);
        Button addMoney = findViewById(R.id.add_money);

        // The add-money button jumps the pager to the shop tab (index 0).
        addMoney.setOnClickListener(v -> getViewPager().setCurrentItem(0));


        // Posted so it runs after layout, when the upper bar and pager have real heights; sizes
        // read before layout would be zero.
        xpCounter.post(() -> {
            int barHeight = mUpperBar.getHeight() + mHomePager.getHeight();
            float screenW = getResources().getInteger(R.integer.bar_initial_width);
            // The background tile is one sixteenth of the combined height wide and the full height
            // tall. For example, a total height of 1600 px gives a 100×1600 px bitmap, repeated
            // across the screen.
            int squareDim = barHeight / 16;
            Drawable d = new BitmapDrawable(getResources(),
                        Bitmap.createScaledBitmap(
                                BitmapFactory.decodeResource(getResources(), R.drawable.background), squareDim, barHeight, false));
            ((BitmapDrawable)d).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            findViewById(R.id.background).setBackground(d);

            // Scale factor of the real screen width against the width the text sizes were designed
            // for. A 1080 px screen against a design width of 540 gives 2.0, doubling every text
            // size set below.
            float ratio = (float)(OtherUtilityFunctions.getScreenWidth(this) / (screenW * 1.0));
            // Expects the level text to hold a plain integer; the level-dependent size and margin
            // are chosen in setLevelXpTextSize.
            setLevelXpTextSize(Integer.parseInt(levelXP.getText().toString()));
            xpCounter.setTextSize(COMPLEX_UNIT_PX, getResources().getInteger(R.integer.xp_counter_text_size) * ratio);
            moneyCounter.setTextSize(COMPLEX_UNIT_PX, getResources().getInteger(R.integer.money_counter_text_size) * ratio);
            ((TextView) findViewById(R.id.boosts_circuits_counter)).setTextSize(COMPLEX_UNIT_PX, 130f * ratio);

            xpCounter.requestLayout();
        });

        mPagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
        // Handles each tab switch: the new tab's fragment is told it is selected and gets its
        // highlighted icon, then the previous tab is told it is deselected and gets its normal
        // icon back.
        mHomePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position != mCurrentFragment) {
                    TabLayout.Tab tab = mTabLayout.getTabAt(position);
                    RelativeLayout customTab = (RelativeLayout) tab.getCustomView();
                    // The first selection can fire before the loop further down attaches the
                    // custom tab views, so the call is reposted until the view exists.
                    if (customTab == null) {
                        // Tab views not attached yet, try again later
                        mHomePager.post(() -> onPageSelected(position));
                        return;
                    }

                    ImageView icon = ((PercentRelativeLayout) customTab.getChildAt(0)).findViewById(R.id.icon);
                    TabFragment tf;
                    @DrawableRes int newIcon, oldIcon;
                    switch (position) {
                        case SHOP_TAB:
                            tf = mPagerAdapter.getTabFragmentItem(SHOP_TAB);
                            newIcon = R.drawable.buy_icon_selected;
                            break;
                        case BOOSTS_TAB:
                            tf = mPagerAdapter.getTabFragmentItem(BOOSTS_TAB);
                            newIcon = R.drawable.boost_icon_selected;
                            break;
                        case MAINGAME_TAB:
                            tf = mPagerAdapter.getTabFragmentItem(MAINGAME_TAB);
                            newIcon = R.drawable.play_icon_selected;
                            break;
                        case BOSS_TAB:
                            tf = mPagerAdapter.getTabFragmentItem(BOSS_TAB);
                            newIcon = R.drawable.boss_selected;
                            break;
                        case STATS_TAB:
                            tf = mPagerAdapter.getTabFragmentItem(STATS_TAB);
                            newIcon = R.drawable.stats_icon_selected;
                            break;
                        default:
                            return;
                    }
                    // Fragments come from the adapter's cache, so this is the same instance shown
                    // in the pager; getItem creates it if it was not built yet.
                    tf.onTabSelected(true);
                    icon.setImageResource(newIcon);

                    // Skipped on the very first selection, when no tab was previously shown.
                    if (mCurrentFragment != -1) {
                        // Old fragment to normal
                        tab = mTabLayout.getTabAt(mCurrentFragment);
                        customTab = (RelativeLayout) tab.getCustomView();

                        icon = ((PercentRelativeLayout) customTab.getChildAt(0)).findViewById(R.id.icon);

                        switch (mCurrentFragment) {
                            case SHOP_TAB:
                                tf = mPagerAdapter.getTabFragmentItem(SHOP_TAB);
                                oldIcon = R.drawable.buy_icon;
                                break;
                            case BOOSTS_TAB:
                                tf = mPagerAdapter.getTabFragmentItem(BOOSTS_TAB);
                                oldIcon = R.drawable.boost_icon;
                                break;
                            case MAINGAME_TAB:
                                tf = mPagerAdapter.getTabFragmentItem(MAINGAME_TAB);
                                oldIcon = R.drawable.play_icon;
                                break;
                            case BOSS_TAB:
                                tf = mPagerAdapter.getTabFragmentItem(BOSS_TAB);
                                oldIcon = R.drawable.boss;
                                break;
                            case STATS_TAB:
                                tf = mPagerAdapter.getTabFragmentItem(STATS_TAB);
                                oldIcon = R.drawable.stats_icon;
                                break;
                            default:
                                return;
                        }
                        tf.onTabSelected(false);
                        icon.setImageResource(oldIcon);
                    }

                    // Updated only after both icons are swapped, so a repeated selection of the
                    // same position does nothing.
                    mCurrentFragment = position;
                }

            }

            @Override
            public void onPageScrolled(int positon, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        Window wind = getWindow();
        wind.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Linking the tabs to the pager before the adapter is set lets the TabLayout rebuild its
        // tabs from the adapter once setAdapter is called.
        mTabLayout.setupWithViewPager(mHomePager);

        mHomePager.setAdapter(mPagerAdapter);
        // A limit of 5 is at least the page count minus one, so every tab fragment stays alive
        // instead of being destroyed when scrolled away from.
        mHomePager.setOffscreenPageLimit(5);
        // Starts on the main game tab; this is the selection that may arrive before the custom tab
        // views exist.
        mHomePager.setCurrentItem(Home.MAINGAME_TAB);

        // Create the main game fragment once the layout is ready
        mRootView.post(() -> mPagerAdapter.getItem(MAINGAME_TAB));

        // Custom views are assigned only after the adapter has created the tabs, because
        // setupWithViewPager with an adapter replaces any earlier tabs.
        for (int i = LOWEST_INDEX; i < mTabLayout.getTabCount(); i++) {
            mTabLayout.getTabAt(i).setCustomView(TAB_VIEWS[i]);
        }

        // Count played seconds while resumed, flushed to the achievements every minute and on pause
        AtomicInteger seconds = new AtomicInteger();
        // Kept in a one-element array so both lambdas can share and replace the timer; a new Timer
        // is created on every resume because a cancelled one cannot be reused.
        final Timer[] t = {null};
        Runnable run = () -> {
            t[0] = new Timer();
           t[0].schedule(new TimerTask() {
                @Override
                public void run() {
                    // Ticks once per second after a one second delay. When the count reaches 60 it
                    // is swapped back to 0 and the 60 seconds are added to the achievements; the
                    // compare-and-set avoids losing time if the pause callback resets the count at
                    // the same moment.
                    int x = seconds.incrementAndGet();
                    if ((x >= 60) && seconds.compareAndSet(x, 0)) {
                        mGameState.getAchievementManager().addTime(x);
                    }
                }
            }, 1000, 1000);
        };
        GameManager.getInstance().registerCallbackOnResume(run);

        // On pause the timer stops and whatever seconds are left are flushed. For example, after
        // 25 seconds since the last flush, 25 are added; with nothing counted, addTime(0) is still
        // called.
        Runnable runPause = () -> {
            if (t[0] != null) {
                t[0].cancel();
            }
            int x = seconds.get();
            if (seconds.compareAndSet(x,0)) {
                mGameState.getAchievementManager().addTime(x);
            }
        };
        GameManager.getInstance().registerCallbackOnPause(runPause);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handleOnRequestPermissionsResult(requestCode, grantResults);
    }

    public RelativeLayout getRootView() {
        return mRootView;
    }

    /**
     * Static so other activities can forward permission results here; it only notifies the
     * permission handler held in the temporary game state, and denial does nothing.
     */
    public static void handleOnRequestPermissionsResult(int requestCode, int[] grantResults) {
        // The GPS and pedometer request codes are handled, and only the first result is checked.
        if (requestCode == PermissionHandler.GPS_PERMISSIONS || requestCode == PermissionHandler.PEDOMETER_PERMISSIONS) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                GameManager.getInstance().getGameState().getTempGameState().getPermissionHandler().permissionGranted();
            }
        }
    }

    /**
     * Chooses the text size and top-margin percent by digit count: under 10, under 100 or under
     * 1000, and anything larger throws. For example, level 42 uses level_xp_text_size_2 and a
     * 0.0552 top margin.
     */
    public void setLevelXpTextSize(int levelint) {
        float multiplyer;
        int textsize;
        if (levelint < 10) {
            multiplyer = 0.0452f;
            textsize = getResources().getInteger(R.integer.level_xp_text_size);
        } else if (levelint < 100) {
            multiplyer = 0.0552f;
            textsize = getResources().getInteger(R.integer.level_xp_text_size_2);
        } else if (levelint < 1000) {
            multiplyer = 0.0652f;
            textsize = getResources().getInteger(R.integer.level_xp_text_size_3);
        } else {
            throw new IllegalArgumentException("Level > 1000 (" + levelint + "), not handle graphically");
        }

        RelativeLayout currentCircuitsLayout = findViewById(R.id.upperBar);
        TextView levelXP = findViewById(R.id.level_xp);
        // Scales the resource size by the upper bar width against 360; with a 720 px wide bar, a
        // resource value of 40 becomes 80 px. The bar must already be laid out, or its width is
        // zero.
        levelXP.setTextSize(COMPLEX_UNIT_PX, textsize * currentCircuitsLayout.getWidth() / 360f);

        ((PercentRelativeLayout.LayoutParams) levelXP.getLayoutParams()).getPercentLayoutInfo().topMarginPercent = multiplyer;
        // The margin percent is changed in place on the existing layout params, so a new layout
        // pass is needed to apply it.
        levelXP.requestLayout();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The boss is marked finished for any result, including one that carries no data.
        if(requestCode == BOSS_COMPLETE) {
            GameManager.finishBoss();
            BossManager bossManager = GameManager.getInstance().getGameState().getBossManager();
            if (data != null) {
                int bossID = data.getIntExtra("bossID", -1);
                int xpStep = data.getIntExtra("xp", 0);
                int circuitsStep = data.getIntExtra("circuits", 0);
                // On success the boss ID and earned rewards go to the boss manager. On cancel only
                // analytics are sent, flagged with whether any XP or circuits were earned before
                // quitting.
                if (resultCode == RESULT_OK) {
                    // boss completed
                    bossManager.onBossComplete(bossID, xpStep, circuitsStep);
                } else if (resultCode == RESULT_CANCELED) {
                    bossManager.sendAnalytics(bossID, false, xpStep != 0 || circuitsStep != 0);
                }
            }
        } else if(requestCode == LEVEL_COMPLETE) {
            if(resultCode == RESULT_OK) {
                // Index 2 is the main game tab; the level loads with an animation into that
                // fragment's view, defaulting to easy mode when the extra is absent.
                LevelLoader.loadLevelRefWithAnimation(data.getIntExtra("levelRef", -1), data.getBooleanExtra("isEasy", true), mPagerAdapter.getItem(2).getView());
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        TheoremReach theoremReach = TheoremReach.getInstance();
        theoremReach.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any notifications posted by the app are cleared whenever the home screen comes to the
        // foreground.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        // Pollfish is initialised again on every resume, so its callbacks are bound to this
        // activity each time.
        initPollFish();

        TheoremReach theoremReach = TheoremReach.getInstance();
        theoremReach.onResume(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public HomePagerAdapter getPagerAdapter() {
        return mPagerAdapter;
    }

    public LockableViewPager getViewPager() {
        return mHomePager;
    }

    /**
     * Reports whether the loading overlay is currently visible.
     */
    public boolean getLoadingImage() {
        return findViewById(R.id.loading).getVisibility() == View.VISIBLE;
    }

    /**
     * The text is set on the calling thread, while the visibility change is posted to the UI
     * thread; off means GONE, so the overlay takes no layout space.
     */
    public void setLoadingImage(final boolean on) {
        TextView tv = findViewById(R.id.loading_text);
        tv.setText(OtherUtilityFunctions.getStringID(this, "loading"));
        runOnUiThread(() -> findViewById(R.id.loading).setVisibility(on ? View.VISIBLE : View.GONE));
    }

    @Override
    public void onBackPressed() {
        PrefabDialog dialog = new PrefabDialog(this);
        dialog.setText(OtherUtilityFunctions.getStringID(this, "exit_confirmation_main"));
        // Confirming only sends the task to the background; the activity is not finished.
        dialog.setPositiveButton(v -> moveTaskToBack(true));
        dialog.setNegativeButton();
        dialog.show();
    }

    /**
     * The flag is saved with commit, which writes synchronously, because restartGame ends the
     * process right after and an asynchronous apply could be lost.
     */
    public static void disconnect(@NonNull Context context) {
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = spf.edit();
        editor.putBoolean("disconnect", true);
        editor.commit();

        restartGame(context);
    }

    /**
     * Relaunches StartupActivity as the root of a new task and then exits the current process, so
     * any in-memory state is discarded.
     */
    public static void restartGame(@NonNull Context context) {
        Intent intent;
        try {
            // If building the intent throws a NullPointerException, the process exits without
            // starting anything.
            intent = new Intent(context, StartupActivity.class);
        } catch (NullPointerException e) {
            System.exit(0);
            return;
        }

        context.startActivity(Intent.makeRestartActivityTask(intent.getComponent()));
        Runtime.getRuntime().exit(0);
    }

    /**
     * Bounds of the tab indices, used when iterating over the tabs.
     */
    public static final int LOWEST_INDEX = SHOP_TAB;
    public static final int HIGHEST_INDEX = STATS_TAB;

    public int getCurrentFragment() { return mCurrentFragment; }

    /**
     * Five-page adapter that builds each tab fragment on first request and returns the cached
     * instance afterwards, so the pager, the page listener and other callers all share one
     * fragment per tab.
     */
    public static class HomePagerAdapter extends FragmentPagerAdapter {
        private final Fragment[] homeFragmentsIDs;

        private HomePagerAdapter(FragmentManager fm) {
            super(fm);
            homeFragmentsIDs = new Fragment[TAB_VIEWS.length];
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Created lazily; an index outside 0–4 throws on the array access before the switch is
            // reached.
            if (homeFragmentsIDs[position] == null) {
                switch (position) {
                    case SHOP_TAB:
                        homeFragmentsIDs[position] = ShopFragment.newInstance();
                        break;
                    case BOOSTS_TAB:
                        homeFragmentsIDs[position] = BoostsFragment.newInstance();
                        break;
                    case MAINGAME_TAB:
                        homeFragmentsIDs[position] = GamePlayFragment.newInstance();
                        break;
                    case BOSS_TAB:
                        homeFragmentsIDs[position] = BossFragment.newInstance();
                        break;
                    case STATS_TAB:
                        homeFragmentsIDs[position] = StatsFragment.newInstance();
                        break;
                }
            }

            return homeFragmentsIDs[position];
        }

        /**
         * The cast requires every tab fragment to implement TabFragment, because the page listener
         * calls onTabSelected on whatever this returns.
         */
        public TabFragment getTabFragmentItem(int position) {
            return (TabFragment) getItem(position);
        }
        @Override
        public int getCount() {
            return homeFragmentsIDs.length;
        }
    }

    /**
     * Each ACTION_DOWN, meaning one per gesture start, counts as one click toward the achievements
     * before the event is dispatched normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mGameState != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            mGameState.getAchievementManager().addClick();
        }
        return super.dispatchTouchEvent(ev);
    }
}
