/*
 * Loads a level onto the home screen. It looks up rows of a local Database by ref (the fromRef
 * column) or by ordinal REAL_LEVEL, rebuilds the speaker, title, skip and previous-level views,
 * and starts the matching Game. loadLevelRefWithAnimation fades the dialog bubble out and, after
 * ANIMATION_OUT_DURATION, calls loadLevelRef. That method ends the running game and updates the
 * shared GameState. It may stop at a scheduled release date by starting a waiting level and
 * setting an alarm; otherwise it prices the skip button and hands off to loadLevelType, which
 * picks the Game subclass from the level's type string and stores it as GameState's current level.
 * Every lookup helper opens and closes its own Database connection.
 */
package xyz.aldelix.longestgameever2.home;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.util.Consumer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.Games.CurrentGame;
import xyz.aldelix.longestgameever2.Games.GamePlayFragment;
import xyz.aldelix.longestgameever2.Games.LoadGames.Bomberman;
import xyz.aldelix.longestgameever2.Games.LoadGames.ButtonsChoice;
import xyz.aldelix.longestgameever2.Games.LoadGames.ClickButton;
import xyz.aldelix.longestgameever2.Games.LoadGames.ClickInterval;
import xyz.aldelix.longestgameever2.Games.LoadGames.CollabFriend;
import xyz.aldelix.longestgameever2.Games.LoadGames.FlappyBird;
import xyz.aldelix.longestgameever2.Games.LoadGames.FlyingStuff;
import xyz.aldelix.longestgameever2.Games.LoadGames.Game;
import xyz.aldelix.longestgameever2.Games.LoadGames.MoreOrLess;
import xyz.aldelix.longestgameever2.Games.LoadGames.MoveGPS;
import xyz.aldelix.longestgameever2.Games.LoadGames.MoveToCoordinates;
import xyz.aldelix.longestgameever2.Games.LoadGames.MovingButton;
import xyz.aldelix.longestgameever2.Games.LoadGames.MultipleButtons;
import xyz.aldelix.longestgameever2.Games.LoadGames.NewsLettersLevel;
import xyz.aldelix.longestgameever2.Games.LoadGames.Question;
import xyz.aldelix.longestgameever2.Games.LoadGames.Simon;
import xyz.aldelix.longestgameever2.Games.LoadGames.Speak;
import xyz.aldelix.longestgameever2.Games.LoadGames.SpecificConditions;
import xyz.aldelix.longestgameever2.Games.LoadGames.Taquin;
import xyz.aldelix.longestgameever2.Games.LoadGames.Wait;
import xyz.aldelix.longestgameever2.Games.LoadGames.WaitForNextLevels;
import xyz.aldelix.longestgameever2.Games.LoadGames.YouTubeQuestion;
import xyz.aldelix.longestgameever2.IntentReceiver;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.boosts.BoostElement;
import xyz.aldelix.longestgameever2.boosts.BoostType;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;
import xyz.aldelix.longestgameever2.database.Database;
import xyz.aldelix.longestgameever2.online_related.SaveFirebaseAnalytics;
import xyz.aldelix.longestgameever2.online_related.TimeHelper;
import xyz.aldelix.longestgameever2.stats.AchievementManager;

/**
 * All members are static. The shared fade animations and the date format are configured once, in
 * the static block below, before any method uses them.
 */
public class LevelLoader {

    public static final String LEVELS_TABLE_NAME = "Levels";
    public static final String SPEAKERS_TABLE_NAME = "Speakers";
    public static final String PLANNING_TABLE_NAME = "PlanningLevels";
    public static final String CHARACTER_NAME = "CHARACTER_NAME";
    /**
     * Parses the RELEASE_DATE text of PlanningLevels rows (day.month.year hours:minutes). The
     * static block pins it to a fixed time zone, so parsed millis do not depend on the device's
     * zone.
     */
    public static final SimpleDateFormat PLANNING_TABLE_NAME_DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.FRANCE);
    /**
     * loadLevelRef removes this key from the price boost before each load. A skip-price listener
     * left by an earlier level therefore cannot keep rewriting the skip button.
     */
    private static final String BOOST_PRICE_LISTENER_ID = "LevelLoaderPrice";
    /**
     * Splits multi-part strings. A level title with at least one "##" becomes a ButtonsChoice
     * level, and WaitForNextLevels receives "millis##releaseDate".
     */
    public static final String SEPARATOR = "##";

    public static final String REF_FROM = "fromRef";
    private final static int ANIMATION_OUT_DURATION = 150;
    public final static int ANIMATION_IN_DURATION = 150;

    /**
     * 21 days in milliseconds, 1,814,400,000. After a release date, skipping the frontier level
     * costs extra during this window.
     */
    public final static long THREE_WEEKS = 1000 * 60 * 60 * 24 * 21L; // 3weeks * 7days * 24h * 60min * 60sec * 1000 in millis

    /**
     * Shared instances, reused for every bubble transition rather than created per load.
     */
    public static final Animation FADEOUT = new AlphaAnimation(1f, 0f);
    public static final Animation FADEIN = new AlphaAnimation(0f, 1f);

    static {
        // The 150 ms fade-out matches the postDelayed delay in loadLevelRefWithAnimation, so new
        // content is built only after the old content has faded.
        FADEOUT.setDuration(ANIMATION_OUT_DURATION);
        FADEIN.setDuration(ANIMATION_IN_DURATION);

        PLANNING_TABLE_NAME_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
    }

    /**
     * Returns REAL_LEVEL of the row whose fromRef equals ref. When no row matches, it falls back
     * to the highest REAL_LEVEL in the table through getMaxRealLevel, which opens a second
     * connection of its own.
     */
    public static int getLevelFromRefOrMax(int ref, Context context) {
        Database db = new Database(context);
        db.open();
        int level;

        // We check if the ref exists
        Cursor cursor = db.complexSelectQuery("REAL_LEVEL FROM Levels WHERE fromRef = " + ref);
        if (cursor.moveToFirst()) {
            // We select the level corresponding to the ref
            level = cursor.getInt(cursor.getColumnIndex("REAL_LEVEL"));
        } else {
            // We select the max level
            level = LevelLoader.getMaxRealLevel(context);
        }
        db.close();
        cursor.close();

        return level;
    }

    /**
     * Reads a single aggregate row, so moveToFirst always has a row to land on, even though its
     * result is not checked.
     */
    public static int getMaxRealLevel(Context context) {
        Database db = new Database(context);
        db.open();

        // We select the max level
        Cursor cursor = db.complexSelectQuery("MAX(REAL_LEVEL) AS MAX_LEVEL FROM Levels");
        cursor.moveToFirst();
        int level = cursor.getInt(cursor.getColumnIndex("MAX_LEVEL"));

        db.close();
        cursor.close();

        return level;
    }

    /**
     * A ref of 0 returns 0 without opening the database; 0 is the toRef value loadLevelRef treats
     * as "no next level". Any other ref is expected to have a row, because moveToFirst is not
     * checked.
     */
    public static int getLevelFromRef(int ref, Context applicationContext) {
        if (ref == 0)
            return 0;
        int level;
        Database db = new Database(applicationContext);
        db.open();

        Cursor cursorLevel = db.complexSelectQuery("REAL_LEVEL FROM Levels WHERE fromRef = " + ref);
        cursorLevel.moveToFirst();
        level = cursorLevel.getInt(cursorLevel.getColumnIndex("REAL_LEVEL"));

        db.close();
        cursorLevel.close();

        return level;

    }

    /**
     * Reverse of getLevelFromRef, mapping an ordinal REAL_LEVEL to its fromRef. The previous-level
     * buttons use it to step back exactly one level.
     */
    public static int getRefFromLevel(int level, Context applicationContext) {
        int ref;
        Database db = new Database(applicationContext);
        db.open();

        // We select the ref of the initial question
        Cursor cursor = db.complexSelectQuery(REF_FROM + " FROM " + LEVELS_TABLE_NAME + " WHERE REAL_LEVEL = " + level);
        cursor.moveToFirst();
        ref = cursor.getInt(cursor.getColumnIndex(REF_FROM));

        db.close();
        cursor.close();

        return ref;
    }

    /**
     * Like getLevelFromRef, ref 0 short-circuits to 0; otherwise the row's TOTAL_XP is read.
     */
    public static int getTotalXpForRef(int ref, Context mContext) {
        if (ref == 0)
            return 0;
        int XP;
        Database db = new Database(mContext);
        db.open();

        // We select the xp
        Cursor cursor = db.complexSelectQuery("TOTAL_XP FROM Levels WHERE fromRef = " + ref);
        cursor.moveToFirst();
        XP = cursor.getInt(cursor.getColumnIndex("TOTAL_XP"));

        db.close();
        cursor.close();

        return XP;
    }

    /**
     * Converts an ordinal level to its ref, then follows the same animated path as a ref-based
     * load.
     */
    public static void loadLevelWithAnimation(int level, boolean easyMode, final View rootView) {
        int ref = getRefFromLevel(level, rootView.getContext());
        loadLevelRefWithAnimation(ref, easyMode, rootView);
    }

    /**
     * A priceSkipLevel of 0 marks a load that was not reached by paying to skip.
     */
    public static void loadLevelRefWithAnimation(int ref, boolean easyMode, final View rootView) {
        loadLevelRefWithAnimation(ref, easyMode, rootView, 0);
    }

    /**
     * priceSkipLevel is passed through to loadLevelRef, where it is reported with the first-time
     * event when the target is the next new level.
     */
    public static void loadLevelRefWithAnimation(int ref, boolean easyMode, final View rootView, int priceSkipLevel) {

        final LinearLayout mBubbleLayout = rootView.findViewById(R.id.bubble);
        final TextView mTitleTextView = rootView.findViewById(R.id.main_text);
        final ScrollView mMiddleBubbleScrollView = rootView.findViewById(R.id.middle_bubble);

        mBubbleLayout.startAnimation(FADEOUT);
        // Pins the scroll view's height to the bubble's current height before the bubble is
        // emptied, so the area keeps its size while the content is swapped.
        mMiddleBubbleScrollView.getLayoutParams().height = mBubbleLayout.getHeight();

        // The delay equals the fade-out duration, so the old content is removed only after it is
        // invisible.
        mBubbleLayout.postDelayed(() -> {
            // a. Prepare the view for datas
            mMiddleBubbleScrollView.setScrollY(0);
            // Only the title view is kept as a child. The game started by loadLevelRef adds its
            // own views after it.
            mBubbleLayout.removeAllViews();
            mBubbleLayout.addView(mTitleTextView);
            // Listeners are cleared so taps during the transition cannot trigger the previous
            // level's actions.
            mTitleTextView.setOnClickListener(null);
            mBubbleLayout.setOnClickListener(null);

            // b. Load the next level
            loadLevelRef(ref, easyMode, rootView, priceSkipLevel);

        }, ANIMATION_OUT_DURATION);

    }

    /**
     * loadLevelRef calls this first, so the outgoing game's onGameEnd runs before a new
     * CurrentGame replaces it. Nothing happens when no level is current.
     */
    private static void closeGame() {
        CurrentGame currentGame = GameManager.getInstance().getGameState().getCurrentLevel();
        if (currentGame != null)
            currentGame.getGame().onGameEnd();
    }

    /**
     * Shows the waiting screen when the frontier level's release time is still in the future. It
     * shows the System speaker on the left, hides the skip button and keeps the previous-level
     * button. It stores the remaining wait in default preferences and schedules a broadcast to
     * IntentReceiver at now + miliseconds, then starts a WaitForNextLevels game with args
     * "millis##releaseDate".
     */
    private static void setWaitForNextLevels(long miliseconds, final int ref, final boolean easymode, final View rootView, String releaseDate) {

        final Context mContext = rootView.getContext();
        final TextView leftSpeakerPseudoTextView = rootView.findViewById(R.id.speaker_pseudo_left);
        final TextView rightSpeakerPseudoTextView = rootView.findViewById(R.id.speaker_pseudo_right);
        final ImageView leftSpeakerImageView = rootView.findViewById(R.id.speaker_logo_left);
        final ImageView rightSpeakerImageView = rootView.findViewById(R.id.speaker_logo_right);
        final View topBubble = rootView.findViewById(R.id.top_bubble);
        final Button mSkipButton = rootView.findViewById(R.id.skip_button);

        String speaker = "System";

        leftSpeakerPseudoTextView.setText(speaker);
        leftSpeakerPseudoTextView.setVisibility(View.VISIBLE);
        rightSpeakerPseudoTextView.setVisibility(View.GONE);
        topBubble.setBackground(rootView.getResources().getDrawable(R.drawable.top_bubble));
        leftSpeakerImageView.setImageResource(rootView.getResources().getIdentifier("speaker_system", "drawable", mContext.getPackageName()));
        leftSpeakerImageView.setVisibility(View.VISIBLE);
        rightSpeakerImageView.setVisibility(View.GONE);
        mSkipButton.setVisibility(View.GONE);

        final Button previousButton = rootView.findViewById(R.id.previous_level_button);
        final int levelIndexReal = LevelLoader.getLevelFromRef(ref, mContext);
        // Level 1 has no predecessor, so the button is shown only above it.
        if (levelIndexReal > 1) {
            previousButton.setVisibility(View.VISIBLE);

            previousButton.setOnClickListener(v -> {
                // Clearing the listener on the first tap keeps a double tap from loading the
                // previous level twice.
                previousButton.setOnClickListener(null);
                int newRef = getRefFromLevel(levelIndexReal - 1, mContext);
                loadLevelRefWithAnimation(newRef, easymode, rootView);
            });
        } else
            previousButton.setVisibility(View.GONE);

        Intent intent = new Intent(mContext, IntentReceiver.class);
        intent.putExtra("description", OtherUtilityFunctions.getStringID(mContext, "more_levels_unlocked_notif"));
        // The wait length is sent as text and also saved under the same key in preferences below.
        // The receiver and later launches can then compare against it.
        intent.putExtra("type_id_expected", miliseconds + "");
        intent.putExtra("type_id", "wait_for_more_levels");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit();
        editor.putString("wait_for_more_levels", miliseconds + "");
        editor.apply();

        PendingIntent pendingIntent;

        // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with request code
        // 3000. Setting an alarm with the same PendingIntent replaces the earlier alarm, so only
        // the latest wait is scheduled.
        int flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT;
        // From Android 12 (S) a mutability flag is required. The flags are distinct bits, so
        // adding them equals OR-ing them.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags += PendingIntent.FLAG_MUTABLE;

        pendingIntent = PendingIntent.getBroadcast(
                mContext, 3000, intent, flags);
        AlarmManager alarmManager = (AlarmManager) Objects.requireNonNull(mContext).getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP counts wall-clock time and wakes the device. For example, a 2-hour wait fires
        // 7,200,000 ms from now.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + miliseconds, pendingIntent);

        Game game = new WaitForNextLevels(easymode);

        // Registered as the current level before startGame, using the "speaker_system" key that
        // closeGame and loadLevelType later read through CurrentGame.
        GameManager.getInstance().getGameState().setCurrentLevel(new CurrentGame(game, "speaker_system"));

        game.setLevelGameArgs(rootView, OtherUtilityFunctions.getStringID(mContext, easymode ? "ending_normal_with_new_levels" : "ending_hard_with_new_levels"), miliseconds + "##" + releaseDate, ref, easymode, false);
        game.startGame();
    }

    public static void loadLevelRef(int ref, boolean easymode, final View rootView, int priceSkipLevel) {
        // restart false means a fresh visit: per-open saved values are reset, and quest and
        // achievement counters are incremented.
        loadLevelRef(ref, easymode, rootView, priceSkipLevel, false);
    }

    public static void loadLevelRef(int ref, boolean easymode, final View rootView, int priceSkipLevel, boolean restart) {
        // Ends the previous game before any shared state or view is changed for the new ref.
        closeGame();

        // Variables
        final Context mContext = rootView.getContext();
        Database db;
        final TextView leftSpeakerPseudoTextView;
        final TextView rightSpeakerPseudoTextView;
        final ImageView leftSpeakerImageView;
        final ImageView rightSpeakerImageView;
        String speaker;
        final boolean leftSpeaker;
        int hasSound, hasSkipButton;
        final View topBubble;
        final Button mSkipButton;
        int xp, price;
        String song;
        String levelTypeStr;
        String levelTypeStringEasy, levelTypeEasy, argsEasy;
        boolean planningLevel = false;
        String releaseDate = null;
        long releaseDateTime = -1;
        final SimpleDateFormat sdf = PLANNING_TABLE_NAME_DATE_FORMAT;

        final GameState gameState = GameManager.getInstance().getGameState();
        // Both the free skip and the previous-level buttons ignore taps within 500 ms of this
        // time, which keeps a tap meant for the old level from firing on the new one.
        final long startedTime = System.currentTimeMillis();

        // Completes the "special9" achievement when ref 1 is loaded while the boost manager's
        // circuit count equals this exact value.
        if (ref == 1 && gameState.getBoostManager().getCircuits() == 7805) {
            gameState.getAchievementManager().setNotIncrementalAchievementToCompleted("special9");
        }

        // Set default reset button
        GamePlayFragment gamePlayFragment = (GamePlayFragment) ((Home) mContext).getPagerAdapter().getItem(2);
        gamePlayFragment.setDefaultResetButton();

        // 1. We disable the previous level
        // a. Text View
        final TextView mTitleTextView = rootView.findViewById(R.id.main_text);
        mTitleTextView.setText("");
        mTitleTextView.setOnClickListener(null);
        rootView.findViewById(R.id.dialog_layout).setOnClickListener(null);
        // b. Layout

        final LinearLayout mBubbleLayout = rootView.findViewById(R.id.bubble);
        mBubbleLayout.setVisibility(View.INVISIBLE);

        db = new Database(rootView.getContext());
        db.open();

        // Runs before setLevelRef, so getLevelRef and getLevel still describe the level being
        // left. For example, standing on frontier level 41 and loading level 42 resets the
        // max-level saved values and sends the first-time event with the price that was paid.
        if(gameState.getLevelRef() == gameState.getMaxLevelRef(easymode)
                && gameState.getLevel() + 1 == getLevelFromRef(ref, mContext)){
            gameState.resetSavedValuesMaxLevel();
            SaveFirebaseAnalytics.sendLevelFirstTimeEvent(gameState, gameState.getLevelRef(), easymode, priceSkipLevel);
        }


        // A restart keeps the values saved since the app was opened.
        if(!restart)
            gameState.resetSavedValuesOpenApp();

        // 2. We select the next level wanted
        gameState.setLevelRef(ref, restart);

        final TextView levelNumberTextView = rootView.findViewById(R.id.level_number);
        int level = gameState.getLevel();

        if (easymode) {
            levelNumberTextView.setText(OtherUtilityFunctions.getStringID(mContext, "level_main", String.valueOf(level)));
        } else {
            levelNumberTextView.setText(OtherUtilityFunctions.getStringID(mContext, "level_main_hard", String.valueOf(level)));
        }


        // Release scheduling is checked only for the frontier ref. A PlanningLevels row with
        // WAIT_REF equal to ref supplies the release date. If parsing fails, releaseDateTime stays
        // -1 and the level is not held back.
        if (ref == gameState.getMaxLevelRef(easymode)) {
            Cursor cursor = db.simpleSelectWhereQuery(PLANNING_TABLE_NAME, "WAIT_REF", ref);
            if (cursor != null && cursor.moveToFirst()) {
                planningLevel = true;
                releaseDate = cursor.getString(cursor.getColumnIndex("RELEASE_DATE"));
                try {
                    releaseDateTime = sdf.parse(releaseDate).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        // If the level is in the future, we stop.
        long now = 0;
        // Retries the whole load with identical arguments once the network is back.
        View.OnClickListener retryListener = v -> LevelLoader.loadLevelRef(ref, easymode, rootView, priceSkipLevel, restart);

        // The current time comes from TimeHelper's time stamper rather than the device clock. When
        // that fails, a retry dialog is shown and nothing else loads.
        if (planningLevel) {
            try {
                now = TimeHelper.getTimeStamper().getTimeStampMillis();
            } catch (Exception e) {
                e.printStackTrace();
                TimeHelper.noInternetRetryDialog(retryListener, mContext);
                return;
            }

            // For a release two hours away, this starts the waiting screen with 7,200,000 ms and
            // returns without loading the level itself.
            if (now < releaseDateTime) {
                LevelLoader.setWaitForNextLevels(releaseDateTime - now, ref, easymode, rootView, releaseDate);
                return;
            }

        }

        // Surcharge ratio: the latest planning row with WAIT_LEVEL <= level gives a release time,
        // and within THREE_WEEKS of it the ratio falls linearly from 2 to 0. Seven days after
        // release, (1,814,400,000 − 604,800,000) / 1,814,400,000 = 2/3, so the ratio is 4/3.
        double priceRatio = 0d;
        String queryReleaseDate = "RELEASE_DATE\n" +
                "FROM PlanningLevels\n" +
                "WHERE WAIT_LEVEL <= " + level + "\n" +
                "ORDER BY WAIT_LEVEL DESC LIMIT 1";
        Cursor cursor = db.complexSelectQuery(queryReleaseDate);
        if (cursor != null && cursor.moveToFirst()) {
            try {
                releaseDateTime = sdf.parse(cursor.getString(cursor.getColumnIndex("RELEASE_DATE"))).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // If the time stamper fails on a level other than the frontier, timeFrom stays 0 and
            // the ratio becomes 2. Only the frontier's priced skip reads the ratio.
            long timeFrom = 0;
            try {
                timeFrom = TimeHelper.getTimeStamper().getTimeStampMillis() - releaseDateTime;
            } catch (Exception e) {
                e.printStackTrace();
                // Only the frontier level uses the surcharge, so reached levels load without it.
                if (ref == gameState.getMaxLevelRef(easymode)) {
                    TimeHelper.noInternetRetryDialog(retryListener, mContext);
                    return;
                }
            }

            if (timeFrom < THREE_WEEKS) {
                priceRatio = 2d * (double) (THREE_WEEKS - timeFrom) / (double) THREE_WEEKS;
            }
        }

        // Reuses the cursor variable for the level row, which is expected to exist for ref;
        // moveToFirst below is not checked.
        cursor = db.simpleSelectWhereQuery(LEVELS_TABLE_NAME, REF_FROM, ref);

        // 3. We get all the element we need for the game
        // 3.a Game element
        // i. Select the right variables
        cursor.moveToFirst();
        // The same two variables are reassigned for three column pairs. In easy mode, the type,
        // args and price come from the *_EASY columns.
        levelTypeStringEasy = "TYPE_OF_LEVEL_EASY";
        levelTypeStr = "TYPE_OF_LEVEL";

        levelTypeEasy = cursor.getString(cursor.getColumnIndex(easymode ? levelTypeStringEasy : levelTypeStr));
        levelTypeStringEasy = "ARGS_EASY";
        levelTypeStr = "ARGS";
        argsEasy = cursor.getString(cursor.getColumnIndex(easymode ? levelTypeStringEasy : levelTypeStr));
        // ii. Set the Ids of the new level
        int nextRef = cursor.getInt(cursor.getColumnIndex("toRef"));

        xp = cursor.getInt(cursor.getColumnIndex("XP"));

        levelTypeStringEasy = "PRICE_EASY";
        levelTypeStr = "PRICE";
        price = cursor.getInt(cursor.getColumnIndex(easymode ? levelTypeStringEasy : levelTypeStr));
        // With no XP configured, the level is worth its price, with a minimum of 1. A price of 50
        // gives 50 XP; a price of 0 or -20 gives 1.
        if (xp == 0) {
            xp = Math.max(price, 1);
        }
        gameState.setNextXP(xp);

        // 3.b Speakers element
        // i. Get the speaker
        speaker = cursor.getString(cursor.getColumnIndex("SPEAKER"));
        // An empty speaker falls back to this fixed name; the name itself is hidden from the label
        // further down.
        if (speaker == null || speaker.isEmpty())
            speaker = "7805j"; //todo: get default value

        Cursor cursorSpeaker = db.simpleSelectWhereQuery(SPEAKERS_TABLE_NAME, CHARACTER_NAME, speaker);
        song = "";
        String pictureDrawableName = "speaker_user";

        // When the speaker row exists, non-English languages take the display name from
        // CHARACTER_NAME_<LANGUAGE>. A null IMAGE keeps "speaker_user", a null SOUND means
        // silence, and an IS_RIGHT of 0 or null puts the speaker on the left.
        if (cursorSpeaker.moveToFirst()) {
            if (GameManager.getLanguage() != GameManager.Language.ENGLISH) {
                speaker = cursorSpeaker.getString(cursorSpeaker.getColumnIndex("CHARACTER_NAME_" + GameManager.getLanguageFullCapitalizedString()));
            }
            // ii. Get the corresponding picture
            if (!cursorSpeaker.isNull(cursorSpeaker.getColumnIndex("IMAGE")))
                pictureDrawableName = cursorSpeaker.getString(cursorSpeaker.getColumnIndex("IMAGE"));
            // iii. Get the sound
            if (!cursorSpeaker.isNull(cursorSpeaker.getColumnIndex("SOUND"))) {
                song = cursorSpeaker.getString(cursorSpeaker.getColumnIndex("SOUND"));
                hasSound = 1;
            } else
                hasSound = 0;
            // iv. Set position
            if (!cursorSpeaker.isNull(cursorSpeaker.getColumnIndex("IS_RIGHT")))
                leftSpeaker = cursorSpeaker.getInt(cursorSpeaker.getColumnIndex("IS_RIGHT")) == 0;
            else
                leftSpeaker = true;

        } else {
            // An unknown speaker is shown on the left, without sound and with the default picture.
            hasSound = 0;
            leftSpeaker = true;
        }

        // 4. We set all the variable for the background
        // a. Left: Speaker picture
        leftSpeakerPseudoTextView = rootView.findViewById(R.id.speaker_pseudo_left);
        rightSpeakerPseudoTextView = rootView.findViewById(R.id.speaker_pseudo_right);
        leftSpeakerImageView = rootView.findViewById(R.id.speaker_logo_left);
        rightSpeakerImageView = rootView.findViewById(R.id.speaker_logo_right);
        topBubble = rootView.findViewById(R.id.top_bubble);

        // The side decides which name and image pair is shown and which bubble-tail drawable the
        // top bubble uses.
        if (leftSpeaker) {
            if (!speaker.equals("7805j")) {
                leftSpeakerPseudoTextView.setText(speaker);
            } else {
                leftSpeakerPseudoTextView.setText("");
            }
            leftSpeakerPseudoTextView.setVisibility(View.VISIBLE);
            rightSpeakerPseudoTextView.setVisibility(View.GONE);
            topBubble.setBackground(rootView.getResources().getDrawable(R.drawable.top_bubble));
            // getIdentifier resolves the drawable by its name at runtime, so the IMAGE column
            // holds resource names.
            leftSpeakerImageView.setImageResource(rootView.getResources().getIdentifier(pictureDrawableName, "drawable", mContext.getPackageName()));
            leftSpeakerImageView.setVisibility(View.VISIBLE);
            rightSpeakerImageView.setVisibility(View.GONE);
        } else {
            rightSpeakerPseudoTextView.setText(speaker);
            rightSpeakerPseudoTextView.setVisibility(View.VISIBLE);
            leftSpeakerPseudoTextView.setVisibility(View.GONE);
            topBubble.setBackground(rootView.getResources().getDrawable(R.drawable.top_bubble_right));
            rightSpeakerImageView.setImageResource(rootView.getResources().getIdentifier(pictureDrawableName, "drawable", mContext.getPackageName()));
            rightSpeakerImageView.setVisibility(View.VISIBLE);
            leftSpeakerImageView.setVisibility(View.GONE);
        }

        // b. Speaker song
        if (hasSound == 1) {
            // restart is passed along so the sound handling can tell a reload of the same level
            // from a new visit.
            gameState.playSoundSpeaker(speaker, song, rootView, restart);
        }

        // 5. We load the new text
        String languageColumnWanted = GameManager.getLanguageFullCapitalizedString();
        String columnSearch;

        if (easymode)
            columnSearch = languageColumnWanted + "_EASY";
        else
            columnSearch = languageColumnWanted;

        String levelTitle = cursor.getString(cursor.getColumnIndex(columnSearch));

        // 6. change Skip button
        hasSkipButton = 0;
        double priceRatioFinal = priceRatio;
        mSkipButton = rootView.findViewById(R.id.skip_button);
        // Drops any price listener registered by an earlier load before deciding whether this
        // level needs a new one.
        BoostType.getBoost(BoostType.BOOST_ID_PRICE_LEVELS).removeListener(BOOST_PRICE_LISTENER_ID);

        if (nextRef != 0) {
            hasSkipButton = 1;
            mSkipButton.setVisibility(View.VISIBLE);

            // Only the frontier level costs coins to skip. The label and handler are built inside
            // a consumer registered with the price-level boost, so the shown price follows that
            // boost's value.
            if (ref == gameState.getMaxLevelRef(easymode)) {

                // A price of 0 becomes 1. A positive price is scaled by the boost and rounded. A
                // negative price, meaning the player gets paid, is kept unboosted.
                Consumer<Integer> consumer = first -> {
                    int finalPrice = price;
                    if (price == 0) {
                        finalPrice = 1;
                    } else if (price >= 0)
                        finalPrice = (int) Math.round(BoostElement.applyBoost(price, first));

                    // Example: finalPrice 100, extraPrice 20 and priceRatio 0.5 give extraLoss
                    // (int)(120 × 0.5) = 60, for a total of 180. A negative finalPrice gets no
                    // surcharge, and the label shows finalPrice itself.
                    int extraPrice = gameState.getExtraCostPassLevel(finalPrice);
                    int extraLoss = finalPrice < 0 ? 0 : (int) ((finalPrice + extraPrice) * priceRatioFinal);
                    int finalPriceWithExtra = finalPrice + extraPrice + extraLoss;

                    mSkipButton.setText(String.valueOf(finalPrice < 0 ? finalPrice : finalPriceWithExtra));

                    // A one-element array lets the lambdas flip the flag. Clicks are ignored until
                    // the dialog is dismissed, which blocks repeated or automatic clicks.
                    boolean[] hasClicked = {false};
                    int fPrice = finalPrice;

                    mSkipButton.setOnClickListener(v -> {
                        if (hasClicked[0]) // check if autoclick button
                            return;
                        hasClicked[0] = true;

                        DialogInterface.OnDismissListener onDismiss = dialog1 -> hasClicked[0] = false;

                        // The player receives −fPrice coins and skips the level; fPrice is passed
                        // on as priceSkipLevel.
                        if (fPrice < 0) {
                            // Get paid

                            PrefabDialog prefabDialog = new PrefabDialog(mContext);
                            prefabDialog.setText(OtherUtilityFunctions.getStringID(mContext, "pay_minus_level") + fPrice + " J-coins");
                            prefabDialog.setPositiveButton((dialog) -> {
                                gameState.addCoins(-fPrice);
                                loadLevelRefWithAnimation(nextRef, easymode, rootView, fPrice); // we skip to the next level
                            });
                            prefabDialog.setNegativeButton();
                            prefabDialog.setOnDismissListener(onDismiss);
                            prefabDialog.show();

                        } else if (finalPriceWithExtra > gameState.getCoins()) {
                            // show dialog to buy boost
                            PrefabDialog prefabDialog = new PrefabDialog(mContext);
                            prefabDialog.setText(OtherUtilityFunctions.getStringID(mContext, "no_money"));
                            // Not enough coins: the positive button moves the pager to page 0.
                            prefabDialog.setPositiveButton((dialog) -> ((Home) mContext).getViewPager().setCurrentItem(0));
                            prefabDialog.setNegativeButton();
                            prefabDialog.setOnDismissListener(onDismiss);
                            prefabDialog.show();

                        } else {

                            int fPriceWithExtra = finalPriceWithExtra;
                            int fExtraLoss = extraLoss;
                            StringBuilder textToAdd = new StringBuilder();
                            // The extra-cost and surcharge sentences are appended only when their
                            // amounts are above zero.
                            String extraCost = extraPrice > 0 ? (OtherUtilityFunctions.getStringID(mContext, "pay_level3") + extraPrice + OtherUtilityFunctions.getStringID(mContext, "pay_level4")) : "";
                            String extraLossS = fExtraLoss > 0 ? (OtherUtilityFunctions.getStringID(mContext, "pay_level3") + fExtraLoss + OtherUtilityFunctions.getStringID(mContext, "pay_level5")) : "";
                            textToAdd.append(OtherUtilityFunctions.getStringID(mContext, "pay_level1"))
                                    .append(fPriceWithExtra)
                                    .append(OtherUtilityFunctions.getStringID(mContext, "pay_level2"))
                                    .append(extraCost)
                                    .append(extraLossS);

                            PrefabDialog prefabDialog = new PrefabDialog(mContext);
                            prefabDialog.setText(textToAdd.toString());
                            prefabDialog.setPositiveButton((dialog) -> {
                                // The paid total is recorded for future extra costs before the
                                // coins are removed.
                                gameState.increaseExtraCostPassLevel(fPriceWithExtra);
                                gameState.addCoins(-fPriceWithExtra);// We pay to pass the level
                                loadLevelRefWithAnimation(nextRef, easymode, rootView, fPriceWithExtra); // we skip to the next level

                                // loadLevelRefWithAnimation defers the load by 150 ms, so the
                                // current level here is still the one being skipped. Paying to
                                // skip a Speak level counts toward the text-level achievement.
                                if (gameState.getCurrentLevel().getGame() instanceof Speak)
                                    gameState.getAchievementManager().incrementTextLevelsPaying();
                            });
                            prefabDialog.setNegativeButton();
                            prefabDialog.setOnDismissListener(onDismiss);
                            prefabDialog.show();
                        }
                    });

                };

                BoostType.getBoost(BoostType.BOOST_ID_PRICE_LEVELS).registerNewListener(BOOST_PRICE_LISTENER_ID, consumer);
            } else {
                // Levels already reached skip for free; the first tap after the 500 ms guard
                // clears the listener and loads the next ref.
                mSkipButton.setText(String.valueOf(0));
                mSkipButton.setOnClickListener(v -> {
                    if (System.currentTimeMillis() - startedTime > 500) {
                        mSkipButton.setOnClickListener(null);
                        loadLevelRefWithAnimation(nextRef, easymode, rootView);
                    }
                });
            }

        } else
            mSkipButton.setVisibility(View.GONE);

        final Button previousButton = rootView.findViewById(R.id.previous_level_button);
        final int levelIndexReal = LevelLoader.getLevelFromRef(ref, mContext);

        // Same previous-level rule as on the waiting screen, plus the 500 ms guard against early
        // taps.
        if (levelIndexReal > 1) {
            previousButton.setVisibility(View.VISIBLE);

            previousButton.setOnClickListener(v -> {
                if (System.currentTimeMillis() - startedTime > 500) {
                    previousButton.setOnClickListener(null);
                    int newRef = getRefFromLevel(levelIndexReal - 1, mContext);
                    loadLevelRefWithAnimation(newRef, easymode, rootView);
                }
            });
        } else
            previousButton.setVisibility(View.GONE);

        // The connection is closed before the possible recursive reload below, which opens its own
        // connection.
        db.close();

        // 7. Easy mode is finished
        if (!easymode) {
            boolean easyModeFinished = !gameState.hasFinishedGameOnce() && gameState.getMaxLevelRef(false) == ref;
            boolean maxLevelChanged = hasSkipButton != 0 && ref == gameState.getMaxLevelRef(true);

            if (easyModeFinished || maxLevelChanged) {
                PrefabDialog mDialog = new PrefabDialog(mContext);
                mDialog.setText(OtherUtilityFunctions.getStringID(mContext, easyModeFinished ? "new_easy_levels_available" : "new_easy_levels_available2"));
                mDialog.setPositiveButton();
                mDialog.show();
                gameState.setGameDifficultyMode(true);
                loadLevelRef(ref, true, rootView, 0, restart);
                return;
            }
        }

        // Reached only when no redirect happened; the type, title and args come from the
        // mode-specific columns read above.
        loadLevelType(levelTypeEasy, levelTitle, argsEasy, nextRef, easymode, rootView, speaker, restart);
    }

    /**
     * Picks the Game subclass. Without a next ref, the level becomes a NewsLetterLevel ending
     * marked finished in easy mode, and the game is flagged as finished. An empty type becomes
     * ButtonsChoice when the title contains "##" (so "Q##Yes##No" splits into 3 parts) and Speak
     * otherwise. An unrecognized type throws IllegalArgumentException.
     */
    private static void loadLevelType(String currentTypeOfLevel, String mTitleString, String includeLetter, int nextRef, boolean easy, View rootView, String speaker, boolean restart) {

        Game mGame;
        String currentTypeOfLevelLowerCase;
        String separator = SEPARATOR;
        boolean finished;

        if (nextRef == 0) {
            currentTypeOfLevel = "NewsLetterLevel";
            finished = easy;
            mTitleString = OtherUtilityFunctions.getStringID(rootView.getContext(), easy ? "ending_normal_no_new_levels" : "ending_hard_no_new_levels");
            GameManager.getInstance().getGameState().setGameFinished();
        } else if (currentTypeOfLevel.isEmpty()) {
            if (mTitleString.split(separator).length >= 2)
                currentTypeOfLevel = "ButtonsChoice";
            else
                currentTypeOfLevel = "Speak";
            finished = false;
        } else
            finished = false;
        // The match is case-insensitive, because the type is lowercased with a fixed locale before
        // the switch.
        currentTypeOfLevelLowerCase = currentTypeOfLevel.toLowerCase(Locale.FRANCE);

        switch (currentTypeOfLevelLowerCase) {
            case ("wait"):
                mGame = new Wait();
                break;
            case ("speak"):
                mGame = new Speak();
                break;
            case ("question"):
                mGame = new Question();
                break;
            case ("taquin"):
                mGame = new Taquin();
                break;
            case ("multiplebuttons"):
                mGame = new MultipleButtons();
                break;
            case ("buttonschoice"):
                mGame = new ButtonsChoice();
                break;
            case ("click"):
                mGame = new ClickButton();
                break;
            case ("movingbutton"):
                mGame = new MovingButton();
                break;
            case ("move"):
                mGame = new MoveGPS();
                break;
            case ("movetocoordinates"):
                mGame = new MoveToCoordinates();
                break;
            case ("simon"):
                mGame = new Simon();
                break;
            case ("specificconditions"):
                mGame = new SpecificConditions();
                break;
            case ("clickinterval"):
                mGame = new ClickInterval();
                break;
            case ("newsletterlevel"):
                mGame = new NewsLettersLevel(finished);
                break;
            case ("youtubequestion"):
                mGame = new YouTubeQuestion();
                break;
            case ("collabfriend"):
                mGame = new CollabFriend();
                break;
            case ("flappybird"):
                mGame = new FlappyBird();
                break;
            case ("moreorless"):
                mGame = new MoreOrLess();
                break;
            case ("bomberman"):
                mGame = new Bomberman();
                break;
            case ("flyingstuff"):
                mGame = new FlyingStuff();
                break;
            default:
                throw new IllegalArgumentException("The type: " + currentTypeOfLevel + " doesn't exist.");

        }

        // The arguments must be set before startGame, which runs with them.
        mGame.setLevelGameArgs(rootView, mTitleString, includeLetter, nextRef, easy, restart);
        mGame.startGame();

        GameState gameState = GameManager.getInstance().getGameState();

        AchievementManager achievementManager = gameState.getAchievementManager();

        // A restart does not count as another level done for quests or achievements.
        if(!restart){
            gameState.getQuestManager().addLevelDone();
            achievementManager.addBlabbermouth();
            achievementManager.incrementTranslateAchievement();
        }



        // At this point the current level is still the previous one. When it reports that no sound
        // is needed for this speaker, its start time is carried into the new CurrentGame;
        // otherwise a fresh CurrentGame is created.
        CurrentGame currentGame = gameState.getCurrentLevel();
        if (currentGame != null && !currentGame.playSoundNeeded(speaker))
            gameState.setCurrentLevel(new CurrentGame(mGame, speaker, currentGame.getStartedTime()));
        else
            gameState.setCurrentLevel(new CurrentGame(mGame, speaker));
    }

}
