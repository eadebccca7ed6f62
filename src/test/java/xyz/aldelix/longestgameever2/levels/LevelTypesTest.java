/*
 * Tests each level type of the main game tab, one level per test, by driving that level's views
 * through the statically imported LevelPlayer helpers and asserting what a wrong input does and
 * that the level number then moves on. Inputs are clicks, typed text, raw touch events, sensor and
 * location events, sticky broadcasts and scheduler idling, while Robolectric shadows record
 * vibrations, started activities and permission requests for the assertions. The private helpers
 * below find shown buttons by label inside the level's bubble, send touches, collect the sequence
 * Simon flashes and check games started for a result.
 */
package xyz.aldelix.longestgameever2.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.aldelix.longestgameever2.levels.LevelPlayer.*;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowVibrator;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.droidsonroids.gif.GifImageView;
import xyz.aldelix.longestgameever2.Games.bomberman.android.BombermanActivity;
import xyz.aldelix.longestgameever2.Games.flappybird.FlappyBirdActivity;
import xyz.aldelix.longestgameever2.Games.taquin.TaquinActivity;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.TestSupport;
import xyz.aldelix.longestgameever2.home.Home;

/** Each level type of the data, from the main game tab: the right input wins, a wrong one does what the type says. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LevelTypesTest {

    /**
     * JUnit runs this after every test, including one whose assertion threw midway, so
     * LevelPlayer.realTime is always called before the next test starts.
     */
    @After
    public void realTime() throws Exception {
        LevelPlayer.realTime();
    }

    @Test
    public void buttonsChoiceWrongOpensItsDialogAndALabelVibratesWhilePressed() throws Exception {
        Home home = at(2);
        // the wrong button's label vibrates on and off while it is pressed
        View square = TestSupport.findAll(bubble(home), Button.class).stream()
                .filter(b -> b.getText().toString().equals("The square one")).findFirst().get();
        // The shadow records the length of the last vibration, and ShadowVibrator.reset clears it;
        // the two together show whether pulses keep coming.
        ShadowVibrator vibrator = shadowOf((Vibrator) home.getSystemService(Context.VIBRATOR_SERVICE));
        // Only ACTION_DOWN is sent here, so the button stays pressed until the ACTION_UP below.
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A first 200 ms pulse, a reset, then a second 200 ms pulse: two pulses prove the label
        // keeps vibrating while held rather than buzzing once.
        until(() -> vibrator.getMilliseconds() == 200);
        ShadowVibrator.reset();
        until(() -> vibrator.getMilliseconds() == 200);
        // After release, the 100 ms sleep lets a pulse already under way be recorded before the
        // reset, so the 600 ms that follow must record nothing.
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Thread.sleep(100);
        ShadowVibrator.reset();
        Thread.sleep(600);
        assertEquals(0, vibrator.getMilliseconds());
        // Releasing the wrong button is what opens its dialog, checked only after the touch ended.
        assertTrue(texts(dialog()).contains("No, coins are round."));
        ok();
        click(home, "The round one");
        reach(home, "Level 3");
    }

    @Test
    public void waitCountsDownAndItsLabelVibratesUntilTheLevelEnds() throws Exception {
        Home home = at(3);
        // The joined texts hold the label Wait and a counter starting at 3.
        assertTrue(texts(bubble(home)).contains("\nWait\n3\n"));
        click(home, "Wait");
        ShadowVibrator vibrator = shadowOf((Vibrator) home.getSystemService(Context.VIBRATOR_SERVICE));
        // Repeated 300 ms pulses show the label vibrates during the countdown while the level is
        // still 3.
        until(() -> vibrator.getMilliseconds() == 300);
        ShadowVibrator.reset();
        until(() -> vibrator.getMilliseconds() == 300);
        assertEquals("Level 3", text(home, R.id.level_number));
        // 3000 ms of scheduler time matches the counter of 3 counting down.
        idle(3000);
        reach(home, "Level 4");
        // As in the buttons test, the sleep before the reset lets a last pulse land, and the next
        // 1100 ms must stay silent now that the level has ended.
        Thread.sleep(100);
        ShadowVibrator.reset();
        Thread.sleep(1100);
        assertEquals(0, vibrator.getMilliseconds());
    }

    @Test
    public void questionWithANumberLocksAfterAWrongAnswer() throws Exception {
        Home home = at(4);
        type(home, 0, "41");
        click(home, "Send");
        assertTrue(texts(dialog()).contains("Wrong, count again."));
        ok();
        type(home, 0, "42");
        // The right answer, 42, is sent while the lock from the wrong answer still holds, so the
        // level stays 4 after 9000 ms.
        click(home, "Send");
        idle(9000);
        assertEquals("Level 4", text(home, R.id.level_number));
        idle(1100);
        // After 10 100 ms in all the lock is over; 42 is still typed, so sending again wins, which
        // puts the lock between 9 s and 10.1 s.
        click(home, "Send");
        reach(home, "Level 5");
    }

    @Test
    public void questionWantsADictionaryWord() throws Exception {
        Home home = at(5);
        // The word of the day is the run of capitals between the two fixed phrases of the main
        // text.
        Matcher word = Pattern.compile("Word of the day: ([A-Z]+)\\. Now type").matcher(text(home, R.id.main_text));
        assertTrue(word.find());
        // The shown word must come from the saved list under random_words_app_open.
        assertTrue(saved("random_words_app_open").toString().contains(word.group(1)));
        type(home, 0, "Xqzvk");
        click(home, "Send");
        assertTrue(texts(dialog()).contains("I do not know that word."));
        ok();
        // The same 10.1 s wait as after the other wrong answers comes before the next send.
        idle(10_100);
        // House is accepted although it is not the word of the day, so any known word passes.
        type(home, 0, "House");
        click(home, "Send");
        reach(home, "Level 6");
    }

    @Test
    public void clickButtonCountsTheClicks() throws Exception {
        Home home = at(6);
        // Nine taps leave 1 in the bubble, so the level wants ten clicks.
        for (int i = 0; i < 9; i++) {
            click(home, "Tap");
        }
        assertTrue(texts(bubble(home)).contains("\n1\n"));
        click(home, "Tap");
        assertTrue(texts(bubble(home)).contains("Well done!"));
        reach(home, "Level 7");
    }

    @Test
    public void timedClickRaceStartsAgainWhenTimeRunsOut() throws Exception {
        Home home = at(7);
        click(home, "Start");
        // The 3100 ms idle waits out what follows Start before any tap counts.
        idle(3100);
        // Three presses leave 7 of the 10 taps to do.
        press(home, "Tap", 3);
        assertTrue(texts(bubble(home)).contains("\n7\n"));
        // Letting 5000 ms pass with taps still missing makes the race end, so Start has to be
        // clicked again.
        idle(5000);
        click(home, "Start");
        idle(3100);
        press(home, "Tap", 10);
        assertTrue(texts(bubble(home)).contains("Well done!"));
        reach(home, "Level 8");
    }

    @Test
    public void clickIntervalWinsOnlyInsideTheWindow() throws Exception {
        Home home = at(8);
        Button button = buttons(home, "Start").get(0);
        // The second click comes right after the first, before the window opens, and loses.
        button.performClick();
        button.performClick();
        assertEquals("Lost! Try again", button.getText().toString());
        button.performClick();
        // The listener in place before the window opens; a new listener object marks the opening,
        // and only a click after that wins.
        View.OnClickListener tooEarly = shadowOf(button).getOnClickListener();
        until(() -> shadowOf(button).getOnClickListener() != tooEarly);
        button.performClick();
        reach(home, "Level 9");
    }

    @Test
    public void multipleButtonsSplitUntilNoneIsLeft() throws Exception {
        Home home = at(9);
        // One press turns the button into two children labelled Tap, and both must be clicked
        // before the level ends.
        press(home, "Tap", 1);
        List<Button> children = buttons(home, "Tap");
        assertEquals(2, children.size());
        children.get(0).performClick();
        assertEquals("Level 9", text(home, R.id.level_number));
        children.get(1).performClick();
        reach(home, "Level 10");
    }

    @Test
    public void simonWantsTheShownSequence() throws Exception {
        Home home = at(300, "has_reviewed_google_play", true);
        click(home, "Start");
        List<String> shown = watchSequence(home);
        assertEquals(3, shown.size());
        // Whichever of Red and Green was not flashed first is the wrong first answer.
        click(home, shown.get(0).equals("Red") ? "Green" : "Red");
        assertTrue(texts(bubble(home)).contains("Lost! Try again"));
        click(home, "Lost! Try again");
        // The sequence is collected again after the retry because a new one is flashed.
        for (String label : watchSequence(home)) {
            click(home, label);
        }
        reach(home, "Level 11");
    }

    @Test
    public void specificConditionsCheckTheBatteryAndTheTimeOfDay() throws Exception {
        clock("15.12.2026 03:00:00");
        // Easy mode is off here, which is why the next level shows as hard.
        Home home = at(10, "is_easy_mode", false, "maxlevelref", 10, "maxlevelref_easy", 22, "has_finished_game_once", true);
        // The sticky broadcast sets the battery level at 10%, and the 100 ms idle delivers it
        // before Check is clicked.
        home.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10));
        idle(100);
        click(home, "Check");
        // The refusal dialog is waited for rather than read at once.
        until(() -> dialog() != null);
        String refused = texts(dialog());
        // With 10% battery and 03:00 on the clock, both conditions fail: 10 is under the 20-100%
        // range and 03:00 is outside 07:00-23:00.
        assertTrue(refused.contains("Your battery is at 10%. It must be between 20% and 100%."));
        assertTrue(refused.contains("07:00-23:00 CET"));
        assertTrue(refused.contains("Tuesday 03:00 CET"));
        ok();
        // 80% and 12:00 are both inside the ranges, so the same check now passes.
        home.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        idle(100);
        clock("15.12.2026 12:00:00");
        click(home, "Check");
        reach(home, "Level 12 (hard)");
    }

    @Test
    public void newsletterLevelTogglesTheNewsletterAndContinues() throws Exception {
        Home home = at(11, "maxlevelref_easy", 22);
        click(home, "Subscribe to the newsletter");
        // Each click flips the saved newsletters_enabled flag, and Continue is still needed to
        // leave the level.
        assertEquals(true, saved("newsletters_enabled"));
        click(home, "Unsubscribe from the newsletter");
        assertEquals(false, saved("newsletters_enabled"));
        click(home, "Continue");
        reach(home, "Level 13");
    }

    @Test
    public void youTubeQuestionOpensTheVideoAndChecksTheAnswer() throws Exception {
        Home home = at(12, "maxlevelref_easy", 22);
        click(home, "Watch the video");
        // The video button starts an ACTION_VIEW activity for the video's address, read back from
        // the shadow.
        Intent video = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://youtu.be/jNQXAC9IVRw", video.getAction() + " " + video.getDataString());
        type(home, 0, "lions");
        click(home, "Send");
        assertTrue(texts(dialog()).contains("No, look again."));
        ok();
        // The same 10.1 s wait as after the other wrong answers comes before the next send.
        idle(10_100);
        // The capitalised, accented answer is accepted.
        type(home, 0, "Éléphants");
        click(home, "Send");
        reach(home, "Level 14");
    }

    @Test
    public void collabFriendWantsTheCodeAFriendGets() throws Exception {
        Home home = at(13, "maxlevelref_easy", 22);
        type(home, 0, "Bob");
        click(home, "Get the code");
        // For the friend name Bob, the dialog shows the 32-digit MD5 hex of bobdesk.
        assertTrue(texts(dialog()).contains("Code for Bob:\n" + md5("bobdesk")));
        ok();
        // Field 1 is the second EditText, the one for the code; a friend's own code is refused.
        type(home, 1, md5("bobdesk"));
        click(home, "OK");
        assertTrue(texts(dialog()).contains("Wrong code."));
        ok();
        // The code accepted is the MD5 of player1desk.
        type(home, 1, md5("player1desk"));
        click(home, "OK");
        reach(home, "Level 15");
    }

    @Test
    public void moveInClickMode() throws Exception {
        Home home = at(14);
        assertTrue(texts(bubble(home)).contains("Allow location access"));
        // The first click only offers click mode and the second confirms it; after that the bubble
        // shows the 700 clicks to make.
        click(home, "Play with clicks instead");
        click(home, "Use clicks");
        assertTrue(texts(bubble(home)).contains("\n700\n"));
        for (int i = 0; i < 700; i++) {
            // The button is looked up again on every click because only shown buttons labelled
            // Click! are kept.
            buttons(home, "Click!").get(0).performClick();
        }
        assertTrue(texts(bubble(home)).contains("Well done!"));
        reach(home, "Level 16");
    }

    @Test
    public void moveWithTheStepCounterAfterThePermission() throws Exception {
        // A step counter must be registered with the sensor shadow before the level opens, or the
        // level would not find one.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor steps = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(steps);
        Home home = at(14);
        click(home, "Allow step counting");
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // Request code 1002 must match the one handed back to onRequestPermissionsResult below,
        // which the test calls itself with a granted result.
        assertEquals(1002, request.requestCode);
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        home.onRequestPermissionsResult(1002, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(texts(bubble(home)).contains("0/50m"));
        // Two cumulative counter readings 70 apart are enough to reach the 50 m goal.
        for (float count : new float[]{1000, 1070}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(steps).setValues(new float[]{count}).build());
        }
        click(home, "Goal reached! Continue");
        reach(home, "Level 16");
    }

    @Test
    public void moveToCoordinatesFollowsTheLocation() throws Exception {
        // Location permissions are granted before the level opens, so it reads the location at
        // once instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Home home = at(15);
        LocationManager locations = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        // Only latitude changes: 48.8572 - 48.8566 = 0.0006 degrees, about 67 m north, more than
        // the 50 goal.
        shadowOf(locations).simulateLocation(location(48.8566));
        // The 1100 ms idle lets the level take in the new location before the bubble is read.
        idle(1100);
        assertTrue(texts(bubble(home)).contains("0/50"));
        shadowOf(locations).simulateLocation(location(48.8572));
        idle(1100);
        click(home, "Goal reached! Continue");
        reach(home, "Level 17");
    }

    @Test
    @Config(shadows = SurfaceWithoutCanvas.class)
    public void movingButtonWantsTheFingerHeldOnIt() throws Exception {
        Home home = at(16);
        click(home, "Start");
        // The counter starts at 3.00, matching the 3100 ms hold that wins below.
        assertTrue(texts(bubble(home)).contains("3.00"));
        SurfaceView game = TestSupport.findAll(home.getWindow().getDecorView(), SurfaceView.class).get(0);
        // The same value is used for x and y: half the screen width.
        float center = 0.5f * home.getResources().getDisplayMetrics().widthPixels;
        touch(game, MotionEvent.ACTION_DOWN, center, center);
        // A move to (1, 1) while pressed takes the finger off the button and loses.
        touch(game, MotionEvent.ACTION_MOVE, 1, 1);
        assertTrue(texts(bubble(home)).contains("Lost! Try again"));
        click(home, "Lost! Try again");
        // The finger goes down again and is held for 3100 ms with no move, which outlasts the 3.00
        // counter.
        touch(game, MotionEvent.ACTION_DOWN, center, center);
        idle(3100);
        reach(home, "Level 18");
    }

    @Test
    public void flyingStuffIsLostOnTimeAndWonWhenAllAreCaught() throws Exception {
        Home home = at(17);
        assertEquals(View.VISIBLE, home.findViewById(R.id.reset_level_button).getVisibility());
        // a reset confirmed before the first start, then the button pressed again during the run:
        // one run
        home.findViewById(R.id.reset_level_button).performClick();
        ok();
        click(home, "Start");
        click(home, "Good luck!");
        // Start shows five flying items, and they are removed once the 30 s limit has passed.
        assertEquals(5, flying(home).size());
        idle(30_000);
        assertTrue(texts(bubble(home)).contains("Time is up (30 s)! Try again"));
        assertEquals(0, flying(home).size());
        click(home, "Time is up (30 s)! Try again");
        // Clicks are sent only once every item has an animation, that is, once the retry is really
        // flying.
        until(() -> flying(home).stream().allMatch(item -> item.getAnimation() != null));
        for (GifImageView item : flying(home)) {
            // The level must stay 18 before each click, so it ends only when the last item is
            // caught.
            assertEquals("Level 18", text(home, R.id.level_number));
            item.performClick();
        }
        reach(home, "Level 19");
    }

    @Test
    public void moreOrLessAnswersUntilTheTriesRunOut() throws Exception {
        Home home = at(18);
        // 101 is out of range, so ten such guesses use up every try.
        for (int i = 0; i < 10; i++) {
            type(home, 0, "101");
            click(home, "Guess");
        }
        assertTrue(texts(bubble(home)).contains("Lost! Try again"));
        click(home, "Lost! Try again");
        // Binary search over 1..100 needs at most 7 guesses, fewer than the 10 tries; for example
        // 50 answered More gives low 51 and the next guess 75.
        int low = 1, high = 100;
        while (true) {
            int guess = (low + high) / 2;
            type(home, 0, "" + guess);
            click(home, "Guess");
            idle(200);
            // A change of level number means the last guess won, so there is no hint to read.
            if (!text(home, R.id.level_number).equals("Level 19")) {
                break;
            }
            // The hint of the guess field echoes the last guess and says More or Less.
            String hint = TestSupport.findAll(bubble(home), EditText.class).get(0).getHint().toString();
            assertTrue(hint.matches(guess + " : (More|Less)"));
            low = hint.endsWith("More") ? guess + 1 : low;
            high = hint.endsWith("Less") ? guess - 1 : high;
        }
        assertEquals("Level 20", text(home, R.id.level_number));
    }

    @Test
    public void levelsStartTaquinFlappyBirdAndBombermanAndLoadTheLevelTheyReturn() throws Exception {
        Home home = at(19);
        Intent taquin = startedFor(home, "Start", TaquinActivity.class, 20, "Level 21");
        // The extras checked here are the game settings each level sends along with the common
        // ones checked in startedFor.
        assertEquals(3, taquin.getIntExtra("x", 0));
        assertTrue(taquin.getBooleanExtra("rules", false));
        Intent flappy = startedFor(home, "Fly", FlappyBirdActivity.class, 21, "Level 22");
        assertEquals(3, flappy.getIntExtra("score", 0));
        assertEquals(3, flappy.getIntExtra("lives", 0));
        Intent bomberman = startedFor(home, "Fight", BombermanActivity.class, 22, "Level 23");
        assertEquals("\"AI 2\"", bomberman.getStringExtra("level type"));
        assertEquals(240, bomberman.getIntExtra("time", 0));
    }

    /** Clicks label, checks the activity started for result 2002 and returns it the next level. */
    private static Intent startedFor(Home home, String label, Class<? extends Activity> game, int nextRef, String nextLevel) throws Exception {
        // The label's click must start the game with startActivityForResult, or
        // getNextStartedActivityForResult finds nothing.
        click(home, label);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(2002, started.requestCode);
        assertEquals(game.getName(), started.intent.getComponent().getClassName());
        // The defaults are the opposite of the expected values, so a missing isBoss or isEasy
        // extra fails too.
        assertFalse(started.intent.getBooleanExtra("isBoss", true));
        assertEquals(nextRef, started.intent.getIntExtra("levelRef", 0));
        assertTrue(started.intent.getBooleanExtra("isEasy", false));
        // The game's answer names the level to load next, and the home must load that one.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("levelRef", nextRef).putExtra("isEasy", true));
        reach(home, nextLevel);
        return started.intent;
    }

    /**
     * Returns only shown buttons whose text is exactly the label; the list may be empty, and
     * callers using get(0) then throw.
     */
    private static List<Button> buttons(Home home, String label) {
        List<Button> found = TestSupport.findAll(bubble(home), Button.class);
        found.removeIf(b -> !b.isShown() || !b.getText().toString().equals(label));
        return found;
    }

    /** Presses the button labelled label, times times (touch down and up), then idles. */
    private static void press(Home home, String label, int times) {
        for (int i = 0; i < times; i++) {
            Button button = buttons(home, label).get(0);
            // Each press moves a little, cycling x over 10..16 and y over 10..14, so consecutive
            // presses do not land on the same point.
            touch(button, MotionEvent.ACTION_DOWN, 10 + i % 7, 10 + i % 5);
            touch(button, MotionEvent.ACTION_UP, 10 + i % 7, 10 + i % 5);
        }
        // The 1000 ms idle runs whatever the presses queued before the caller reads the bubble.
        idle(1000);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; only the action and the point vary.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** The labels Simon shows, in order, until its buttons appear. */
    private static List<String> watchSequence(Home home) throws Exception {
        List<String> shown = new ArrayList<>();
        // Polls until a shown button sits in a container other than the bubble itself, which is
        // when the choice buttons are out.
        until(() -> {
            boolean choosing = false;
            for (Button button : TestSupport.findAll(bubble(home), Button.class)) {
                String label = button.getText().toString();
                // Buttons outside the bubble's direct children are the ones to choose from; the
                // others, shown directly in the bubble, are the flashed labels.
                if (button.isShown() && button.getParent() != bubble(home)) {
                    choosing = true;
                } else if (button.isShown() && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(label))) {
                    shown.add(label);
                }
            }
            return choosing;
        });
        return shown;
    }

    private static List<GifImageView> flying(Home home) {
        // Searches the whole window, because the items are not inside the bubble.
        return TestSupport.findAll(home.getWindow().getDecorView(), GifImageView.class);
    }

    private static Location location(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        // Longitude is the same fixed value every time, so moves come only from latitude.
        location.setLongitude(2.3522);
        // Both the wall time and the elapsed real time are set to now, so the fix is current when
        // the level receives it.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static String md5(String text) throws Exception {
        // Signum 1 keeps the digest positive, and %032x puts back the leading zeros BigInteger
        // drops, giving 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }

    /** A surface that has no canvas to draw on yet, so the moving button stays where it starts. */
    @Implements(SurfaceView.class)
    public static class SurfaceWithoutCanvas extends ShadowSurfaceView {
        /**
         * lockHardwareCanvas returns null, so there is no canvas to draw on.
         */
        private final SurfaceHolder mHolder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockHardwareCanvas() {
                return null;
            }
        };

        /**
         * Every getHolder call returns the same holder, so whoever takes it gets the one without a
         * canvas.
         */
        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return mHolder;
        }
    }
}
