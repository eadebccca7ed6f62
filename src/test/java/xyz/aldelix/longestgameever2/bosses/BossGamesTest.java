/*
 * Plays the bosses run by SimpleGamesActivity and YoutubeVideosGamesActivity one after another
 * from a single Home, acting only through the game's bubble view: clicking its texts, or typing
 * into its first EditText and pressing its button. Each game is opened with BossPlay.start by boss
 * number and closed with ended, which checks the result code and boss ID. The main looper's clock
 * is advanced with run wherever a game waits on time.
 */
package xyz.aldelix.longestgameever2.bosses;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static xyz.aldelix.longestgameever2.bosses.BossPlay.*;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import java.util.*;

import xyz.aldelix.longestgameever2.*;
import xyz.aldelix.longestgameever2.Games.YoutubeVideosGamesActivity;
import xyz.aldelix.longestgameever2.home.Home;


/** The boss games of SimpleGamesActivity and YoutubeVideosGamesActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class BossGamesTest {

    @Test
    public void simpleGamesRunAsBosses() throws Exception {
        // bosses 1 to 17 unlocked
        Home home = player("bosses", Arrays.asList(0xAAAAAAAA, 0x80000000));

        Activity game = start(home, 1);
        TestSupport.clickText(bubble(game), "Wait");
        // Advances the main looper's clock by 6 s, past the wait this boss imposes.
        run(6000);
        ended(game, Activity.RESULT_OK, 1);

        game = start(home, 2);
        // The Tap button is clicked 25 times; the game ends only after enough taps.
        for (int i = 0; i < 25; i++) {
            TestSupport.clickText(bubble(game), "Tap");
        }
        ended(game, Activity.RESULT_OK, 2);

        game = start(home, 3);
        String question = text(game, R.id.main_text);
        // The answer is the number of characters between " in " and '?'; for example, "How many
        // letters in word?" gives 4.
        typeAndSend(game, "" + (question.indexOf('?') - question.indexOf(" in ") - 4), "Send");
        ended(game, Activity.RESULT_OK, 3);

        // 1 + 3 + 9 buttons
        game = start(home, 4);
        // 13 taps, one for each button (1 + 3 + 9); run(100) before each lets the next button
        // appear.
        for (int i = 0; i < 13; i++) {
            run(100);
            TestSupport.clickText(bubble(game), "Tap");
        }
        ended(game, Activity.RESULT_OK, 4);

        // simon: the colours shown one after the other, then pressed in that order
        game = start(home, 5);
        TestSupport.clickText(bubble(game), "Start");
        LinearLayout bubble = (LinearLayout) bubble(game);
        TextView shown = (TextView) bubble.getChildAt(bubble.getChildCount() - 1);
        List<String> colours = new ArrayList<>();
        // The last child of the bubble shows each colour in turn and is removed when the sequence
        // ends; a colour is recorded only when it differs from the one before.
        while (shown.getParent() != null) {
            String colour = shown.getText().toString();
            if (colours.isEmpty() || !colours.get(colours.size() - 1).equals(colour)) {
                colours.add(colour);
            }
            run(20);
            // Both the looper clock and real time advance, so the sequence moves on whichever
            // clock drives it.
            Thread.sleep(20);
        }
        assertEquals(4, colours.size());
        for (String colour : colours) {
            TestSupport.clickText(bubble, colour);
        }
        ended(game, Activity.RESULT_OK, 5);

        // more or less: halving the range from the hints, within the 9 tries
        game = start(home, 11);
        int low = 1;
        int high = 500;
        // Binary search over 1..500: 9 guesses cover 2^9 = 512 values. For example, 250 then
        // "More" gives low = 251 and the next guess is 375.
        while (!game.isFinishing()) {
            int mid = (low + high) / 2;
            String hint = typeAndSend(game, "" + mid, "Guess");
            low = hint.endsWith("More") ? mid + 1 : low;
            high = hint.endsWith("Less") ? mid - 1 : high;
        }
        ended(game, Activity.RESULT_OK, 11);

        // the battery condition, met
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        game = start(home, 9);
        TestSupport.clickText(bubble(game), "Check");
        ended(game, Activity.RESULT_OK, 9);

        // giving up: back, then the confirmation
        game = start(home, 1);
        game.onBackPressed();
        answer("Quit this boss? It will count as a loss.", "OK");
        ended(game, Activity.RESULT_CANCELED, 1);
    }

    @Test
    public void youTubeQuestionRunsAsABoss() throws Exception {
        // A different bosses record from the other test, with boss 17 available.
        Home home = player("bosses", Arrays.asList(0, 0x80000000));
        Activity game = start(home, 17);
        assertEquals(YoutubeVideosGamesActivity.class, game.getClass());
        TestSupport.clickText(bubble(game), "Watch the video");
        // Watching opens an intent whose data is the video, which the test checks without leaving
        // the game.
        assertEquals("https://youtu.be/jNQXAC9IVRw", shadowOf(game).getNextStartedActivity().getDataString());
        typeAndSend(game, "park", "Send");
        answer("No, look again.", "OK");
        assertFalse(game.isFinishing());
        // the button waits 10 s after a wrong answer
        run(10000);
        typeAndSend(game, "zoo", "Send");
        ended(game, Activity.RESULT_OK, 17);
    }

    private static View bubble(Activity game) {
        return game.findViewById(R.id.bubble);
    }

    /** Types into the game's field and presses its button: the hint left. */
    private static String typeAndSend(Activity game, String text, String button) {
        // Only the first EditText in the bubble is used.
        EditText field = TestSupport.findAll(bubble(game), EditText.class).get(0);
        field.setText(text);
        TestSupport.clickText(bubble(game), button);
        // Concatenating with "" turns a null hint into the string "null" instead of failing.
        return "" + field.getHint();
    }
}
