/*
 * Captures the per-level play counters, the timer array and a Context, then on run() passes them
 * to achievementManager._lambda$new$4$AchievementManager. Every field is final and assigned once
 * in the constructor. The ints therefore keep the values they had when the object was built,
 * however late it is executed. Any executor, handler or thread that accepts a Runnable can run it
 * later.
 */
package xyz.aldelix.longestgameever2.stats;

import android.content.Context;

public final class AchievementManagerRunnable implements Runnable {

    public final AchievementManager achievementManager;
    public final Context context;
    public final int nbLevelNeverFail;
    public final int lengthLevelNeverFail;
    public final int time_level;
    public final int counterPrecision;
    public final int counterDoubleDifficulty;
    public final int lengthLevelTouchNoWall;
    public final int time_level_touch_no_wall;
    public final int no_fail_2_level_no_touch_wall;
    public final int current_level;
    public final int nb_failed_in_level;
    public final int nb_powerup_in_level;
    /**
     * Only the array reference is stored. Element changes made by the caller before run() executes
     * are visible to the target method.
     */
    public final int[] timer_levels;


    public AchievementManagerRunnable(final AchievementManager achievementManager,
                               final Context context,
                               int nbLevelNeverFail,
                               int lengthLevelNeverFail,
                               int time_level,
                               int counterPrecision,
                               int counterDoubleDifficulty,
                               int lengthLevelTouchNoWall,
                               int time_level_touch_no_wall,
                               int no_fail_2_level_no_touch_wall,
                               int current_level,
                               int nb_failed_in_level,
                               int nb_powerup_in_level,
                               int[] timer_levels
                               ) {

        this.achievementManager = achievementManager;
        this.context = context;
        this.nbLevelNeverFail = nbLevelNeverFail;
        this.lengthLevelNeverFail = lengthLevelNeverFail;
        this.time_level = time_level;
        this.counterPrecision = counterPrecision;
        this.counterDoubleDifficulty = counterDoubleDifficulty;
        this.lengthLevelTouchNoWall = lengthLevelTouchNoWall;
        this.time_level_touch_no_wall = time_level_touch_no_wall;
        this.no_fail_2_level_no_touch_wall = no_fail_2_level_no_touch_wall;
        this.current_level = current_level;
        this.nb_failed_in_level = nb_failed_in_level;
        this.nb_powerup_in_level = nb_powerup_in_level;
        this.timer_levels = timer_levels;
    }

    @Override
    public final void run() {
        // Arguments are forwarded in constructor order, and all but the first two and last are
        // ints. Reordering them here or in the target method still compiles but silently swaps
        // counters.
        achievementManager._lambda$new$4$AchievementManager(context, nbLevelNeverFail, lengthLevelNeverFail,
                time_level, counterPrecision, counterDoubleDifficulty, lengthLevelTouchNoWall,
                time_level_touch_no_wall, no_fail_2_level_no_touch_wall, current_level,
                nb_failed_in_level, nb_powerup_in_level, timer_levels);
    }
}
