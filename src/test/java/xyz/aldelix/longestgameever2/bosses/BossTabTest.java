/*
 * Exercises the boss tab of Home (pager item 3) as a player uses it: the first-visit help, the
 * group cards and search, unlocking with its countdown, alarm, notification and coin payment, and
 * fights. The boss games are never run here. The test captures the intent Home starts for result
 * and hands it back through receiveResult with the extras the game would return. It then reads the
 * player's record to see how xp, circuits, coins and the first bosses value change.
 */
package xyz.aldelix.longestgameever2.bosses;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static xyz.aldelix.longestgameever2.bosses.BossPlay.*;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.*;
import android.view.View;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;

import xyz.aldelix.longestgameever2.*;
import xyz.aldelix.longestgameever2.home.Home;


/** The boss tab (Home pager item 3) as a player uses it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class BossTabTest {

    @Test
    public void listSearchAndHelp() throws Exception {
        // boss 1 done, levels up to ref 12 reached: the four groups of the data are open
        Home home = player("maxlevelref_easy", 12, "bosses", Arrays.asList(0xC0000000));
        View tab = tab(home);
        // The first-visit help is three pages chained by Next and closed on the last.
        answer("Bosses unlock as you progress", "Next");
        answer("Defeating bosses gives circuits", "Next");
        answer("Each boss must be unlocked", "Close");
        assertNull(dialog("Each boss must be unlocked"));

        // Each group's label shows bosses done over bosses in the group.
        for (String group : new String[]{"Training (1/6)", "Outdoors (0/5)", "Arcade (0/5)", "Cinema (0/1)"}) {
            assertNotNull(group, find(tab, group));
        }
        TextView empty = tab.findViewById(R.id.boss_empty);
        assertEquals("No boss yet. Keep playing the levels to unlock bosses.", empty.getText().toString());
        // The empty-list message exists, but stays hidden while any boss is listed.
        assertFalse(empty.isShown());

        EditText search = tab.findViewById(R.id.search_boss_edit_text);
        // "ARC" matches the Arcade group whatever the case, and the other groups drop out of the
        // list.
        search.setText("ARC");
        assertNotNull(find(tab, "Arcade (0/5)"));
        assertNull(find(tab, "Training (1/6)"));
        // Reset clears the search, brings back all groups and then hides itself.
        tab.findViewById(R.id.reset_boss_search).performClick();
        assertEquals("", search.getText().toString());
        assertNotNull(find(tab, "Training (1/6)"));
        assertFalse(tab.findViewById(R.id.reset_boss_search).isShown());

        // not on the next visit, but from the info button
        home.getViewPager().setCurrentItem(2);
        tab(home);
        assertNull(TestSupport.showingDialog());
        tab.findViewById(R.id.boss_info).performClick();
        assertNotNull(dialog("Bosses unlock as you progress"));
    }

    @Test
    public void unlockingCountsDownWithAnAlarm() throws Exception {
        // A fresh player with no record changes, so no boss is done or unlocked yet.
        Home home = TestSupport.newPlayerHome("Unlocker");
        View tab = tab(home);
        // Cancels the first-visit help so that the tab can be clicked.
        TestSupport.showingDialog().cancel();
        open(tab, "Training (0/6)");
        // the card: its six bosses, the first one's level, description and rewards
        assertEquals(6, TestSupport.findAll(tab, BossButton.class).size());
        for (String text : new String[]{"Level 1", "Outwait the boss.", "Rewards", "20", "10"}) {
            assertNotNull(text, find(tab, text));
        }
        // The unlock button shows the countdown length; once clicked, the label gains the coin
        // option " or 1".
        TestSupport.clickText(tab, "Unlock: 0m7s");
        waitFor(() -> find(tab, " or 1") != null);

        Intent alarm = null;
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // When several scheduled alarms carry type_id "boss_unlocking", the last one in the list
        // is used.
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            alarm = "boss_unlocking".equals(i.getStringExtra("type_id")) ? i : alarm;
        }
        assertEquals(IntentReceiver.class.getName(), alarm.getComponent().getClassName());
        // The record holds 1 while a countdown runs, and -1 once it has finished.
        assertEquals(1L, value("boss_unlocking"));
        // when it goes off, its notification
        home.sendBroadcast(alarm);
        TestSupport.idle();
        Notification shown = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Your boss is unlocked. Come and fight it!", shown.extras.getString(Notification.EXTRA_TEXT));

        find(tab, " or 1").performClick();
        // This player has no J-coins, so paying 1 is refused.
        answer("You don't have enough J-coins", "Cancel");

        // Without paying, the countdown runs out on its own: Fight appears and the record's
        // unlocking value goes back to -1.
        waitFor(() -> find(tab, "Fight") != null);
        assertEquals(-1L, value("boss_unlocking"));
        assertEquals((long) 0x80000000, bosses());
    }

    @Test
    public void fightsWinsGivesUpReplaysAndPays() throws Exception {
        // One coin, exactly enough for the early unlock at the end of this test.
        Home home = player("bosses", Arrays.asList(0x80000000), "coins", 1);
        View tab = tab(home);
        TestSupport.showingDialog().cancel();
        open(tab, "Training (0/6)");

        // giving up changes nothing
        IntentForResult fight = fight(home, tab);
        assertEquals(SimpleGamesActivity.class.getName(), fight.intent.getComponent().getClassName());
        // Home starts boss games with request code 2001, and the rewards travel as int extras.
        assertEquals(2001, fight.requestCode);
        assertEquals("wait", fight.intent.getStringExtra("type_of_level"));
        assertEquals("5", fight.intent.getStringExtra("args"));
        assertEquals(10, fight.intent.getIntExtra("xp", -1));
        assertEquals(20, fight.intent.getIntExtra("circuits", -1));
        assertEquals(1, fight.intent.getIntExtra("bossID", -1));
        long xp = (Long) value("xp");
        double circuits = ((Number) value("circuits")).doubleValue();
        // A cancelled result leaves xp and the bosses value unchanged.
        shadowOf(home).receiveResult(fight.intent, Activity.RESULT_CANCELED, result(fight.intent));
        assertEquals(xp, value("xp"));
        assertEquals((long) 0x80000000, bosses());

        // winning pays once, marks it done and opens the group that waits for it
        fight = fight(home, tab);
        shadowOf(home).receiveResult(fight.intent, Activity.RESULT_OK, result(fight.intent));
        // A win shows a reward dialog, and collecting adds exactly the started intent's xp and
        // circuits.
        answer("Well waited!", "Collect 20 circuits and 10 XP");
        assertEquals(xp + 10, value("xp"));
        assertEquals(circuits + 20, ((Number) value("circuits")).doubleValue(), 0);
        // Winning marks the boss done and opens the next group, which reports its unlock in its
        // own dialog.
        assertEquals((long) 0xC0000000, bosses());
        assertNotNull(find(tab, "Training (1/6)"));
        assertNotNull(find(tab, "Outdoors (0/5)"));
        answer("New boss unlocked: Outdoors", "Close");

        // a boss done before is replayed without pay
        TestSupport.findAll(tab, BossButton.class).get(0).performClick();
        fight = fight(home, tab);
        assertEquals(0, fight.intent.getIntExtra("xp", -1));
        assertEquals(0, fight.intent.getIntExtra("circuits", -1));
        shadowOf(home).receiveResult(fight.intent, Activity.RESULT_OK, result(fight.intent));
        answer("Well waited!", "Collect 0 circuits and 0 XP");
        // The replay paid nothing, so the totals still include only the first win.
        assertEquals(xp + 10, value("xp"));
        assertEquals(circuits + 20, ((Number) value("circuits")).doubleValue(), 0);

        // the next boss: its countdown finished early for 1 coin
        TestSupport.findAll(tab, BossButton.class).get(1).performClick();
        // The second boss starts its own countdown, shown by the same label.
        TestSupport.clickText(tab, "Unlock: 0m7s");
        waitFor(() -> find(tab, " or 1") != null);
        find(tab, " or 1").performClick();
        // With one coin the payment is confirmed, Fight appears at once and the coin is spent.
        answer("Unlock this boss now for 1 J-coins?", "OK");
        assertNotNull(find(tab, "Fight"));
        assertEquals(0L, value("coins"));
        assertEquals((long) 0xE0000000, bosses());
    }

    private static View tab(Home home) {
        // Selecting item 3 and idling lets the pager create the boss fragment before its view is
        // read.
        home.getViewPager().setCurrentItem(3);
        TestSupport.idle();
        return home.getPagerAdapter().getItem(3).getView();
    }

    /** Clicks a group's card to select it. */
    private static void open(View tab, String title) {
        ((View) find(tab, title).getParent()).performClick();
        TestSupport.idle();
    }

    /** Presses the card's start button: the boss game Home started. */
    private static IntentForResult fight(Home home, View tab) {
        TestSupport.clickText(tab, "Fight");
        // Fight makes Home start the game for result, and the shadow returns that started intent.
        return shadowOf(home).getNextStartedActivityForResult();
    }

    /** What the boss games send back: the extras they were started with. */
    private static Intent result(Intent started) {
        // Mirrors the started extras back, with -1 for any extra that is missing.
        return new Intent().putExtra("xp", started.getIntExtra("xp", -1))
                .putExtra("circuits", started.getIntExtra("circuits", -1))
                .putExtra("bossID", started.getIntExtra("bossID", -1));
    }
}
