/*
 * Robolectric tests of Home's stats page and its achievements dialog, run at a fixed screen size.
 * Each test makes a fresh player through TestSupport, or restarts with keys added to the saved
 * record through PlayerState.restart, and then moves the ViewPager to the stats tab. Ranking
 * places are written into the database under sorted_users and nb_players, and the tests check the
 * texts and the tab highlight that follow. idle runs posted work, while animate advances the main
 * looper two seconds so that animations finish. Rewards are checked both in GameManager's live
 * GameState and in the saved record.
 */
package xyz.aldelix.longestgameever2.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.aldelix.longestgameever2.OtherUtilityFunctions.getStringID;
import static xyz.aldelix.longestgameever2.TestSupport.idle;
import static xyz.aldelix.longestgameever2.TestSupport.showingDialog;
import static xyz.aldelix.longestgameever2.TestSupport.waitFor;
import static xyz.aldelix.longestgameever2.shop.PlayerState.read;
import static xyz.aldelix.longestgameever2.shop.PlayerState.restart;
import static xyz.aldelix.longestgameever2.shop.PlayerState.shown;
import static xyz.aldelix.longestgameever2.shop.PlayerState.tabHighlighted;
import static xyz.aldelix.longestgameever2.shop.PlayerState.text;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Map;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.TestSupport;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.Home;
import xyz.aldelix.longestgameever2.home.LevelLoader;

/** The stats tab (Home page 4) and the achievements dialog, as a new player uses them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StatsTest {

    /**
     * Row index of the Clicker achievement in the dialog's list, as the first assertion on its
     * title confirms.
     */
    private static final int CLICKER = 5;

    @Test
    public void statsTabShowsLevelRankAndLeaderboardPlaces() throws Exception {
        Home home = TestSupport.newPlayerHome("Stats");
        idle();
        String uid = state().getUserId();
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        // With 1000 players, place 12 shows as 12/1000 = 1.2%, printed with four decimals as "Top
        // 1.2000%", and place 40 shows as "Top 4.0000%".
        root.child("nb_players").setValue(1000);
        root.child("sorted_users/by_xp1/" + uid).setValue(12);
        root.child("sorted_users/by_level1/" + uid).setValue(40);
        Home stats = stats(home);

        // The xp place fills the right-hand texts and the level place fills the left-hand ones.
        assertEquals("12th", text(stats, R.id.ranking_right_rank));
        assertEquals("Top 1.2000%", text(stats, R.id.ranking_right_rank_percent));
        assertEquals("40th", text(stats, R.id.ranking_left_rank));
        assertEquals("Top 4.0000%", text(stats, R.id.ranking_left_rank_percent));
        // A new player is at level 1 of the maximum real level, and at rank 1.
        assertEquals("Level 1/" + LevelLoader.getMaxRealLevel(home), text(stats, R.id.ranking_box_left_rank));
        assertEquals("Rank 1", text(stats, R.id.ranking_box_right_rank));
        assertTrue(shown(stats, R.id.settings_button));
        assertTrue(stats.findViewById(R.id.settings_button).hasOnClickListeners());
    }

    @Test
    public void leaderboardShowsItsErrorUntilThePlacesArrive() throws Exception {
        TestSupport.newPlayerHome("Stats");
        // the server keeps no xp place for this player nor for 7 xp: the places wait for it
        Home home = stats(restart(Map.of("xp", 7)));
        for (int id : new int[]{R.id.ranking_left_rank, R.id.ranking_right_rank}) {
            TextView place = home.findViewById(id);
            // With no place yet, each text stays empty and the not-available message shows as its
            // hint, while the view itself stays visible.
            assertEquals("", place.getText().toString());
            assertEquals(home.getString(R.string.ranking_not_available), place.getHint().toString());
            assertTrue(place.isShown());
        }

        // Writing the xp place after the tab is built still fills the text, and no reopening is
        // needed.
        FirebaseDatabase.getInstance().getReference().child("sorted_users/by_xp1/" + state().getUserId()).setValue(700);
        animate();
        assertEquals("700th", text(home, R.id.ranking_right_rank));
        // The level place's number is not fixed here, so only its suffix is checked.
        assertTrue(text(home, R.id.ranking_left_rank).endsWith("th"));
    }

    @Test
    public void achievementsListEachGroupAndPlayingCompletesOne() throws Exception {
        Home home = stats(TestSupport.newPlayerHome("Stats"));
        ViewGroup list = openAchievements(home);
        // The list holds one row for each entry of ORDER_OF_ACHIEVEMENTS.
        assertEquals(AchievementManager.ORDER_OF_ACHIEVEMENTS.length, list.getChildCount());
        assertEquals(getStringID(home, "achievements") + " (0)", dialogTitle());
        assertEquals("Clicker", rowText(list, CLICKER, R.id.title));
        assertEquals("0/50", rowText(list, CLICKER, R.id.text_increment));
        closeAchievements();

        // 3 taps now plus 47 taps below make the 50 that Clicker's counter shows as its goal.
        tap(home, 3);
        list = openAchievements(home);
        assertEquals("3/50", rowText(list, CLICKER, R.id.text_increment));
        closeAchievements();
        // At 3 of 50 nothing can be claimed, so the tab is not highlighted; at 50 it is.
        assertFalse(tabHighlighted(home, Home.STATS_TAB));

        tap(home, 47);
        assertTrue(tabHighlighted(home, Home.STATS_TAB));
        list = openAchievements(home);
        assertEquals(getStringID(home, "achievements") + " (1)", dialogTitle());
        View claim = list.getChildAt(CLICKER).findViewById(R.id.claim_button);
        assertTrue(claim.isShown());
        // Lets the dialog's animations end before the balances are read and the button is clicked.
        animate();
        int coins = state().getCoins();
        int xp = state().getXP();
        claim.performClick();
        animate();
        // Claiming Clicker adds 5 coins and 5 xp, and the saved coins follow; the saved value is
        // read back as a long, hence the cast.
        assertEquals(coins + 5, state().getCoins());
        assertEquals(xp + 5, state().getXP());
        assertEquals((long) coins + 5, read("coins"));
        // The highlight goes off once nothing is left to claim.
        assertFalse(tabHighlighted(home, Home.STATS_TAB));
        // Clicker's counter stays at 50/50 after the claim, while row 0 below moves on to a new
        // tier.
        assertEquals("50/50", rowText(list, CLICKER, R.id.text_increment));
    }

    @Test
    public void aClaimedTierGivesWayToTheNextAndBothStatesAreSaved() throws Exception {
        TestSupport.newPlayerHome("Stats");
        // A record with maxlevelref_easy at 5 already completes row 0's first tier, so the tab
        // lights up once the record has loaded.
        Home home = stats(restart(Map.of("maxlevelref_easy", 5)));
        waitFor(() -> tabHighlighted(home, Home.STATS_TAB));
        ViewGroup list = openAchievements(home);
        assertEquals("Apprentice", rowText(list, 0, R.id.title));
        animate();
        int coins = state().getCoins();
        int xp = state().getXP();
        list.getChildAt(0).findViewById(R.id.claim_button).performClick();
        animate();
        assertEquals(coins + 5, state().getCoins());
        assertEquals(xp + 5, state().getXP());
        // After the claim, row 0 shows its next tier, and the counter keeps its value against the
        // new goal of 15.
        assertEquals("Worker", rowText(list, 0, R.id.title));
        assertEquals("5/15", rowText(list, 0, R.id.text_increment));
        closeAchievements();

        // An empty map adds nothing, so the restart loads only what was saved, the claim included.
        Home again = stats(restart(Map.of()));
        // the counters are given their saved values once the stats tab is built
        waitFor(() -> state().getAchievementManager().getAchievement("levels").getElement().getCurrentValue() == 5);
        // The claimed tier is not offered again, so nothing is claimable and the tab stays plain.
        assertFalse(tabHighlighted(again, Home.STATS_TAB));
        list = openAchievements(again);
        assertEquals(getStringID(again, "achievements") + " (1)", dialogTitle());
        assertEquals("Worker", rowText(list, 0, R.id.title));
        assertEquals("5/15", rowText(list, 0, R.id.text_increment));
    }

    @Test
    public void firstPlaceInARankingCompletesNumberOne() throws Exception {
        Home home = stats(TestSupport.newPlayerHome("Stats"));
        FirebaseDatabase.getInstance().getReference().child("sorted_users/by_level1/" + state().getUserId()).setValue(1);
        animate();
        // The suffix is always "th", even for place 1.
        assertEquals("1th", text(home, R.id.ranking_left_rank));
        assertTrue(tabHighlighted(home, Home.STATS_TAB));
        ViewGroup list = openAchievements(home);
        // Row 12 is the one whose claim button appears once a first place is reached.
        assertTrue(list.getChildAt(12).findViewById(R.id.claim_button).isShown());
    }

    private static GameState state() {
        return GameManager.getInstance().getGameState();
    }

    private static Home stats(Home home) {
        // The page change may be animated, so animate runs afterwards to let it settle before the
        // views are read.
        home.getViewPager().setCurrentItem(Home.STATS_TAB);
        animate();
        return home;
    }

    /** Lets the tab's animations (600 ms to 1 s) run to their end. */
    private static void animate() {
        // idleFor moves the main looper's clock 2 s ahead and runs every task due by then, which
        // covers animations of up to 1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Touches on Home, each counted as a click. */
    private static void tap(Home home, int times) {
        for (int i = 0; i < times; i++) {
            // At xxhdpi one dp is 3 px, so the 411x891 dp screen is 1233x2673 px and the point
            // (600, 2000) lies inside it.
            long now = SystemClock.uptimeMillis();
            home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 600, 2000, 0));
            home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 600, 2000, 0));
        }
        // One idle after all the taps runs whatever the touches posted.
        idle();
    }

    private static ViewGroup openAchievements(Home home) {
        home.findViewById(R.id.achievements_button).performClick();
        animate();
        // Throws NullPointerException if no dialog is showing.
        return showingDialog().findViewById(R.id.achievements_list);
    }

    private static void closeAchievements() {
        showingDialog().findViewById(R.id.cancel_button).performClick();
        idle();
    }

    private static String dialogTitle() {
        return ((TextView) showingDialog().findViewById(R.id.achievements_title)).getText().toString();
    }

    private static String rowText(ViewGroup list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
