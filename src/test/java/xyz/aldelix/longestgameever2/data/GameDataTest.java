/*
 * Reads the shipped game data through the game's own classes, first for a new player and then for
 * a returning one. It covers the first level's text, a ref-to-level lookup, the boss tab's group
 * count, one boost's bonus at level 1, and every achievement group. A missing or malformed row
 * shows up as an exception or a wrong value.
 */
package xyz.aldelix.longestgameever2.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.TestSupport;
import xyz.aldelix.longestgameever2.boosts.BoostType;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.Home;
import xyz.aldelix.longestgameever2.home.LevelLoader;
import xyz.aldelix.longestgameever2.stats.AchievementManager;

/** The shipped data, opened through Database/BookDatabase as the game opens it, read by its own classes. */
@RunWith(RobolectricTestRunner.class)
public class GameDataTest {

    @Test
    public void levelsBossesBoostsAndAchievementsComeFromTheShippedData() throws Exception {
        Home home = TestSupport.newPlayerHome("Reader1");
        GameState state = GameManager.getInstance().getGameState();

        // a level: the first one's text with its marker replaced, and the ref 300 placed at level 10
        String screen = TestSupport.screenText(home);
        assertTrue(screen, screen.contains("Welcome, Reader1!"));
        assertEquals(10, LevelLoader.getLevelFromRef(300, home));
        // a boss group with its bosses, listed on the boss tab
        assertTrue(screen, screen.contains("Training (0/6)"));
        // a boost: the level-price boost at level 1 gives its row's bonus
        TestSupport.userRecord().child("boosts").setValue(java.util.Arrays.asList(0, 0, 0, 0, 1, 0));
        TestSupport.returningPlayerHome();
        state = GameManager.getInstance().getGameState();
        assertEquals(-10, BoostType.getBoost(BoostType.BOOST_ID_PRICE_LEVELS).getBoostBonus());
        // an achievement per group, the levels group a 5-level target
        for (String group : AchievementManager.ORDER_OF_ACHIEVEMENTS) {
            // Each name in ORDER_OF_ACHIEVEMENTS must be looked up without an exception; the
            // result is discarded, so only a throw fails here.
            state.getAchievementManager().getAchievement(group);
        }
        // Only the levels group has its target checked.
        assertEquals(5, state.getAchievementManager().getAchievement("levels").getMaxIncremental());
    }
}
