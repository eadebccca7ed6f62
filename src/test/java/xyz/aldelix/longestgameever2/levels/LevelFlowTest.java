/*
 * Plays the main game tab as a signed-in returning player. Each test starts from LevelPlayer.at
 * with a level ref and extra record values, then clicks the bubble, buttons and dialogs and steps
 * the paused main looper until the expected label shows. The checks cover level text and speaker,
 * winning with its saved xp, paid and free skips, going back, restarting, the level select dialog
 * with hard mode, a level waiting for its release time, and the last level. The fixed screen
 * qualifiers give every test the same layout.
 */
package xyz.aldelix.longestgameever2.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.aldelix.longestgameever2.levels.LevelPlayer.*;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import xyz.aldelix.longestgameever2.IntentReceiver;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.TestSupport;
import xyz.aldelix.longestgameever2.home.Home;

/** The main game tab's level flow, from the level the player's record holds. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LevelFlowTest {

    @After
    public void realTime() throws Exception {
        // Points the network time back at the shared server after each test, so a clock set in one
        // test does not reach the next.
        LevelPlayer.realTime();
    }

    @Test
    public void speakerTextAndWinningLoadNextLevelWithItsXp() throws Exception {
        Home home = at(1);
        assertEquals("Level 1", text(home, R.id.level_number));
        assertEquals("System", text(home, R.id.speaker_pseudo_left));
        assertEquals("Welcome, Player1! Your new job starts now. Tap this bubble to begin.", text(home, R.id.main_text));

        // Tapping the bubble's text ends level 1; the win lifts xp and maxlevelref_easy to 2, both
        // in the game state and in the saved record.
        home.findViewById(R.id.main_text).performClick();
        reach(home, "Level 2");
        assertEquals(View.VISIBLE, home.findViewById(R.id.speaker_pseudo_right).getVisibility());
        assertEquals("Robot", text(home, R.id.speaker_pseudo_right));
        Spanned question = (Spanned) ((TextView) home.findViewById(R.id.main_text)).getText();
        // The question text holds exactly one inline image span.
        assertEquals(1, question.getSpans(0, question.length(), ImageSpan.class).length);
        assertTrue(question.toString().startsWith("Which one is a coin?"));
        assertEquals(2, state().getXP());
        assertEquals(2L, saved("xp"));
        assertEquals(2L, saved("maxlevelref_easy"));
    }

    @Test
    public void skipPaysItsPriceAtTheFurthestLevelAndAsksForMoneyWhenShort() throws Exception {
        Home home = at(1, "coins", 1);
        // At level 1 the skip price is -2, so paying it turns the 1 coin into 3; at level 2 the
        // price is 3, which leaves 0 in the record.
        assertEquals("-2", text(home, R.id.skip_button));
        home.findViewById(R.id.skip_button).performClick();
        ok();
        reach(home, "Level 2");
        assertEquals(3, state().getCoins());
        assertEquals("3", text(home, R.id.skip_button));
        home.findViewById(R.id.skip_button).performClick();
        assertTrue(texts(dialog()).contains("Skip this level for 3 J-coins?"));
        ok();
        reach(home, "Level 3");
        assertEquals(0L, saved("coins"));
        home.findViewById(R.id.skip_button).performClick();
        // At level 3 with 0 coins the skip asks to go to the shop instead of skipping.
        assertTrue(texts(dialog()).contains("You don't have enough J-coins. Go to the shop?"));
        ok();
        idle(200);
        // After OK and 200 ms of looper time, the pager is on item 0 and the label still reads
        // Level 3, so no skip took place.
        assertEquals(0, home.getViewPager().getCurrentItem());
        assertEquals("Level 3", text(home, R.id.level_number));
    }

    @Test
    public void previousLevelAndFreeSkipBelowTheFurthestLevel() throws Exception {
        Home home = at(2, "coins", 5);
        Thread.sleep(510);
        home.findViewById(R.id.previous_level_button).performClick();
        reach(home, "Level 1");
        // Level 1 has no previous level, so that button is GONE. Below the furthest level (2) the
        // skip costs 0, so the coins stay at 5.
        assertEquals(View.GONE, home.findViewById(R.id.previous_level_button).getVisibility());
        assertEquals("0", text(home, R.id.skip_button));
        Thread.sleep(510);
        home.findViewById(R.id.skip_button).performClick();
        reach(home, "Level 2");
        assertEquals(5, state().getCoins());
    }

    @Test
    public void resetRestartsTheLevel() throws Exception {
        Home home = at(7);
        click(home, "Start");
        idle(1100);
        // 1100 ms after Start, the level's "Get ready" phase shows in the bubble.
        assertTrue(texts(bubble(home)).contains("Get ready"));
        home.findViewById(R.id.reset_level_button).performClick();
        assertTrue(texts(dialog()).contains("Restart this level from the beginning?"));
        long asked = SystemClock.uptimeMillis();
        ok();
        // texts puts each view's text on its own line, so matching \nStart\n finds a view whose
        // whole text is Start.
        until(() -> texts(bubble(home)).contains("\nStart\n"));
        // uptimeMillis follows the looper clock that until moves 16 ms a round, so this bounds the
        // restart at under 2 s of looper time.
        assertTrue(SystemClock.uptimeMillis() - asked < 2000);
        assertEquals("Level 7", text(home, R.id.level_number));
    }

    @Test
    public void levelSelectDialogAndDifficultySwitch() throws Exception {
        Home home = at(5, "maxlevelref", 3);
        home.findViewById(R.id.select_level_button).performClick();
        // In normal mode the range is 1 to the furthest ref, 5. A level above it is refused with a
        // message and the dialog stays open for another entry.
        assertTrue(texts(dialog()).contains("Enter a level between 1 and 5"));
        type(home, 0, "9");
        ok();
        assertTrue(texts(dialog()).contains("You have not reached this level yet."));
        type(home, 0, "2");
        ok();
        reach(home, "Level 2");

        home.findViewById(R.id.select_level_button).performClick();
        View hard = TestSupport.findAll(dialog(), TextView.class).stream()
                .filter(v -> v.getText().toString().equals("Hard")).findFirst().get();
        // Only a touch-down is sent to the Hard choice; the hint switching to the hard range 1 to
        // 3 (from maxlevelref) shows that it took effect.
        hard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(texts(dialog()).contains("Enter a level between 1 and 3"));
        type(home, 0, "2");
        ok();
        reach(home, "Level 2 (hard)");
        assertTrue(texts(bubble(home)).contains("The triangle"));
        // The mode switch is saved: is_easy_mode becomes false in the record.
        assertEquals(false, saved("is_easy_mode"));
    }

    @Test
    public void levelWaitingForItsReleaseDateShowsCountdownAndSetsAlarm() throws Exception {
        // Set before at(), so the new session reads a network time two minutes before the next
        // levels' release.
        clock("01.01.2027 09:58:00");
        Home home = at(11);
        click(home, "Continue");
        reach(home, "Level 13");
        assertTrue(text(home, R.id.main_text).contains("Next levels: 01.01.2027 10:00."));
        assertEquals(View.GONE, home.findViewById(R.id.skip_button).getVisibility());
        Matcher countdown = Pattern.compile("\\n(1m |0m)(\\d+)s\\n").matcher(texts(bubble(home)));
        assertTrue(countdown.find());
        // left is the countdown in seconds; for example "1m 58s" gives 60 + 58 = 118. The "0m"
        // form has no space before the seconds.
        long left = (countdown.group(1).equals("1m ") ? 60 : 0) + Long.parseLong(countdown.group(2));
        AlarmManager alarms = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The next scheduled alarm must fall within 2 s of the countdown's end, counted from now.
        assertEquals(left, (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000, 2);
        Intent notification = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(IntentReceiver.class.getName(), notification.getComponent().getClassName());
        assertEquals("wait_for_more_levels", notification.getStringExtra("type_id"));

        clock("01.01.2027 10:00:30");
        // Network time is moved past the release, then the looper is idled a second past the
        // countdown so its timer fires and the next level loads.
        idle(left * 1000 + 1000);
        until(() -> text(home, R.id.main_text).startsWith("Which animals stand behind the man"));
        // The skip price doubles right after a release: 3 + 5 for the recent release.
        assertEquals("8", text(home, R.id.skip_button));
    }

    @Test
    public void lastLevelEndsTheGameWithTheNewsletterLevel() throws Exception {
        Home home = at(22);
        // Ref 22 is past the last level: the record gains has_finished_game_once, and the skip
        // button is hidden.
        assertEquals("Congratulations, you have finished every level! Subscribe to the newsletter to hear the game's news.",
                text(home, R.id.main_text));
        assertEquals(View.GONE, home.findViewById(R.id.skip_button).getVisibility());
        assertEquals(true, saved("has_finished_game_once"));
        click(home, "Subscribe to the newsletter");
        assertEquals(true, saved("newsletters_enabled"));
        assertTrue(texts(bubble(home)).contains("Unsubscribe from the newsletter"));
        // Starting hard mode from here opens hard level 1 with its returning-player greeting.
        click(home, "Play in hard mode");
        reach(home, "Level 1 (hard)");
        assertTrue(text(home, R.id.main_text).startsWith("Welcome back, Player1."));
    }
}
