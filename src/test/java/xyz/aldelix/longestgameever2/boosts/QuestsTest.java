/*
 * Checks the quest list on the boosts tab. It covers progress shown and saved as the player plays,
 * reward and deletion, buying slots, and the countdown that brings a new quest. Quests are seeded
 * as a map from "type:units" or "boss:id" to progress so far, and are read back both from the
 * record and as rows of '|'-joined shown texts. Each test runs through questPlayer, which calls
 * BoostsTest.player and opens the boosts tab, so the row helpers can find the list.
 */
package xyz.aldelix.longestgameever2.boosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static xyz.aldelix.longestgameever2.boosts.BoostsTest.dialogText;
import static xyz.aldelix.longestgameever2.boosts.BoostsTest.later;
import static xyz.aldelix.longestgameever2.boosts.BoostsTest.player;
import static xyz.aldelix.longestgameever2.boosts.BoostsTest.press;
import static xyz.aldelix.longestgameever2.boosts.BoostsTest.saved;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import pl.droidsonroids.gif.GifImageView;
import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.TestSupport;
import xyz.aldelix.longestgameever2.boosts.quests.QuestManager;
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout;
import xyz.aldelix.longestgameever2.home.Home;
import xyz.aldelix.longestgameever2.online_related.TimeHelper;

/** The quests of the boosts tab: the list, progress from the game, rewards, deletion, slots, new quests. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class QuestsTest {
    /**
     * Set by questPlayer; row, s and gameButton read it.
     */
    private Home home;

    /** A player with five bosses done, the given quests (key: "type:units" or "boss:id") and slots. */
    private Home questPlayer(Map<String, Object> quests, int slots, long lastQuest, Object... more) throws Exception {
        // The pairs in more are added after the fixed ones, so a repeated key such as bosses
        // replaces the fixed value, since a later put wins. lastQuest is in seconds and the
        // new-quest countdown is measured from it.
        List<Object> record = new ArrayList<>(Arrays.asList("bosses", Arrays.asList(BoostsTest.FIVE_BOSSES_DONE),
                "quests", quests, "quests_slots", slots, "quests_timestamp_new", lastQuest));
        record.addAll(Arrays.asList(more));
        home = player(record.toArray());
        home.getViewPager().setCurrentItem(1);
        TestSupport.idle();
        // Closes the first-visit help popup if it appears.
        if (TestSupport.showingDialog() != null) {
            TestSupport.showingDialog().dismiss();
        }
        return home;
    }

    /**
     * Builds the seeded quest map from alternating keys and units, the same way player handles its
     * pairs.
     */
    private static Map<String, Object> quests(Object... keysAndUnits) {
        Map<String, Object> quests = new HashMap<>();
        for (int i = 0; i < keysAndUnits.length; i += 2) {
            quests.put((String) keysAndUnits[i], keysAndUnits[i + 1]);
        }
        return quests;
    }

    /**
     * Starts the services before reading the time stamper, because tests call this before
     * questPlayer has started anything.
     */
    private static long now() throws Exception {
        TestSupport.startServices();
        return TimeHelper.getTimeStamper().getTimeStampMillis() / 1000;
    }

    /** The rows of the quests list, each as its shown texts joined by '|'. */
    static List<String> rows(Home home) {
        // Idling first lets the adapter bind its rows. findViewHolderForAdapterPosition returns
        // null for a row that is not laid out, and the row loop would then throw.
        RecyclerView list = BoostsTest.boostsTab(home).findViewById(R.id.quests_list);
        TestSupport.idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (TextView v : TestSupport.findAll(list.findViewHolderForAdapterPosition(i).itemView, TextView.class)) {
                if (v.isShown()) {
                    row.append(v.getText()).append('|');
                }
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /**
     * A slot row reads "label|price|", so the price lies between label plus '|' and the trailing
     * '|'. For example, "label|250|" gives "250".
     */
    static List<String> slotPrices(Home home) {
        List<String> prices = new ArrayList<>();
        String label = OtherUtilityFunctions.getStringID(home, "quest_purchase_slot_label");
        for (String row : rows(home)) {
            if (row.startsWith(label)) {
                prices.add(row.substring(label.length() + 1, row.length() - 1));
            }
        }
        return prices;
    }

    /** The row view of the quests list that shows the given text. */
    private View row(String text) {
        RecyclerView list = BoostsTest.boostsTab(home).findViewById(R.id.quests_list);
        List<String> rows = rows(home);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError(text + " not in " + rows);
    }

    private String s(String key) {
        return OtherUtilityFunctions.getStringID(home, key);
    }

    /**
     * Sends a down event and then an up event at (1,1) at the same moment, for views that respond
     * to touches rather than to performClick.
     */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        TestSupport.idle();
    }

    /**
     * Returns the first shown view on the game tab whose text matches exactly.
     */
    private View gameButton(String text) {
        View game = home.getPagerAdapter().getItem(2).getView();
        for (TextView v : TestSupport.findAll(game, TextView.class)) {
            if (v.isShown() && v.getText().toString().equals(text)) {
                return v;
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void theListShowsProgressAndADoneQuestPaysItsBoostedReward() throws Exception {
        // the quest rewards boost at its last level: +25 %
        questPlayer(quests("levels:3", 3, "button:20", 4), 2, now(), "boosts", Arrays.asList(0, 0, 0, 0, 0, 2));
        // The reward shown is 12 and the progress is 4 of 20.
        View buttons = row("Press 20 buttons|X|12|4/20|");
        View bar = buttons.findViewById(R.id.quest_progress_bar_middle);
        // The middle bar's width is the completed fraction, 4/20, of 0.6564.
        assertEquals(0.6564f * 4 / 20, ((PercentRelativeLayout.LayoutParams) bar.getLayoutParams()).getPercentLayoutInfo().widthPercent, 1e-6);

        // A finished quest has no delete X. Its base reward of 10 at +25 % is 12.5 circuits, shown
        // as 12.
        row("Play 3 levels|12|3/3|").findViewById(R.id.quest_element_background_done).performClick();
        assertEquals(12.5, saved("circuits"));
        // The paid quest is removed from the record.
        assertEquals(quests("button:20", 4L), saved("quests"));
        List<String> rows = rows(home);
        // Five rows: the remaining quest, the countdown row for the emptied slot, and three slot
        // rows for sale.
        assertEquals(rows.toString(), 5, rows.size());
        assertTrue(rows.toString(), rows.get(0).startsWith("Press 20 buttons|") && rows.get(1).startsWith(s("quest_loader_time")));
        assertEquals(Arrays.asList("1000", "3000", "10000"), slotPrices(home));
    }

    @Test
    public void aDeletedQuestPaysNothingAndABossQuestOpensItsBoss() throws Exception {
        questPlayer(quests("flying_stuff:5", 2, "boss:3", 0), 2, now());
        row("Catch 5 flying things|X|10|2/5|").findViewById(R.id.quest_element_delete).performClick();
        // Deleting a quest warns that its slot waits the full 12h 00m period.
        assertEquals(s("quest_delete_1") + "12h 00m" + s("quest_delete_2"), dialogText());
        press(home, "ok");
        assertEquals(quests("boss:3", 0L), saved("quests"));
        assertEquals(0.0, saved("circuits"));
        assertTrue(rows(home).get(1).startsWith(s("quest_loader_time")));

        // Clicking a boss quest switches to page 3 and fills the boss search with the boss's name.
        row(s("quest_boss_prefix") + " Training #3|X|15|0/1|").findViewById(R.id.quest_element_background).performClick();
        TestSupport.idle();
        assertEquals(3, home.getViewPager().getCurrentItem());
        assertEquals("Training", ((TextView) home.getPagerAdapter().getItem(3).getView().findViewById(R.id.search_boss_edit_text)).getText().toString());
    }

    @Test
    public void anotherQuestSlotIsBoughtAtItsPrice() throws Exception {
        questPlayer(quests("levels:3", 0), 1, now(), "circuits", 300.0);
        assertEquals(Arrays.asList("250", "1000", "3000", "10000"), slotPrices(home));
        row(s("quest_purchase_slot_label")).findViewById(R.id.quest_purchase_slot_background).performClick();
        assertEquals(s("quest_purchase_slot_dialog_purchase_1") + "250" + s("quest_purchase_slot_dialog_purchase_2"), dialogText());
        press(home, "yes");
        // The second slot costs 250, so 300 - 250 leaves 50.
        assertEquals(50.0, saved("circuits"));
        assertEquals(2L, saved("quests_slots"));
        // The bought slot is filled at once, so two quests are saved.
        assertEquals(2, ((Map<?, ?>) saved("quests")).size());
        assertEquals(Arrays.asList("1000", "3000", "10000"), slotPrices(home));
        // Five rows: two quests and three slots still for sale.
        assertEquals(5, rows(home).size());

        row(s("quest_purchase_slot_label")).findViewById(R.id.quest_purchase_slot_background).performClick();
        // 50 circuits is less than the next price of 1000.
        assertEquals(s("quest_purchase_slot_dialog_not_enough"), dialogText());
    }

    @Test
    public void aNewQuestArrivesWhenItsCountdownEnds() throws Exception {
        long start = now();
        // The last quest came 5 s short of 12 h ago, so the next one is due in 5 s. later(6)
        // passes that point.
        long last = start - 12 * 3600 + 5;
        questPlayer(quests("levels:3", 0), 2, last);
        assertTrue(rows(home).toString(), rows(home).get(1).startsWith(s("quest_loader_time")));
        later(6);
        List<String> rows = rows(home);
        assertEquals(rows.toString(), 2, ((Map<?, ?>) saved("quests")).size());
        assertTrue(rows.toString(), !rows.get(1).startsWith(s("quest_loader_time")));
        assertTrue((Long) saved("quests_timestamp_new") >= start);

        // the period: 12 h up to 5 bosses done, then down to 5 h at 75
        QuestManager quests = GameManager.getInstance().getGameState().getQuestManager();
        // Ids 106 to 175 are added one at a time to grow the done set; each step records the
        // period given by its size.
        java.util.Set<Integer> done = GameManager.getInstance().getGameState().getBossManager().getBossesDone();
        int[] hoursTimes10 = new int[76];
        for (int i = 6; i <= 75; i++) {
            done.add(100 + i);
            // Dividing seconds by 360 gives tenths of an hour, so 110 means 11.0 h, reached at
            // step 10.
            hoursTimes10[i] = quests.getQuestRenewalTimeSeconds(false) / 360;
        }
        assertEquals(110, hoursTimes10[10]);
        assertEquals(100, hoursTimes10[15]);
        assertEquals(85, hoursTimes10[30]);
        assertEquals(70, hoursTimes10[45]);
        assertEquals(60, hoursTimes10[60]);
        assertEquals(50, hoursTimes10[75]);
    }

    @Test
    public void aBossDoneThatFillsTheLastSlotLeavesADeletedQuestItsCountdown() throws Exception {
        // a slot 100 s from its quest; boss 6 done brings the period from 12 h to 11.8 h, so at once
        questPlayer(quests("levels:3", 0), 2, now() - 12 * 3600 + 100, "bosses", Arrays.asList(0xFFE00000));
        // The shorter period is already over, so winning adds the second quest.
        BoostsTest.beatBoss(home, 6);
        assertEquals(2, ((Map<?, ?>) saved("quests")).size());
        home.getViewPager().setCurrentItem(1);
        TestSupport.idle();
        // Loops because more than one dialog can be stacked.
        while (TestSupport.showingDialog() != null) {
            TestSupport.showingDialog().dismiss();
        }
        row("Play 3 levels|").findViewById(R.id.quest_element_delete).performClick();
        press(home, "ok");
        QuestManager quests = GameManager.getInstance().getGameState().getQuestManager();
        // The countdown restarted by the deletion must keep running. Three seconds of clock lowers
        // it by 3.
        long countdown = quests.getMaxTimeNewQuest();
        later(3);
        assertEquals(countdown - 3, quests.getMaxTimeNewQuest());
    }

    @Test
    public void pressedButtonsPassedLevelsWaitingAndABossDoneAreCountedAndSaved() throws Exception {
        // hard mode at level ref 3: a 60 s wait
        questPlayer(quests("button:20", 0, "levels:3", 0, "wait:1", 0, "boss:1", 0), 4, now(),
                "is_easy_mode", false, "levelref", 3, "maxlevelref", 3, "maxlevelref_easy", 10, "has_finished_game_once", true);
        assertNotNull(row("Play 3 levels|X|10|0/3|"));
        // One tap on Wait and a 61 s wait that passes the 60 s limit count as one pressed button,
        // one passed level and one wait. The boss win then counts the boss quest.
        tap(gameButton("Wait"));
        later(61);
        BoostsTest.beatBoss(home, 1);
        assertEquals(quests("button:20", 1L, "levels:3", 1L, "wait:1", 1L, "boss:1", 1L), saved("quests"));
        assertNotNull(row("Press 20 buttons|X|10|1/20|"));
    }

    @Test
    public void caughtFlyingStuffIsCountedAndTheDoneQuestHighlightsTheTab() throws Exception {
        // Level ref 17 is the level this test plays, the one with the flying things.
        questPlayer(quests("flying_stuff:5", 0), 1, now(), "levelref", 17, "maxlevelref_easy", 17);
        home.getViewPager().setCurrentItem(2);
        // the things fly until caught: frames only when the test moves the clock, or idling would run
        // them up to the level's 30 s limit
        ShadowChoreographer.setPaused(true);
        tap(gameButton("Start"));
        View game = home.getPagerAdapter().getItem(2).getView();
        // Waits for up to 500 rounds of 10 ms real time plus 16 ms of clock, until five flying
        // views are animating.
        for (int i = 0; i < 500 && TestSupport.findAll(game, GifImageView.class).stream().filter(v -> v.getAnimation() != null).count() < 5; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        for (GifImageView v : TestSupport.findAll(game, GifImageView.class)) {
            v.performClick();
        }
        // 100 ms of clock lets the five catches be counted and saved.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ShadowChoreographer.setPaused(false);
        assertEquals(quests("flying_stuff:5", 5L), saved("quests"));
        // A finished quest shows the notification mark on tab 1.
        assertEquals(View.VISIBLE, ((com.google.android.material.tabs.TabLayout) home.findViewById(R.id.homeTabBar))
                .getTabAt(1).getCustomView().findViewById(R.id.notif_tab).getVisibility());
    }
}
