/*
 * Drives the boosts tab through a simulated app run. Each test seeds a returning player's saved
 * record, relaunches into Home, acts on the tab's views and dialogs, then checks both what the
 * views show and what was written back to the record. The static helpers player, saved,
 * dialogText, press, later, boostsTab and beatBoss are shared with QuestsTest, so that class
 * depends on how they behave. Every test must call player first, because it builds the Home
 * instance that the other helpers act on.
 */
package xyz.aldelix.longestgameever2.boosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.IntentReceiver;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.TestSupport;
import xyz.aldelix.longestgameever2.bosses.BossFragment;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.Home;
import xyz.aldelix.longestgameever2.online_related.TimeHelper;

/** The boosts tab: its lock, the boost cards and their upgrades, the circuit packs, the help popup. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class BoostsTest {
    /** Bosses 1..5 unlocked and done: two bits a boss from the top of the first int. */
    static final int FIVE_BOSSES_DONE = 0xFFC00000;

    /**
     * Set by each test from player. The helpers s and openTab read it, so calling them before it
     * is set fails.
     */
    private Home home;

    /** A returning player whose record holds the given keys and values, at Home. */
    static Home player(Object... keysAndValues) throws Exception {
        // The first launch and sign-in create the player's record. The first dialog shown after
        // sign-in is dismissed without being read.
        TestSupport.startServices();
        TestSupport.resetStandIns();
        TestSupport.freshProcess();
        TestSupport.signIn(TestSupport.launchStartup());
        // The test waits for a dialog to appear, because calling dismiss on a null dialog would
        // throw.
        TestSupport.waitFor(() -> TestSupport.showingDialog() != null);
        TestSupport.showingDialog().dismiss();
        // Every seeded record gets a pseudo; a later pair with the same key replaces it.
        Map<String, Object> record = new HashMap<>();
        record.put("pseudo", "Tester");
        // Keys and values alternate. For example, player("circuits", 100.0, "xp", 0) puts two
        // entries. An odd count throws at i + 1, and a non-String key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            record.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        TestSupport.userRecord().updateChildren(record);
        // A second fresh process and launch make startup load the seeded record instead of the one
        // the first launch made.
        TestSupport.freshProcess();
        Activity startup = TestSupport.launchStartup();
        TestSupport.signIn(startup);
        Home home = TestSupport.openHome(startup);
        String yes = OtherUtilityFunctions.getStringID(home, "ads_message_personalized");
        // Only showing dialogs that contain the ads_message_personalized text are answered, by
        // clicking that text; all other dialogs stay open.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && TestSupport.findAll(d.getWindow().getDecorView(), TextView.class).stream()
                    .anyMatch(v -> v.getText().toString().equals(yes))) {
                TestSupport.clickText(d.getWindow().getDecorView(), yes);
            }
        }
        return home;
    }

    /** What the record holds at a path under the player's node. */
    static Object saved(String path) throws Exception {
        // frame by frame, as a view waiting for its frame holds back the main looper's posts
        return TestSupport.read(TestSupport.userRecord().child(path),
                () -> ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS)).getValue();
    }

    /**
     * Text of main_text in the dialog now showing. This throws NullPointerException if no dialog
     * is showing.
     */
    static String dialogText() {
        return ((TextView) TestSupport.showingDialog().findViewById(R.id.main_text)).getText().toString();
    }

    /**
     * Clicks the view in the showing dialog whose text is the string for key, so buttons are found
     * by their label rather than by id.
     */
    static void press(Home home, String key) {
        TestSupport.clickText(TestSupport.showingDialog().getWindow().getDecorView(), OtherUtilityFunctions.getStringID(home, key));
    }

    /**
     * Moves the main looper's clock forward and runs the tasks that fall due. Every countdown in
     * these tests is advanced this way, not by real time.
     */
    static void later(int seconds) {
        ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * Page 1 of the pager adapter is the boosts tab.
     */
    static View boostsTab(Home home) {
        return home.getPagerAdapter().getItem(1).getView();
    }

    private String s(String key, String... args) {
        return OtherUtilityFunctions.getStringID(home, key, args);
    }

    private GameState state() {
        return GameManager.getInstance().getGameState();
    }

    private BoostView card(int id) {
        return state().getBoostManager().getBoostById(id).getBoostView();
    }

    /**
     * Joins the card's shown texts, each followed by '|', and skips hidden views. This lets a
     * contains check match a run such as "0%|→|10%|" without depending on layout ids.
     */
    private String cardText(int id) {
        StringBuilder text = new StringBuilder();
        for (TextView v : TestSupport.findAll(card(id), TextView.class)) {
            if (v.isShown()) {
                text.append(v.getText()).append('|');
            }
        }
        return text.toString();
    }

    /**
     * Idling after the page change lets the tab draw its views and show its first-visit popup
     * before the test reads them.
     */
    private void openTab() {
        home.getViewPager().setCurrentItem(1);
        TestSupport.idle();
    }

    /** The fight of a boss as the boss tab starts it, returned won with the rewards it was given. */
    static void beatBoss(Home home, int id) {
        // Page 3 of the pager adapter is the boss tab.
        BossFragment bosses = (BossFragment) home.getPagerAdapter().getItem(3);
        bosses.openBoss(id);
        TestSupport.idle();
        TestSupport.clickText(bosses.getView(), OtherUtilityFunctions.getStringID(home, "start_boss"));
        // The fight activity is never run. Its start intent is answered with RESULT_OK, carrying
        // the bossID and the same xp and circuits the fight was started with.
        ShadowActivity.IntentForResult fight = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(fight.intent, Activity.RESULT_OK, new Intent().putExtra("bossID", id)
                .putExtra("xp", fight.intent.getIntExtra("xp", 0)).putExtra("circuits", fight.intent.getIntExtra("circuits", 0)));
        TestSupport.idle();
    }

    @Test
    public void theTabIsLockedUntilTheFifthBossIsDone() throws Exception {
        // bosses 1..4 done, boss 5 unlocked
        home = player("bosses", Arrays.asList(0xFF800000));
        openTab();
        View tab = boostsTab(home);
        assertEquals(s("boosts_locked", "1"), ((TextView) tab.findViewById(R.id.boosts_lock_text)).getText().toString());
        assertEquals(View.GONE, tab.findViewById(R.id.boost_layout_initialized).getVisibility());

        // Beating boss 5 while the tab is open swaps the lock layout for the boosts layout without
        // reopening the tab.
        beatBoss(home, 5);
        assertEquals(View.GONE, tab.findViewById(R.id.boost_layout_not_initialized).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.boost_layout_initialized).getVisibility());
        assertEquals(6, ((ViewGroup) tab.findViewById(R.id.boosts_slots)).getChildCount());
        // Shows the reward boost at level 0, its current and next bonus, followed by two prices.
        assertTrue(cardText(6), cardText(6).contains("Rewards|Quests give more circuits.|0%|→|10%|5|20|"));
        // no quest slot yet: the five slots for sale, the first one free
        assertEquals(Arrays.asList("0", "250", "1000", "3000", "10000"), QuestsTest.slotPrices(home));
    }

    @Test
    public void upgradingABoostPaysStartsItsCountdownAndRaisesItsLevel() throws Exception {
        // the boost times boost at level 1: 7 s less 10 %
        home = player("bosses", Arrays.asList(FIVE_BOSSES_DONE), "circuits", 100.0, "xp", 0, "boosts", Arrays.asList(0, 0, 0, 1, 0, 0));
        openTab();
        // Closes the help popup that the tab shows on its first visit.
        TestSupport.showingDialog().dismiss();
        // 7 s less 10 % is 6.3 s, which the card shows as 0m6s.
        assertTrue(cardText(1), cardText(1).contains(s("unlock") + "0m6s"));
        card(1).performClick();
        assertEquals(s("boosts_unlock_confirmation1") + "20" + s("boosts_unlock_confirmation2"), dialogText());
        press(home, "ok");
        // The upgrade costs 20 circuits, so 100 - 20 leaves 80.
        assertEquals(80.0, saved("circuits"));
        assertEquals(1L, saved("boost_unlocking"));
        AlarmManager alarms = (AlarmManager) home.getSystemService(Activity.ALARM_SERVICE);
        // The end of the upgrade is also scheduled with AlarmManager as an intent to
        // IntentReceiver, tagged with the type_id boost_unlocking.
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(IntentReceiver.class.getName(), alarm.getComponent().getClassName());
        assertEquals("boost_unlocking", alarm.getStringExtra("type_id"));
        assertTrue(cardText(1), cardText(1).contains(s("boss_or") + "1"));

        // Seven seconds of clock passes the 6.3 s countdown.
        later(7);
        assertEquals(10, state().getBoostManager().getBoostById(1).getBoostBonus());
        assertTrue(cardText(1), cardText(1).contains("|10%|→|25%|10|40|"));
        // Boost id 1 is stored at index 0 of the boosts list.
        assertEquals(Arrays.asList(1L, 0L, 0L, 1L, 0L, 0L), saved("boosts"));
        // -1 marks that no boost is upgrading.
        assertEquals(-1L, saved("boost_unlocking"));
        assertEquals(5L, saved("xp"));
    }

    @Test
    public void coinsEndAnUpgradeAtOnceAndOnlyOneBoostUpgradesAtATime() throws Exception {
        TestSupport.startServices();
        // Seconds since the epoch. Using this as the start time leaves boost 2's upgrade still in
        // progress when the test begins.
        long now = TimeHelper.getTimeStamper().getTimeStampMillis() / 1000;
        home = player("bosses", Arrays.asList(FIVE_BOSSES_DONE), "circuits", 100.0, "coins", 0,
                "boost_unlocking", 2, "boost_started_unlocking", now);
        openTab();
        TestSupport.showingDialog().dismiss();
        // Any other boost is refused while one is upgrading.
        card(1).performClick();
        assertEquals(s("boosts_already_unlocking"), dialogText());
        press(home, "ok");

        // Clicking the upgrading boost offers to finish it with coins. With 0 coins this gives
        // no_money, and pressing ok switches the pager to page 0.
        card(2).performClick();
        assertEquals(s("no_money"), dialogText());
        press(home, "ok");
        assertEquals(0, home.getViewPager().getCurrentItem());

        // One coin is the finishing price shown in the next dialog.
        state().addCoins(1);
        card(2).performClick();
        assertEquals(s("pay_to_unlock_boost", "1"), dialogText());
        press(home, "ok");
        // At level 1 this boost's bonus is negative.
        assertEquals(-10, state().getBoostManager().getBoostById(2).getBoostBonus());
        assertEquals(0L, saved("coins"));
        assertEquals(Arrays.asList(0L, 1L, 0L, 0L, 0L, 0L), saved("boosts"));
        assertEquals(-1L, saved("boost_unlocking"));
    }

    @Test
    public void circuitPacksAreBoughtWithCoinsAndCounted() throws Exception {
        home = player("bosses", Arrays.asList(FIVE_BOSSES_DONE), "circuits", 0.0, "coins", 60);
        openTab();
        TestSupport.showingDialog().dismiss();
        TextView counter = home.findViewById(R.id.boosts_circuits_counter);
        assertEquals("0", counter.getText().toString());
        // With 0 circuits, even a level 0 upgrade is refused.
        card(1).performClick();
        assertEquals(s("boosts_not_enough_credits"), dialogText());
        press(home, "ok");

        View tab = boostsTab(home);
        tab.findViewById(R.id.buy_90_circuits).performClick();
        // The 90-circuit pack costs 10 coins. The 500 pack then uses the remaining 50, since 60 -
        // 10 - 50 = 0.
        assertEquals(s("boosts_buy_more_circuits_dialog", "90", "10"), dialogText());
        press(home, "boosts_buy_more_circuits_dialog_positive");
        tab.findViewById(R.id.buy_500_circuits).performClick();
        press(home, "boosts_buy_more_circuits_dialog_positive");
        assertEquals(590.0, saved("circuits"));
        assertEquals(0L, saved("coins"));
        // The saved total is already 90 + 500 = 590, but the counter shows it only after two more
        // seconds of clock.
        later(2);
        assertEquals("590", counter.getText().toString());

        // With 0 coins left the 1100 pack is refused, and the circuits stay at 590.
        tab.findViewById(R.id.buy_1100_circuits).performClick();
        assertEquals(s("no_money"), dialogText());
        press(home, "ok");
        assertEquals(0, home.getViewPager().getCurrentItem());
        assertEquals(590, state().getBoostManager().getCircuits());
    }

    @Test
    public void helpPopupOnTheFirstVisitAndFromItsButton() throws Exception {
        home = player("bosses", Arrays.asList(FIVE_BOSSES_DONE));
        openTab();
        // 12h 00m is the quest period when five bosses are done.
        String help = s("quests_information_1") + "12h 00m" + s("quests_information_2");
        assertEquals(help, dialogText());
        press(home, "ok");
        // After leaving the tab and returning, no popup appears, because it shows only on the
        // first visit. The info button still opens it.
        home.getViewPager().setCurrentItem(2);
        openTab();
        assertNull(TestSupport.showingDialog());
        boostsTab(home).findViewById(R.id.quests_info).performClick();
        assertEquals(help, dialogText());
    }

    @Test
    public void aBoostLevelLowersTheLevelPrice() throws Exception {
        // the skip price of level ref 2 is 3 coins, 30 % off at the price boost's level 3
        home = player("bosses", Arrays.asList(FIVE_BOSSES_DONE), "levelref", 2, "maxlevelref_easy", 2,
                "boosts", Arrays.asList(0, 0, 0, 0, 3, 0));
        // Page 2 is the game tab. 3 coins less 30 % is 2.1, shown as 2.
        TextView skip = home.getPagerAdapter().getItem(2).getView().findViewById(R.id.skip_button);
        assertEquals("2", skip.getText().toString());
        assertTrue(cardText(5), cardText(5).contains(s("boosts_max_level") + "-30%"));
        // A boost at its last level takes no clicks.
        assertFalse(card(5).hasOnClickListeners());
    }
}
