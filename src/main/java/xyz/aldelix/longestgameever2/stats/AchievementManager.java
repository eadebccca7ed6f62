/*
 * Tracks the player's achievement progress. The constructor loads every row of the Achievements
 * table into AchievementBuilder objects, groups them by their group column, and marks each one as
 * done or pending display from a bit array of saved state. Each group maps to a list whose head is
 * the tier currently shown. getAchievement and incrementAchievement always act on that head, and
 * setNext later drops the head so the next tier takes its place. The add methods update a running
 * counter, bump the matching group by the derived amount and usually push the counter to
 * OnlineData under a fixed key. Saved totals are replayed into the achievements only once a
 * background thread sees the stats page exist.
 */
package xyz.aldelix.longestgameever2.stats;

import android.content.Context;
import android.database.Cursor;

import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.GameManager.Language;
import xyz.aldelix.longestgameever2.boosts.BoostElement;
import xyz.aldelix.longestgameever2.boosts.BoostType;
import xyz.aldelix.longestgameever2.database.Database;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.Home;
import xyz.aldelix.longestgameever2.home.LevelLoader;
import xyz.aldelix.longestgameever2.online_related.Deserializer;
import xyz.aldelix.longestgameever2.online_related.OnlineData;
import xyz.aldelix.longestgameever2.online_related.Serializer;

public class AchievementManager {

    public static final String ACHIEVEMENTS_TABLE_NAME = "Achievements";

    /**
     * Group keys of one-shot achievements; once the stats page exists, the constructor bumps each
     * of them by 1 if it is already done or acknowledged.
     */
    public static final String RANKING = "ranking";
    public static final String SPECIAL_1 = "special1";
    public static final String SPECIAL_2 = "special2";
    public static final String SPECIAL_3 = "special3";
    public static final String SPECIAL_4 = "special4";
    public static final String SPECIAL_5 = "special5";
    public static final String SPECIAL_6 = "special6";
    public static final String SPECIAL_7 = "special7";
    public static final String SPECIAL_8 = "special8";
    public static final String SPECIAL_9 = "special9";

    // Achievements index
    private static final String FARM_LEVELS_ACHIEVEMENT = "levels";
    private static final String BOSS_ACHIEVEMENT = "bosses";
    private static final String QUESTS_ACHIEVEMENT = "explorer";
    private static final String BOOSTS_ACHIEVEMENT = "architect";
    private static final String TIME_ACHIEVEMENT = "time";
    private static final String CLICK_ACHIEVEMENT = "clicker";
    private static final String CIRCUITS_ACHIEVEMENT = "circuits";
    private static final String BUTTONS_ACHIEVEMENT = "buttons";
    private static final String WALK_ACHIEVEMENT = "walker";
    private static final String FLYING_TRASH_ACHIEVEMENT = "flyingTrash";
    private static final String BLABBERMOUTH_ACHIEVEMENT = "blabbermouth";
    private static final String ANSWER_QUESTIONS_ACHIEVEMENT = "questions";
    /**
     * Language modes are kept in the units digit of mTranslateAchievement, and the digits above
     * count translations made in that mode, so 10003 means 1000 translations in ENGLISH_SECOND.
     */
    private static final int FRENCH_FIRST = 0;
    private static final int ENGLISH_FIRST = 1;
    private static final int FRENCH_SECOND = 2;
    private static final int ENGLISH_SECOND = 3;
    private static final int SPANISH_FIRST = 4;
    private static final int SPANISH_SECOND = 5;

    public static final String[] ORDER_OF_ACHIEVEMENTS = {FARM_LEVELS_ACHIEVEMENT,
            BOSS_ACHIEVEMENT,
            QUESTS_ACHIEVEMENT,
            BOOSTS_ACHIEVEMENT,
            TIME_ACHIEVEMENT,
            CLICK_ACHIEVEMENT,
            CIRCUITS_ACHIEVEMENT,
            BUTTONS_ACHIEVEMENT,
            WALK_ACHIEVEMENT,
            FLYING_TRASH_ACHIEVEMENT,
            ANSWER_QUESTIONS_ACHIEVEMENT,
            BLABBERMOUTH_ACHIEVEMENT,
            RANKING,
            SPECIAL_1,
            SPECIAL_2,
            SPECIAL_3,
            SPECIAL_4,
            SPECIAL_5,
            SPECIAL_6,
            SPECIAL_7,
            SPECIAL_8,
            SPECIAL_9,
    };
    private final String mUserId;
    private final GameState mGameState;
    /**
     * Every row loaded from the table in ID order, including tiers left out of the group lists;
     * used for the unlocked count and the online save.
     */
    private final List<AchievementBuilder> mAchievements;
    /**
     * Maps a group key to its tiers; the head is the tier shown, and the rest are kept in
     * increasing order of max value so setNext can advance to the next one.
     */
    private final Map<String, List<AchievementBuilder>> mAchievementsMap;
    /**
     * mRetryAchievement packs boss*10 plus a consecutive retry count, and mTranslateAchievement
     * packs count*10 plus a language mode; the other ints are running totals mirrored online.
     */
    private int mTotalClicks, mTotalClicksButton, mTotalDistanceWalked, mBossesCompleted, mTimeSpent, mQuestionsAnswered, mTextLevelsSkippedPaying, mTotalFlyingTrash, mTotalBlabbermouth, mQuestsCompleted, mRetryAchievement, mTranslateAchievement;
    /**
     * Fractional extra clicks earned from the click boost, carried between calls until they exceed
     * one whole click.
     */
    private float mBoostExtraTotalClicks, mBoostExtraTotalClicksButton;
    private double mTotalCircuits;

    /**
     * The context must be a Home, since the background thread casts it; achs holds two bits per
     * table row, done and then needs-display, read in ID order.
     */
    public AchievementManager(Context context,
                              GameState gameState,
                              String userId,
                              int[] achs,
                              int farmLevelNormal,
                              int farmLevelHard,
                              int totalClick,
                              int totalClickButton,
                              int totalWalkedDistance,
                              int totalBossesCompleted,
                              int totalTimeInSeconds,
                              int numQuestionAnswered,
                              int numTextLevelSkippedWithPaying,
                              int totalFlyingTrash,
                              int totalBlabbermouth,
                              int questsCompleted,
                              int bossRetry,
                              int translateAchievement,
                              int[] upgradedBoosts,
                              double totalCircles) {

        mUserId = userId;

        // Initialise values
        mTotalClicks = totalClick;
        mBoostExtraTotalClicks = 0;
        mTotalClicksButton = totalClickButton;
        mBoostExtraTotalClicksButton = 0;
        mTotalDistanceWalked = totalWalkedDistance;
        mBossesCompleted = totalBossesCompleted;
        mTimeSpent = totalTimeInSeconds;
        mQuestionsAnswered = numQuestionAnswered;
        mTextLevelsSkippedPaying = numTextLevelSkippedWithPaying;
        mTotalFlyingTrash = totalFlyingTrash;
        mTotalBlabbermouth = totalBlabbermouth;
        mQuestsCompleted = questsCompleted;
        mRetryAchievement = bossRetry;
        mTotalCircuits = totalCircles;

        mGameState = gameState;

        // The saved translate value is count*10 plus mode: 10000 gives translateConstant 1000 and
        // translateMod 0, which is 1000 translations in FRENCH_FIRST.
        int translateMod = translateAchievement % 10;
        int translateConstant = translateAchievement / 10;
        mTranslateAchievement = translateAchievement;
        Language currentLanguage = GameManager.getLanguage();
        // Picks the mode for the current language with its count reset to zero. If 1000 were
        // reached in another language's FIRST mode, this language's SECOND mode starts; if under
        // 1000 and the stored mode is not this language's, its FIRST mode restarts. With 10000 and
        // English, the first branch sets ENGLISH_SECOND (3). When no branch matches, the stored
        // value is kept.
        if (translateConstant >= 1000 && (0 == translateMod || 4 == translateMod) && currentLanguage == Language.ENGLISH) mTranslateAchievement = ENGLISH_SECOND;
        else if (translateConstant >= 1000 && (1 == translateMod || 4 == translateMod) && currentLanguage == Language.FRENCH) mTranslateAchievement = FRENCH_SECOND;
        else if (translateConstant >= 1000 && (0 == translateMod || 1 == translateMod) && currentLanguage == Language.SPANISH) mTranslateAchievement = SPANISH_SECOND;
        else if (translateConstant < 1000 && 1 != translateMod && 3 != translateMod && currentLanguage == Language.ENGLISH) mTranslateAchievement = ENGLISH_FIRST;
        else if (translateConstant < 1000 && 0 != translateMod && 2 != translateMod && currentLanguage == Language.FRENCH) mTranslateAchievement = FRENCH_FIRST;
        else if (translateConstant < 1000 && 4 != translateMod && 5 != translateMod && currentLanguage == Language.SPANISH) mTranslateAchievement = SPANISH_FIRST;
        // The database stays open for the whole loading loop and is closed right after it.
        final Database db = new Database(context);
        db.open();
        mAchievementsMap = new HashMap<>();
        mAchievements = new LinkedList<>();
        String group, imageID, googleID;
        boolean needDisplay = false, done = false;
        int coins, xp, incremental;
        // ID counts table rows from 1, while i is the bit cursor into achs, advanced by two per
        // row.
        for (int i = 0, ID = 1;; ID++) {
            // Fetching values
            final Cursor c = db.simpleSelectWhereQuery(ACHIEVEMENTS_TABLE_NAME, "ID", ID);
            // Loading stops at the first ID with no row, so any row after a gap in IDs is never
            // read.
            if (c == null || !c.moveToFirst()) break;
            group = c.getString(c.getColumnIndex("group"));
            imageID = c.getString(c.getColumnIndex("imageID"));
            coins = c.getInt(c.getColumnIndex("Coins"));
            xp = c.getInt(c.getColumnIndex("XP"));
            incremental = c.getInt(c.getColumnIndex("incremental"));
            googleID = c.getString(c.getColumnIndex("url"));
            // If achs is null or has too few bits for position i, done and needDisplay stay false.
            if (achs != null) {
                // Checking if already unlocked
                done = achs.length * 32 > i && Deserializer.getBoolean(achs, i++);
                // Checking if pop-up already shown
                needDisplay = achs.length * 32 > i && Deserializer.getBoolean(achs, i++);
            }

            // Creating achievement
            final AchievementBuilder achBuilder = new AchievementBuilder(ID, group, context, imageID, coins, xp, needDisplay, done, gameState, incremental);
            // Already unlocked rows are reported through
            // AchievementElement.setAchievementDoneGoogle with the row's url column on every load.
            if (done)
                AchievementElement.setAchievementDoneGoogle(googleID, context);
            // A non-incremental row gets a one-element list; put replaces any list already stored
            // for the group.
            if (incremental == 0) {
                mAchievementsMap.put(group, Collections.singletonList(achBuilder));
                mAchievements.add(achBuilder);
            }
            else {
                // Every incremental row goes into mAchievements, even when it is then left out of
                // its group list.
                mAchievements.add(achBuilder);
                if (mAchievementsMap.containsKey(group)) {
                    final List<AchievementBuilder> l = mAchievementsMap.get(group);
                    final int m = l.get(0).getMaxIncremental();
                    // If the current head is acknowledged and this row's incremental value is at
                    // least the head's max, this row becomes the head: with an acknowledged head
                    // of max 100, a row with 500 replaces it.
                    if (l.get(0).isAck() && incremental >= m) {
                        l.remove(0);
                        l.add(0, achBuilder);
                    }
                    else {
                        // An acknowledged row at or below the head's max is left out of the group
                        // list; loading goes on with the next row.
                        if (achBuilder.isAck() && incremental <= m) continue;
                        // Inserting in increasing order of max value
                        int j = 0;
                        // Inserts before the first tier whose max is at least this row's value, or
                        // appends at the end: with maxes 10 and 100 and a new 50, j stops at 1,
                        // giving 10, 50, 100.
                        boolean put = true;
                        for (AchievementBuilder a : l) {
                            if (incremental <= a.getMaxIncremental()) {
                                put = false;
                                break;
                            }
                            else j++;
                        }
                        if (put) l.add(achBuilder);
                        else l.add(j, achBuilder);
                    }
                }
                else {
                    // A mutable LinkedList is used so later rows can be inserted and setNext can
                    // remove the head.
                    final List<AchievementBuilder> l = new LinkedList<>();
                    l.add(achBuilder);
                    mAchievementsMap.put(group, l);
                }
            }
        }
        db.close();

        // Wait for the stats page to be ready, then initialise the achievements counters
        new Thread(() -> {
            // Runs off the UI thread, so it only polls here and defers all view work to
            // runOnUiThread.
            final Home h = (Home) context;

            // Waits until page 4 of the pager exists as a StatsFragment with a root view, polling
            // every 500 ms with no time limit.
            while (h.getPagerAdapter() == null || h.getPagerAdapter().getCount() == 0 ||
                    h.getPagerAdapter().getItem(4) == null ||
                    ((StatsFragment) h.getPagerAdapter().getItem(4)).getRootView() == null)
                try {
                    // An interrupt is only printed, and the wait continues.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            // Replays saved totals from the constructor arguments, in each achievement's unit.
            // One-shot groups get 1 if done or acknowledged; walking counts whole thousands of
            // distance; time counts whole hours (7300 s gives 2); farm levels use the sum of the
            // levels for both references; boosts use the sum of upgradedBoosts; circuits use the
            // current mTotalCircuits truncated.
            h.runOnUiThread(() -> {
                // we immediately increment achievements already done and show pop-up
                Stream.of(Arrays.asList(RANKING, SPECIAL_1, SPECIAL_2, SPECIAL_3, SPECIAL_4, SPECIAL_5, SPECIAL_6, SPECIAL_7, SPECIAL_8, SPECIAL_9)).map(s -> getAchievement(s).getElement())
                        .filter(achElt -> achElt.isDone() || achElt.isAck())
                        .forEach(achElt -> achElt.increment(1));
                // Initialisation of the achievements
                // Clicker
                getAchievement(CLICK_ACHIEVEMENT).getElement().increment(totalClick);
                // Walked achievement
                getAchievement(WALK_ACHIEVEMENT).getElement().increment(totalWalkedDistance / 1000);
                // Farm levels
                getAchievement(FARM_LEVELS_ACHIEVEMENT).getElement().increment(LevelLoader.getLevelFromRef(farmLevelNormal, context) + LevelLoader.getLevelFromRef(farmLevelHard, context));
                // Questions
                getAchievement(ANSWER_QUESTIONS_ACHIEVEMENT).getElement().increment(numQuestionAnswered);
                // Time
                getAchievement(TIME_ACHIEVEMENT).getElement().increment(totalTimeInSeconds / 3600);
                // Bosses
                getAchievement(BOSS_ACHIEVEMENT).getElement().increment(totalBossesCompleted);
                // Buttons
                getAchievement(BUTTONS_ACHIEVEMENT).getElement().increment(totalClickButton);
                // Flying trash
                getAchievement(FLYING_TRASH_ACHIEVEMENT).getElement().increment(totalFlyingTrash);
                // Blabbermouth
                getAchievement(BLABBERMOUTH_ACHIEVEMENT).getElement().increment(totalBlabbermouth);
                // Questers
                getAchievement(QUESTS_ACHIEVEMENT).getElement().increment(questsCompleted);
                // Boost upgrades
                getAchievement(BOOSTS_ACHIEVEMENT).getElement().increment(IntStream.of(upgradedBoosts).sum());
                // Circuits
                getAchievement(CIRCUITS_ACHIEVEMENT).getElement().increment((int) mTotalCircuits);
            });
        }).start();
    }

    // We add a click
    public void addClick() {
        // Counts one click, plus one extra whenever the boost carry exceeds 1, then saves the
        // total online about every 10 clicks.
        int toAdd = 1;
        // Checking if clicking boost is here
        try {
            // getBoost may throw IllegalStateException; it is caught, and the click then counts as
            // 1.
            int multiplier = BoostType.getBoost(BoostType.BOOST_ID_CLICKS).getBoostBonus();
            // The applyBoostDiff result for one click adds to the carry; once the carry passes 1,
            // one whole click is taken out of it and added to toAdd.
            mBoostExtraTotalClicks += BoostElement.applyBoostDiff(1, multiplier);
            if (mBoostExtraTotalClicks > 1) {
                toAdd++;
                mBoostExtraTotalClicks--;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        mTotalClicks += toAdd;
        incrementAchievement(CLICK_ACHIEVEMENT, toAdd);
        // Saves on each multiple of 10, and also when a double step jumped over one: 19 plus 2
        // gives 21, and 20 is a multiple of 10, so it saves.
        if (mTotalClicks % 10 == 0 || toAdd == 2 && (mTotalClicks - 1) % 10 == 0) OnlineData.saveValue(mUserId, "clicks", mTotalClicks);
    }

    // We add a click buttons
    public void addClickButton() {
        // Same carry and save rule as addClick, with its own carry field, the button counter and
        // the clicks_buttons key.
        int toAdd = 1;
        // Checking if clicking boost is here
        try {
            int multiplier = BoostType.getBoost(BoostType.BOOST_ID_CLICKS).getBoostBonus();
            mBoostExtraTotalClicksButton += BoostElement.applyBoostDiff(1, multiplier);
            if (mBoostExtraTotalClicksButton > 1) {
                toAdd++;
                mBoostExtraTotalClicksButton--;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        mTotalClicksButton += toAdd;
        incrementAchievement(BUTTONS_ACHIEVEMENT, toAdd);
        if (mTotalClicksButton % 10 == 0 || toAdd == 2 && (mTotalClicksButton - 1) % 10 == 0) OnlineData.saveValue(mUserId, "clicks_buttons", mTotalClicksButton);
    }

    // Aknowledging a quest completed
    public void addCompletedQuest() {
        mQuestsCompleted++;
        incrementAchievement(QUESTS_ACHIEVEMENT, 1);
        OnlineData.saveValue(mUserId, "quests_completed", mQuestsCompleted);
    }

    // We upgraded a boost
    public void addUpgradedBoost() {
        // The boost count has no field here and is not saved online.
        incrementAchievement(BOOSTS_ACHIEVEMENT, 1);
    }

    // We add some time to achievment, by seconds
    public void addTime(int time) {
        // Only whole hours reach the achievement: 3590 s plus 20 s moves from hour 0 to hour 1,
        // incrementing by 1, while the full seconds total is saved.
        final int oldTime = mTimeSpent / 3600;
        mTimeSpent += time;
        final int newTime = mTimeSpent / 3600;
        incrementAchievement(TIME_ACHIEVEMENT, newTime - oldTime);
        OnlineData.saveValue(mUserId, "time", mTimeSpent);
    }

    // Level done in current game
    public void addLevelDone() {
        // No counter is kept or saved for farm levels here; the constructor derives them from
        // level references.
        incrementAchievement(FARM_LEVELS_ACHIEVEMENT, 1);
    }

    // We added blabbermouth
    public void addBlabbermouth() {
        mTotalBlabbermouth++;
        incrementAchievement(BLABBERMOUTH_ACHIEVEMENT, 1);
        OnlineData.saveValue(mUserId, "blabbermouth", mTotalBlabbermouth);
    }

    // We added flying trash
    public void addFlyingTrash() {
        mTotalFlyingTrash++;
        incrementAchievement(FLYING_TRASH_ACHIEVEMENT, 1);
        // The online copy is only refreshed every 5 flying trash.
        if (mTotalFlyingTrash % 5 == 0) OnlineData.saveValue(mUserId, "flying_trash", mTotalFlyingTrash);
    }

    // We added a question answered
    public void addQuestionAnswered() {
        mQuestionsAnswered++;
        incrementAchievement(ANSWER_QUESTIONS_ACHIEVEMENT, 1);
        OnlineData.saveValue(mUserId, "questions_answered", mQuestionsAnswered);
    }

    // We added a boss completed
    public void addBossCompleted() {
        mBossesCompleted++;
        incrementAchievement(BOSS_ACHIEVEMENT, 1);
        OnlineData.saveValue(mUserId, "bosses_killed", mBossesCompleted);
    }

    // We added circuits to circuits achievement
    public void addCircuits(double circuits) {
        // Zero or negative amounts are ignored.
        if (circuits <= 0) return;
        final double oldCircuits = mTotalCircuits;
        mTotalCircuits += circuits;
        // Adds the change in whole circuits: 2.7 plus 0.5 gives 3.2, so the achievement gets 3 - 2
        // = 1, while the fractional total is saved.
        incrementAchievement(CIRCUITS_ACHIEVEMENT, (int) mTotalCircuits - (int) oldCircuits);
        OnlineData.saveValue(mUserId, "total_circuits", mTotalCircuits);
    }

    // Increments the achievement, retrying while it is in use
    private void incrementAchievement(String group, int inc) {
        // Zero or negative increments are skipped. Otherwise it loops, locking the head builder,
        // until it finds the builder not in use, and then increments it.
        if (inc > 0) {
            boolean b;
            do {
                // The head is fetched again on each pass, since setNext may have replaced it in
                // the meantime.
                final AchievementBuilder a = getAchievement(group);
                synchronized (a) {
                    b = a.isUsed();
                    if (!b) {
                        a.getElement().increment(inc);
                    }
                }
            } while (b);
        }
    }

    // Add distance walked
    public void addDistanceWalked(int distance) {
        // Walking counts in thousands of distance units: 1900 plus 200 crosses from 1 to 2, adding
        // 1.
        final int oldDistance = mTotalDistanceWalked / 1000;
        mTotalDistanceWalked += distance;
        final int newDistance = mTotalDistanceWalked / 1000;
        incrementAchievement(WALK_ACHIEVEMENT, newDistance - oldDistance);
        OnlineData.saveValue(mUserId, "metters_walked", mTotalDistanceWalked);
    }

    // Get list of all achievements
    public List<AchievementBuilder> getAchievements() {
        // Returns only the head of each group, in HashMap iteration order.
        final Set<Map.Entry<String, List<AchievementBuilder>>> set = mAchievementsMap.entrySet();
        final List<AchievementBuilder> list = new ArrayList<>(set.size());
        for (Map.Entry<String, List<AchievementBuilder>> entry : set)
            list.add(entry.getValue().get(0));
        return list;
    }

    // Get achievement from group
    public AchievementBuilder getAchievement(String group) {
        // Unknown groups throw IllegalArgumentException instead of returning null.
        if (!mAchievementsMap.containsKey(group)) {
            throw new IllegalArgumentException("No such achievement with id " + group);
        }
        return mAchievementsMap.get(group).get(0);
    }

    // Get the number of achievement unlocked (max achievement for incremental ones)
    public int getNumberOfAchievementUnlocked() {
        // Counts over every loaded row, so each finished tier of an incremental group counts
        // separately.
        int num = 0;
        for (AchievementBuilder a : mAchievements)
            if (a.isDone() || a.isAck()) num++;
        return num;
    }

    // Try to set the next achievement in the achievement table, return true if there is no need
    // to show any popup (meaning there is only one achievement element in the wating list)
    public boolean setNext(AchievementElement achElt, final int popupDuration) {
        // Looks up the element's tiers by its ID; a one-tier list means there is nothing to
        // advance, so true is returned at once.
        final List<AchievementBuilder> achs = mAchievementsMap.get(achElt.getID());
        if (achs.size() != 1)
            achElt.postDelayed(() -> {
                final AchievementBuilder a = achs.get(0);
                achs.remove(0);
                mGameState.getStatsFragment().changeAchievements(a, achElt);
            }, popupDuration);
        else return true;
        return false;
    }

    // Update achievements online
    public void saveAchievementOnline() {
        // Serializes every loaded row, not only the heads, and saves the result under
        // achievements.
        OnlineData.saveValue(mUserId, "achievements", GameState.arrayToList(Serializer.achievementsToIntegers(mAchievements)));
    }

    // incremented achievements not incremental such as retry, we set the value to completed if first time
    public void setNotIncrementalAchievementToCompleted(String id) {
        final AchievementElement elt = getAchievement(id).getElement();
        // Only moves 0 to 1, so repeated calls leave a completed one-shot achievement unchanged.
        if (elt.getCurrentValue() == 0) elt.increment(1);
    }

    // Adds incremental retry
    public void incrementRetryAchievement(int boss) {
        // Counts consecutive retries of one boss: the first retry of boss 3 sets 31, later ones
        // save 32 up to 40, and reaching a multiple of 10 completes SPECIAL_5. Any other boss
        // restarts the count at boss*10+1 without saving.
        if (boss == mRetryAchievement / 10) {
            OnlineData.saveValue(mUserId, "ach_retry_counter", ++mRetryAchievement);
            if (mRetryAchievement % 10 == 0) setNotIncrementalAchievementToCompleted(SPECIAL_5);
        } else mRetryAchievement = boss * 10 + 1;
    }

    // Increment translate achievement
    public void incrementTranslateAchievement() {
        // Each translation adds 10, leaving the mode digit unchanged.
        mTranslateAchievement += 10;

        // Saved only while the count is at most 1000, so the online value stops growing after
        // that.
        if (mTranslateAchievement / 10 <= 1000) OnlineData.saveValue(mUserId, "ach_translate_counter", mTranslateAchievement);

        final int translateMod = mTranslateAchievement % 10;
        // Completes SPECIAL_6 exactly when a SECOND mode reaches 1000: 10003 is 1000 translations
        // in ENGLISH_SECOND.
        if (mTranslateAchievement / 10 == 1000 && (2 == translateMod || 3 == translateMod || 5 == translateMod)) setNotIncrementalAchievementToCompleted(SPECIAL_6);
    }

    // Incrementing level where player use the paying translate
    public void incrementTextLevelsPaying() {
        // Capped at 5: SPECIAL_1 completes on the fifth call, and further calls do nothing.
        if (mTextLevelsSkippedPaying == 5) return;
        ++mTextLevelsSkippedPaying;
        if (mTextLevelsSkippedPaying == 5) setNotIncrementalAchievementToCompleted(SPECIAL_1);
        if (mTextLevelsSkippedPaying <= 5) OnlineData.saveValue(mUserId, "text_levels_paying", mTextLevelsSkippedPaying);
    }
}
