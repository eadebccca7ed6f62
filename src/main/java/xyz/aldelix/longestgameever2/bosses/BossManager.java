/*
 * Tracks which bosses are unlocked and which are beaten, starts a boss fight, and handles its
 * completion. Each boss has two bits in an int array: unlocked, then done. The constructor mirrors
 * these bits into two sets, and updateLockedBit and updateDoneBit change both the set and the
 * array before the array goes to the game state. startFight reads the boss row from the database,
 * sets up a seconds timer tied to the resume and pause callbacks, and launches the level activity
 * with request code 2001. onBossComplete and sendAnalytics come later and use the timer fields
 * that startFight created.
 */
package xyz.aldelix.longestgameever2.bosses;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.Games.LoadGames.Bomberman;
import xyz.aldelix.longestgameever2.Games.LoadGames.FlappyBird;
import xyz.aldelix.longestgameever2.Games.LoadGames.Taquin;
import xyz.aldelix.longestgameever2.Games.YoutubeVideosGamesActivity;
import xyz.aldelix.longestgameever2.Games.bomberman.android.BombermanActivity;
import xyz.aldelix.longestgameever2.Games.flappybird.FlappyBirdActivity;
import xyz.aldelix.longestgameever2.Games.taquin.TaquinActivity;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.boosts.BoostsFragment;
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;
import xyz.aldelix.longestgameever2.database.Database;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.Home;
import xyz.aldelix.longestgameever2.online_related.Deserializer;
import xyz.aldelix.longestgameever2.online_related.SaveFirebaseAnalytics;

public class BossManager {

    public static final String BOSS_TABLE_NAME = "Boss";

    private static final String BOSS_GROUP_COLUMN_NAME = "BOSS_GROUP";
    private static final String BOSS_ID_COLUMN_NAME = "BOSS_ID";
    private static final String BOSS_NB_IN_GROUP_COLUMN_NAME = "BOSS_NB_IN_GROUP";
    /**
     * With two bits per boss, each int holds 16 bosses.
     */
    public static final int BITS_IN_INTEGER = 32;

    private final Database mDbHelper;

    /**
     * Keep all the bosses states in this variable.
     * Each boss has 2 bits in it:
     *  - unlocked / locked (0 or 1).
     *  - if the boss is done at least once
     */
    private int[] mBossesState;

    /**
     * Boss IDs, starting at 1, whose unlocked bit is set; the constructor and updateLockedBit keep
     * it in step with mBossesState.
     */
    private Set<Integer> mBossesUnlocked;
    private Set<Integer> mBossesDone;
    private final Activity mActivity;
    private final Context mContext;
    private Runnable mOnResume;
    private Runnable mOnPause;

    /**
     * Counts seconds during a fight; it is package-visible so BossTimerTask can increment it, and
     * each startFight replaces it with a new counter at zero.
     */
    AtomicInteger mTimeCounter;
    private Timer mTimer;

    public BossManager(Context parentContext, Activity activity, int[] bossesState) {
        mContext = parentContext;
        mDbHelper = new Database(parentContext);
        mActivity = activity;
        mBossesState = bossesState;

        mBossesUnlocked = new HashSet<>();
        mBossesDone = new HashSet<>();

        // Boss ID = 16 * i + j + 1, with bit 2j as the unlocked flag and bit 2j+1 as the done
        // flag; for example, i = 1 and j = 2 give boss 19 from bits 4 and 5 of the second int.
        for (int i = 0; i < mBossesState.length; i++) {
            int value = mBossesState[i];
            for (int j = 0; j <  BITS_IN_INTEGER / 2; j++) {
                boolean isBossUnlocked = Deserializer.getBoolean(value, 2 * j);
                if(isBossUnlocked) {
                    mBossesUnlocked.add(BITS_IN_INTEGER / 2 * i + j + 1);
                }
                boolean isBossDone = Deserializer.getBoolean(value, 2 * j + 1);
                if(isBossDone) {
                    mBossesDone.add(BITS_IN_INTEGER / 2 * i + j + 1);
                }
            }
        }
    }

    public void startFight(int bossID) {
        if (!GameManager.startNewBoss()) { // Do not open a boss if a boss is on top.
            return;
        }
        boolean isAlreadyDone = bossState(bossID, false); // If the level has been done yet or not!
        // Pull boss values from bdd:
        mDbHelper.open();
        Cursor boss = mDbHelper.simpleSelectWhereQuery(BOSS_TABLE_NAME, BOSS_ID_COLUMN_NAME, bossID);
        boss.moveToFirst();
        // A boss already done gives no XP and no circuits, so onBossComplete later sees xp == 0
        // and circuits == 0 for a replay.
        int xpGiven = isAlreadyDone ? 0 : boss.getInt(boss.getColumnIndex("XP"));
        int circuitsGiven = isAlreadyDone ? 0 : boss.getInt(boss.getColumnIndex("CIRCUITS"));
        String text = boss.getString(boss.getColumnIndex(GameManager.getLanguageFullCapitalizedString()));
        String args = boss.getString(boss.getColumnIndex("ARGS"));
        // Lowercased so it can match the lowercase names in TYPE_OF_LEVEL_CONTAINED and in the
        // switch below; passing Locale.FRANCE makes the result independent of the device locale.
        String levelType = boss.getString(boss.getColumnIndex("TYPE_OF_LEVEL")).toLowerCase(Locale.FRANCE);
        mDbHelper.close();
        final Intent intent;

        // The resume callback starts a Timer that adds one every 1000 ms after a 1000 ms delay,
        // and the pause callback cancels it, so time between a pause and the next resume is not
        // counted.
        mTimeCounter = new AtomicInteger(0);
        mOnResume = () -> {
            // A cancelled java.util.Timer cannot be scheduled again, so each resume creates a new
            // one.
            mTimer = new Timer();
            mTimer.schedule(new BossTimerTask(BossManager.this), 1000, 1000);
        };
        GameManager gameManager = GameManager.getInstance();
        gameManager.registerCallbackOnResume(mOnResume);

        mOnPause = () -> {
            if (mTimer != null) {
                mTimer.cancel();
            }
        };
        gameManager.registerCallbackOnPause(mOnPause);

        // Bubble-style level types listed in SimpleGamesActivity share that activity and receive
        // the raw text and args; every other type goes to its own activity, and that type's
        // putExtras helper fills the intent from args.
        if (SimpleGamesActivity.TYPE_OF_LEVEL_CONTAINED.contains(levelType)) {
            intent = new Intent(mContext, SimpleGamesActivity.class);
            intent.putExtra("text", text);
            intent.putExtra("args", args);
            intent.putExtra("type_of_level", levelType);
        } else {
            switch (levelType) {
                case "taquin": {
                    intent = new Intent(mContext, TaquinActivity.class);
                    Taquin.putExtras(intent, args);
                } break;

                case "bomberman": {
                    intent = new Intent(mContext, BombermanActivity.class);
                    Bomberman.putExtras(intent, args);
                } break;

                case "youtubequestiongame": {
                    intent = new Intent(mContext, YoutubeVideosGamesActivity.class);
                    intent.putExtra("text", text);
                    intent.putExtra("args", args);
                    intent.putExtra("type_of_level", levelType);
                } break;

                case "flappybird": {
                    intent = new Intent(mContext, FlappyBirdActivity.class);
                    FlappyBird.putExtras(intent, args);
                } break;

                default:
                    // An unknown type stops here with an Error before any activity starts,
                    // although the resume and pause callbacks are already registered by then.
                    throw new Error("Boss unknown: " + levelType);
            }
        }

        // These extras are added for every level type; SimpleGamesActivity sends xp, circuits and
        // bossID back unchanged in its result intent.
        intent.putExtra("isBoss", true);
        intent.putExtra("xp", xpGiven);
        intent.putExtra("circuits", circuitsGiven);
        intent.putExtra("bossID", bossID);

        // The request code 2001 comes back with the level's result to mActivity.
        mActivity.startActivityForResult(intent, 2001);
    }

    /**
     * Receives the xp and circuits the fight was started with; if both are zero, only the re-done
     * path runs, and otherwise rewards, achievements, quests and the done bit are updated.
     */
    public void onBossComplete(int bossID, int xp, int circuits) {
        // One-element array used as both a flag and a lock: it is true while the reward dialog is
        // open, the close button clears it and calls notifyAll on it, and the same array is passed
        // to updateCircuitsXpBossesState.
        final boolean[] boolHolder = {false};
        GameState gameState = GameManager.getInstance().getGameState();
        gameState.getAchievementManager().incrementRetryAchievement(bossID);
        gameState.getQuestManager().setBossDone(bossID);

        Database db = new Database(mContext);
        db.open();
        String motivationColumnName = "COMPLETED_" + GameManager.getLanguageFullCapitalizedString();
        Cursor cur = db.complexSelectQuery("* FROM " + BOSS_TABLE_NAME + " WHERE " + "BOSS_ID = " + bossID);
        String motivate = null;
        // The value for the interstitial update is xp, or the row's CIRCUITS when xp is 0, capped
        // at 200; for example, xp 0 with CIRCUITS 350 gives 200.
        int interstitialValue = xp;
        if(cur.moveToFirst()) {
            int index = cur.getColumnIndex(motivationColumnName);
            // If the table has no COMPLETED_ column for the current language, motivate stays null,
            // so no dialog is shown and the interstitial is not updated.
            if (index > -1) {
                motivate = cur.getString(cur.getColumnIndex(motivationColumnName));
            }
            if (xp == 0) {
                interstitialValue = cur.getInt(cur.getColumnIndex("CIRCUITS"));
            }
        }
        db.close();
        cur.close();
        if (motivate != null) {
            gameState.getAdsManager().updateInterstitial(Math.min(interstitialValue, 200));

            boolHolder[0] = true;
            PrefabDialog prefabDialog = new PrefabDialog(mContext);
            prefabDialog.setText(motivate);
            prefabDialog.setCancelable(false);
            PrefabButton closeButton = new PrefabButton(mContext);
            closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, OtherUtilityFunctions.getScreenWidth(mContext) * 0.04706f);
            closeButton.setText(OtherUtilityFunctions.getStringID(mContext, "collect_boss_1") + circuits + OtherUtilityFunctions.getStringID(mContext, "collect_boss_2") + xp + OtherUtilityFunctions.getStringID(mContext, "collect_boss_3"));
            PercentRelativeLayout.LayoutParams closeButtonParams = new PercentRelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            closeButtonParams.getPercentLayoutInfo().topMarginPercent = 0.03f;
            closeButtonParams.getPercentLayoutInfo().heightPercent = 0.12941f;
            closeButton.setLayoutParams(closeButtonParams);
            closeButton.setOnClickListener(v -> {
                synchronized (boolHolder) {
                    boolHolder[0] = false;
                    boolHolder.notifyAll(); // Notify parent thread!
                    prefabDialog.cancel();
                }
            });
            prefabDialog.addViewBottom(closeButton);
            prefabDialog.show();
        }

        // Replay case: analytics are sent as not first time and the boss button is told it was
        // re-done, with no rewards, done bit or quest progress.
        if (xp == 0 && circuits == 0) {
            sendAnalytics(bossID, true, false);
            // Page 3 of the home pager holds the BossFragment and page 1 holds the BoostsFragment,
            // as the casts here and below assume.
            BossFragment bossFragment =
                    (BossFragment) ((Home) GameManager.getInstance().getGameState().getContext()).getPagerAdapter().getItem(3);
            bossFragment.getIndexForBossButtonId(bossID).getParentElement().bossReDone();
        } else {
            Home home = (Home) gameState.getContext();
            sendAnalytics(bossID, true, true);
            gameState.getAchievementManager().addBossCompleted();
            // The done bit is set before mBossesState is handed to the game state below, so the
            // state passed on includes this boss.
            updateDoneBit(bossID);
            gameState.getQuestManager().onBossDone();
            BossFragment bossFragment =
                    (BossFragment) home.getPagerAdapter().getItem(3);
            bossFragment.setBossToDone(bossID);
            BoostsFragment boostsFragment =
                    (BoostsFragment) home.getPagerAdapter().getItem(1);
            boostsFragment.updateBossDefeated();
            gameState.updateCircuitsXpBossesState(circuits, xp, mBossesState, boolHolder);

        }
    }

    /**
     * Registers the callbacks again, then runs the pause callback to cancel the timer so the
     * seconds count is fixed before it is sent; it uses mOnPause and mTimeCounter, so startFight
     * must have run first.
     */
    public void sendAnalytics(int boss, boolean finished, boolean first_time) {
        GameManager gameManager = GameManager.getInstance();
        gameManager.registerCallbackOnResume(mOnResume);
        gameManager.registerCallbackOnPause(mOnPause);
        mOnPause.run();
        int timePassed = mTimeCounter.get();
        SaveFirebaseAnalytics.sendBossTriedEvent(GameManager.getInstance().getGameState(), boss, finished, first_time, timePassed);
    }

    private void updateDoneBit(int bossID) {
        mBossesDone.add(bossID);

        // The done bit of boss n is at position 2n - 1, counted from the highest bit of each int;
        // for example, boss 3 gives key 5, int 0 and mask 1 << 26. The array is not grown here, so
        // that int must already exist.
        int bossDoneKey = 2 * bossID - 1;
        int pos_int_boss_done = bossDoneKey / BITS_IN_INTEGER;
        int int_value = mBossesState[pos_int_boss_done];
        int pos_bit = bossDoneKey % BITS_IN_INTEGER;
        mBossesState[pos_int_boss_done] = int_value | (1 << (BITS_IN_INTEGER - 1 - pos_bit));
    }

    public void onBossUnlocked(int bossID) {
        updateLockedBit(bossID);
        GameManager.getInstance().getGameState().unlockBoss(mBossesState);
    }

    private void updateLockedBit(int bossID) {
        mBossesUnlocked.add(bossID);

        // The unlocked bit of boss n is at position 2n - 2; for example, boss 17 gives key 32, int
        // 1, bit 0 and mask 1 << 31.
        int bossDoneKey = 2 * bossID - 2;
        int pos_int_boss_done = bossDoneKey / BITS_IN_INTEGER;
        int int_value = mBossesState[pos_int_boss_done];
        int pos_bit = bossDoneKey % BITS_IN_INTEGER;
        mBossesState[pos_int_boss_done] = int_value | (1 << (BITS_IN_INTEGER - 1 - pos_bit));
    }

    /**
     * Returns the field itself, not a copy, so a caller that changes the set changes this
     * manager's state.
     */
    public Set<Integer> getBossesDone() {
        return mBossesDone;
    }

    /**
     * Reads the BOSS_GROUP column of the boss's row; the result of moveToFirst is not checked, so
     * the ID must exist in the table.
     */
    public static int getBossGroupId(int bossID, Context context) {
        Database db = new Database(context);
        db.open();
        Cursor bossCursor = db.simpleSelectWhereQuery(BOSS_TABLE_NAME, BOSS_ID_COLUMN_NAME, bossID);
        bossCursor.moveToFirst();
        int ret = bossCursor.getInt(bossCursor.getColumnIndex(BOSS_GROUP_COLUMN_NAME));
        bossCursor.close();
        db.close();
        return ret;
    }

    /**
     * Same lookup as getBossGroupId, but for the BOSS_NB_IN_GROUP column.
     */
    public static int getBossNumberInGroup(int bossID, Context context) {
        Database db = new Database(context);
        db.open();
        Cursor bossCursor = db.simpleSelectWhereQuery(BOSS_TABLE_NAME, BOSS_ID_COLUMN_NAME, bossID);
        bossCursor.moveToFirst();
        int ret = bossCursor.getInt(bossCursor.getColumnIndex(BOSS_NB_IN_GROUP_COLUMN_NAME));
        bossCursor.close();
        db.close();
        return ret;
    }

    /**
     * Answers from the set built by the constructor and updated by updateLockedBit, not from
     * mBossesState.
     */
    public boolean isBossUnlocked(int bossID) {
        return mBossesUnlocked.contains(bossID);
    }

    public boolean isBossDone(int bossID) {
        return mBossesDone.contains(bossID);
    }
    /**
     * Reads one bit of a boss state: the unlocked bit or the done bit.
     * If the boss lies past the end of the states array, the array is grown and false is returned.
     * @param bossIndex boss ID.
     * @param isBossUnlocked true to read the unlocked bit, false to read the done bit.
     * @return boss state.
     */
    public boolean bossState(int bossIndex, boolean isBossUnlocked) {
        // The unlocked flag is at 2n - 2 and the done flag at 2n - 1; for example, the done flag
        // of boss 20 is at pos 39, which is in int 1.
        int pos = isBossUnlocked ? -2 + 2 * bossIndex : -1 + 2 * bossIndex;
        int posInt = pos / BITS_IN_INTEGER;
        // With a one-int array, boss 17 needs int 1, so the array grows to two ints with the new
        // int zero, and false is returned because nothing is set there yet.
        if (posInt + 1 > mBossesState.length) {
            // Increase array size.
            int[] newStates = new int[posInt + 1];
            System.arraycopy(mBossesState, 0, newStates, 0, mBossesState.length);
            mBossesState = newStates;
            return false;
        } else {
            return Deserializer.getBoolean(mBossesState, pos);
        }
    }
}
