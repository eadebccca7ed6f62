/*
 * Provides the static helpers every boss test uses: a player built with a given record, searches
 * for shown texts and dialogs, waits that advance the main looper, and the path that starts a boss
 * fight and checks how its game ended. Anything asynchronous (answer, ended, the tests' own waits)
 * goes through waitFor, which fails after 20 s. A typical test calls player, then start or open,
 * plays, and finishes with ended, which clears the fight through GameManager before the next one
 * starts.
 */
package xyz.aldelix.longestgameever2.bosses;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.*;

import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.*;

import xyz.aldelix.longestgameever2.*;
import xyz.aldelix.longestgameever2.home.Home;

/** What the boss tests share: a player with a given state, the screens' texts, the boss games. */
final class BossPlay {

    /** A new player given these record values, signed in again in a new process. */
    static Home player(Object... values) throws Exception {
        TestSupport.newPlayerHome("Fighter");
        Map<String, Object> changes = new HashMap<>();
        // Arguments alternate key, value, key, value; each key must be a String.
        for (int i = 0; i < values.length; i += 2) {
            changes.put((String) values[i], values[i + 1]);
        }
        TestSupport.userRecord().updateChildren(changes);
        // The changes are written before the returning player's Home loads, so Home starts with
        // the given record.
        Home home = TestSupport.returningPlayerHome();
        // Whatever dialogs sign-in shows are dismissed, so each test begins with none open.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
        return home;
    }

    /** The value in the player's record. */
    static Object value(String key) throws Exception {
        // TestSupport.read is passed idle, so the main looper runs while the value loads.
        return TestSupport.read(TestSupport.userRecord().child(key), TestSupport::idle).getValue();
    }

    static Object bosses() throws Exception {
        // The first element of the bosses list, compared as a long by the tab tests.
        return ((List<?>) value("bosses")).get(0);
    }

    static TextView find(View root, String part) {
        for (TextView v : TestSupport.findAll(root, TextView.class)) {
            // Only visible views count, and the first match in findAll's order is returned.
            if (v.isShown() && v.getText().toString().contains(part)) {
                return v;
            }
        }
        return null;
    }

    static View dialog(String part) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing are searched, and the match is on part of a text, not the
            // whole text.
            if (d.isShowing() && find(d.getWindow().getDecorView(), part) != null) {
                return d.getWindow().getDecorView();
            }
        }
        return null;
    }

    static void answer(String part, String button) throws Exception {
        waitFor(() -> dialog(part) != null);
        TestSupport.clickText(dialog(part), button);
    }

    /** Waits, the main looper's clock following the real one. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round moves the main looper 100 ms and also sleeps 100 ms of real time, so game
        // threads and posted main-thread work move forward together.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("condition not met in 20 s", System.currentTimeMillis() < end);
            run(100);
            Thread.sleep(100);
        }
    }

    static void run(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Starts the boss as its Fight button does and opens the game Home started. */
    static Activity start(Home home, int bossId) throws Exception {
        // Starts the fight through the game's singleton state, exactly as the Fight button does;
        // Home then starts the game for result.
        GameManager.getInstance().getGameState().getBossManager().startFight(bossId);
        return open(shadowOf(home).getNextStartedActivityForResult().intent);
    }

    static Activity open(Intent intent) throws Exception {
        // setup creates, starts and resumes the activity; run(100) then lets its posted work run.
        Activity game = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        run(100);
        return game;
    }

    /** The game ended with the result and boss given; Home closes the fight. */
    static void ended(Activity game, int resultCode, int bossId) throws Exception {
        // The game must finish on its own within 20 s before its result code and boss ID are
        // checked.
        waitFor(game::isFinishing);
        assertEquals(resultCode, shadowOf(game).getResultCode());
        assertEquals(bossId, shadowOf(game).getResultIntent().getIntExtra("bossID", -1));
        // Clears the current fight so that the next start in the same test begins a new one.
        GameManager.finishBoss();
    }

    static String text(Activity game, int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    /** A private field of the game: the state its screen shows. */
    static Object field(Object owner, String name) {
        // Walks from the owner's class up through its superclasses and reads the first field
        // declared with that name.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (ReflectiveOperationException e) {
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new AssertionError("no field " + name);
    }
}
