/*
 * Helpers for LevelFlowTest: at() builds a returning player's session, and the others read views
 * and dialogs, click and type, step the main looper, read saved record values and set the game's
 * network time. at() resets services and the process, forgets any cached network time, signs in
 * through Google and Firebase, and writes the record, with the caller's pairs laid over the
 * defaults. It then launches the start screen, opens Home and pauses frames. clock() starts, once,
 * a loopback UDP thread that answers SNTP from a shifted clock; realTime() points the ntp
 * properties back at TestSupport.NTP_PORT.
 */
package xyz.aldelix.longestgameever2.levels;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.TestSupport;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.Home;
import xyz.aldelix.longestgameever2.online_related.TimeHelper;

/**
 * A returning player at a level: the record is written under the account's uid before the start
 * screen signs in, then Home opens on the main game tab with the record's level. The game's network
 * time can be set: a local SNTP server answers it.
 */
final class LevelPlayer {

    /**
     * Loopback socket of the time server, opened by the first clock() call and kept for the run;
     * it is null until then, which realTime checks.
     */
    private static DatagramSocket sClock;
    /**
     * The set time in ms and System.nanoTime when it was set; volatile because the server thread
     * reads them while the test thread writes them.
     */
    private static volatile long sClockBase, sClockNanos;
    /**
     * Set by clock(); the next at() points the ntp properties at the local server again after its
     * fresh process and clears the flag, so a clock set before at() holds for that session.
     */
    private static boolean sClockSet;

    private LevelPlayer() {
    }

    /** Home for a player in normal mode at ref, its furthest ref; extra: more record keys and values. */
    static Home at(int ref, Object... extra) throws Exception {
        TestSupport.startServices();
        TestSupport.resetStandIns();
        TestSupport.freshProcess();
        if (sClockSet) {
            useClock();
            sClockSet = false;
        }
        forgetTime();
        // A picked Google account's id token becomes a Firebase credential; signing in with it
        // gives the uid under which the record is written.
        String token = GoogleSignIn.getSignedInAccountFromIntent(GoogleSignIn.pickAccountResult(
                "100200300", "player@example.com", "Player One")).getResult().getIdToken();
        GoogleSignIn.resetForTests();
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(token, null));
        Map<String, Object> record = new HashMap<>();
        // Defaults for a normal-mode player at ref: levelref and maxlevelref_easy are both ref,
        // and maxlevelref is 0. Extra pairs are put afterwards, so a repeated key such as
        // maxlevelref replaces the default.
        Object[] values = {"pseudo", "Player1", "personalized_ads", "PERSONALIZED", "levelref", ref,
                "maxlevelref", 0, "maxlevelref_easy", ref, "is_easy_mode", true};
        for (Object[] pairs : new Object[][]{values, extra}) {
            // Pairs are read two at a time: an odd-length extra throws on its last key, and a
            // non-String key throws ClassCastException.
            for (int i = 0; i < pairs.length; i += 2) {
                record.put((String) pairs[i], pairs[i + 1]);
            }
        }
        TestSupport.userRecord().updateChildren(record);
        Activity startup = TestSupport.launchStartup();
        TestSupport.signIn(startup);
        Home home = TestSupport.openHome(startup);
        // Waits for the game state to hold a level before frames are paused.
        TestSupport.waitFor(() -> state().getCurrentLevel() != null);
        // From now on frames, and the animations they run, follow the looper's clock instead of
        // moving it, so a level's timers keep their time.
        ShadowChoreographer.setPaused(true);
        // 700 ms of looper time let the tab finish opening before the wait for the bubble.
        idle(700);
        until(() -> bubble(home).isShown());
        return home;
    }

    static GameState state() {
        return GameManager.getInstance().getGameState();
    }

    static void idle(long ms) {
        // Runs the main looper's tasks due within ms and moves its clock forward by ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits up to 20 s for condition, the looper's clock moving a frame a round. */
    static void until(Callable<Boolean> condition) throws Exception {
        // Each round moves the looper 16 ms, about one frame, before checking, so a condition that
        // needs animation time gets it.
        TestSupport.waitFor(() -> {
            idle(16);
            return condition.call();
        });
    }

    /** Waits until the tab shows level (the number label) and its bubble. */
    static void reach(Activity home, String level) throws Exception {
        until(() -> text(home, R.id.level_number).equals(level) && bubble(home).isShown());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static View bubble(Activity activity) {
        return activity.findViewById(R.id.bubble);
    }

    /** Clicks the shown view with this text in the bubble, else in the dialog. */
    static void click(Activity activity, String text) {
        boolean inBubble = TestSupport.findAll(bubble(activity), TextView.class).stream()
                .anyMatch(v -> v.isShown() && v.getText().toString().trim().equals(text));
        TestSupport.clickText(inBubble ? bubble(activity) : dialog(), text);
    }

    static void ok() {
        TestSupport.clickText(dialog(), "OK");
    }

    /** Types text in the index-th field of the showing dialog, else of the bubble. */
    static void type(Activity activity, int index, String text) {
        // The showing dialog's fields take precedence over the bubble's; index counts EditTexts in
        // the order findAll returns them.
        TestSupport.findAll(dialog() != null ? dialog() : bubble(activity), EditText.class).get(index).setText(text);
    }

    static View dialog() {
        // null when no dialog is showing; otherwise the dialog window's decor view, the root for
        // findAll.
        return TestSupport.showingDialog() == null ? null : TestSupport.showingDialog().getWindow().getDecorView();
    }

    /** The shown texts under root, one a line. */
    static String texts(View root) {
        StringBuilder texts = new StringBuilder();
        for (TextView view : TestSupport.findAll(root, TextView.class)) {
            // Hidden views add nothing; each shown view adds its text and a newline, which lets
            // callers match a whole view's text between newlines.
            texts.append(view.isShown() ? view.getText() + "\n" : "");
        }
        return texts.toString();
    }

    /** The value saved under key in the player's record. */
    static Object saved(String key) throws Exception {
        // TestSupport.read is given a 16 ms looper idle to run while it waits for the value.
        return TestSupport.read(TestSupport.userRecord().child(key), () -> idle(16)).getValue();
    }

    /** Sets the game's network time to Paris time "dd.MM.yyyy HH:mm:ss", now or for the next at(). */
    static void clock(String parisTime) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        // The string is parsed as Europe/Paris wall time, whatever the JVM's default zone is.
        format.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        // The socket and its daemon server thread are created only once; later calls only move the
        // base time.
        if (sClock == null) {
            sClock = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            Thread server = new Thread(LevelPlayer::answerTime);
            server.setDaemon(true);
            server.start();
        }
        sClockBase = format.parse(parisTime).getTime();
        // Base and nanoTime are taken together, so the served time runs on from parisTime at real
        // speed.
        sClockNanos = System.nanoTime();
        sClockSet = true;
        useClock();
        // The cached network time is dropped so the game's next read asks the local server.
        forgetTime();
    }

    /** Back to the local NTP server's time, for the tests that follow. */
    static void realTime() throws Exception {
        if (sClock != null) {
            System.setProperty("ntp.server1", "127.0.0.1:" + TestSupport.NTP_PORT);
            System.setProperty("ntp.server2", "127.0.0.1:" + TestSupport.NTP_PORT);
            forgetTime();
        }
    }

    /** A new process has no network time yet. */
    private static void forgetTime() throws Exception {
        // Clears the static ONLINE_DATE through reflection, so TimeHelper holds no network time.
        Field time = TimeHelper.class.getDeclaredField("ONLINE_DATE");
        time.setAccessible(true);
        time.set(null, null);
    }

    private static void useClock() {
        System.setProperty("ntp.server1", "127.0.0.1:" + sClock.getLocalPort());
        System.setProperty("ntp.server2", "127.0.0.1:" + sClock.getLocalPort());
    }

    /** SNTP answers (RFC 4330: mode 4, stratum 1, the request's transmit time echoed). */
    private static void answerTime() {
        byte[] buffer = new byte[48];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, 48);
                sClock.receive(packet);
                // Served time is the base plus the real milliseconds since clock(); for example,
                // 90 s after clock() the reply carries parisTime + 90 000 ms.
                long now = sClockBase + (System.nanoTime() - sClockNanos) / 1_000_000;
                // Seconds are moved to SNTP's count from 1900; the fraction scales the millisecond
                // part to 2^32 per second, so 500 ms gives 0x80000000.
                long seconds = now / 1000 + 2208988800L, fraction = (now % 1000) * 0x100000000L / 1000;
                // The request's transmit bytes 40–47 are copied into the originate field 24–31
                // before bytes 40–47 are overwritten.
                System.arraycopy(buffer, 40, buffer, 24, 8);
                // The receive (32–39) and transmit (40–47) timestamps both get now, big-endian,
                // four seconds bytes then four fraction bytes; the byte cast keeps the low 8 bits
                // of each shift.
                for (int i = 0; i < 4; i++) {
                    buffer[32 + i] = buffer[40 + i] = (byte) (seconds >> (24 - 8 * i));
                    buffer[36 + i] = buffer[44 + i] = (byte) (fraction >> (24 - 8 * i));
                }
                // Only bytes 0 and 1 are set in the header; the other bytes up to 23 keep whatever
                // the request held, since the buffer is reused.
                buffer[0] = 0x1C;
                buffer[1] = 1;
                sClock.send(new DatagramPacket(buffer, 48, packet.getSocketAddress()));
            } catch (Exception e) {
                return;
            }
        }
    }
}
