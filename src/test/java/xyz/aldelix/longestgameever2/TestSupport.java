/*
 * Shared helpers for Robolectric tests. startServices makes sure an NTP server answers on a fixed
 * local port, starting chronyd with a generated config when none does, and that a TCP listener
 * accepts connections; it publishes both through system properties and then installs an exit hook.
 * The reset helpers clear the libraries' state and put GameManager's and ConsentInformation's
 * static fields back to first-run values, so tests can chain launchStartup, signIn, choosePseudo,
 * acceptTerms and openHome. The view helpers run the main looper while waiting, click by text,
 * collect visible texts and draw screens into PNG files.
 */
package xyz.aldelix.longestgameever2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.cytatro.sdk.CytaTro;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.database.FirebaseDatabase;
import com.pollfish.Pollfish;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.Callable;

import theoremreach.com.theoremreach.TheoremReach;

/**
 * What the tests and the start command share: the local servers the game reaches (an NTP server,
 * Debian's chronyd, and a TCP listener for the connection check), the stand-ins' reset, the exit
 * that Home.restartGame calls, and reading or picturing a screen.
 */
public final class TestSupport {

    /**
     * One fixed port serves both the running check and chronyd's config, so a chronyd left from an
     * earlier run is reused.
     */
    public static final int NTP_PORT = 12323;

    /** Thrown in place of the process exit the game asks for. */
    public static final class ExitCalled extends SecurityException {
        /**
         * checkExit refuses an exit by throwing a SecurityException, so the game's exit call fails
         * with this instead of ending the JVM.
         */
        ExitCalled(int status) {
            super("exit(" + status + ")");
        }
    }

    private TestSupport() {
    }

    public static synchronized void startServices() throws Exception {
        String ntp = "127.0.0.1:" + NTP_PORT;
        // A server already answering within 500 ms is kept; chronyd starts only when none does.
        if (!new SntpClient().requestTime(ntp, 500)) {
            File dir = new File("target/chrony").getAbsoluteFile();
            dir.mkdirs();
            File conf = new File(dir, "chrony.conf");
            // The config makes chronyd serve its own clock at stratum 8 on loopback only, on
            // NTP_PORT, with no command port, and with its pid and drift files under
            // target/chrony.
            Files.writeString(conf.toPath(), "local stratum 8\nallow 127.0.0.1\nbindaddress 127.0.0.1\nport "
                    + NTP_PORT + "\ncmdport 0\npidfile " + dir + "/chronyd.pid\ndriftfile " + dir + "/drift\n");
            // -x keeps chronyd from controlling the system clock; waitFor returns once the
            // launched process exits, and the next line polls until the server answers.
            new ProcessBuilder("/usr/sbin/chronyd", "-x", "-U", "-f", conf.getPath()).inheritIO().start().waitFor();
            // Polls for up to 20 s until a request succeeds.
            waitFor(() -> new SntpClient().requestTime(ntp, 500));
        }
        // Properties already set, for example on the command line, win over the local server.
        if (System.getProperty("ntp.server1") == null) {
            System.setProperty("ntp.server1", ntp);
            System.setProperty("ntp.server2", ntp);
        }
        if (System.getProperty("connection.check.port") == null) {
            // Port 0 picks a free port; the listener takes a backlog of 50 and binds to loopback
            // only.
            ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(() -> {
                // Each connection is accepted and closed at once; the loop ends only when accept
                // throws.
                while (true) {
                    try (Socket ignored = listener.accept()) {
                        // answered: the connection check only connects
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            // A daemon thread, so it never keeps the JVM alive after the tests.
            accept.setDaemon(true);
            accept.start();
            System.setProperty("connection.check.host", "127.0.0.1");
            System.setProperty("connection.check.port", "" + listener.getLocalPort());
        }
        // Installed on every call, but interceptExit returns early once a manager is set.
        interceptExit();
    }

    public static void resetStandIns() {
        FirebaseDatabase.resetForTests();
        GoogleSignIn.resetForTests();
        BillingClient.resetForTests();
        Pollfish.resetForTests();
        TheoremReach.resetForTests();
        CytaTro.resetForTests();
    }

    /** A new process for the game: GameManager's static state back to its first values, the consent status and the database listeners gone. */
    public static void freshProcess() throws Exception {
        com.google.firebase.database.FirebaseDatabase.newProcessForTests();
        // The flags are private statics, so reflection sets each to false; a renamed field makes
        // getDeclaredField throw NoSuchFieldException.
        for (String name : new String[]{"sInit", "sGameScopeConnected", "sBossOpen", "ON_CREATE_FIRST_TIME_HOME"}) {
            java.lang.reflect.Field f = GameManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setBoolean(null, false);
        }
        GameManager.setLanguage("English");
        // With sInstance null, the next getInstance creates a new ConsentInformation whose status
        // starts at UNKNOWN.
        java.lang.reflect.Field consent = xyz.aldelix.longestgameever2.ads_related.ConsentInformation.class.getDeclaredField("sInstance");
        consent.setAccessible(true);
        consent.set(null, null);
        // Instance fields of the GameManager instance: lists are emptied in place, a Boolean
        // becomes false and anything else becomes null.
        for (String name : new String[]{"mGameState", "mGameOnPause", "mCallbacksOnResume", "mCallbacksOnPause"}) {
            java.lang.reflect.Field f = GameManager.class.getDeclaredField(name);
            f.setAccessible(true);
            Object value = f.get(GameManager.instance);
            if (value instanceof java.util.List) {
                ((java.util.List<?>) value).clear();
            } else {
                f.set(GameManager.instance, value instanceof Boolean ? Boolean.FALSE : null);
            }
        }
    }

    /** The launcher activity of the manifest, created and resumed. */
    public static Activity launchStartup() throws Exception {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage finds the MAIN/LAUNCHER activity, so the test follows the
        // manifest rather than a fixed class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup drives the activity through create, start, postCreate, resume and visible.
        Activity startup = org.robolectric.Robolectric.buildActivity(launcher, launch).setup().get();
        // Work posted while starting runs before this returns.
        idle();
        return startup;
    }

    /** Presses play and answers the account picker with the test account. */
    public static void signIn(Activity startup) {
        startup.findViewById(R.id.sign_in_button).performClick();
        // The button starts the account picker for a result, and that request is answered here
        // with RESULT_OK.
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(startup).getNextStartedActivityForResult();
        shadowOf(startup).receiveResult(picker.intent, Activity.RESULT_OK,
                com.google.android.gms.auth.api.signin.GoogleSignIn.pickAccountResult("100200300", "player@example.com", "Player One"));
    }

    /** The pseudo dialog of a new player: types the pseudo and presses OK. */
    public static void choosePseudo(Activity startup, String pseudo) throws Exception {
        waitFor(() -> showingDialog() != null);
        View dialog = showingDialog().getWindow().getDecorView();
        // The first EditText of the dialog takes the pseudo.
        findAll(dialog, android.widget.EditText.class).get(0).setText(pseudo);
        // The button is found by the text of the string named ok.
        clickText(dialog, OtherUtilityFunctions.getStringID(startup, "ok"));
    }

    /** The terms dialog: ticks the boxes (the newsletter one too when asked) and goes on. */
    public static void acceptTerms(Activity startup, boolean newsletters) throws Exception {
        // Waits until the showing dialog holds checkboxes.
        waitFor(() -> showingDialog() != null && !findAll(showingDialog().getWindow().getDecorView(), android.widget.CheckBox.class).isEmpty());
        View dialog = showingDialog().getWindow().getDecorView();
        java.util.List<android.widget.CheckBox> boxes = findAll(dialog, android.widget.CheckBox.class);
        // The first two boxes are ticked and the third, by position, follows newsletters; a dialog
        // with fewer than three boxes throws IndexOutOfBoundsException.
        boxes.get(0).setChecked(true);
        boxes.get(1).setChecked(true);
        boxes.get(2).setChecked(newsletters);
        clickText(dialog, OtherUtilityFunctions.getStringID(startup, "continue"));
    }

    /** Home as StartupActivity starts it, created and resumed. */
    public static xyz.aldelix.longestgameever2.home.Home openHome(Activity startup) throws Exception {
        // Skips intents without a component and takes the next one, Home's start.
        Intent intent = nextStartedActivity(startup);
        xyz.aldelix.longestgameever2.home.Home home = org.robolectric.Robolectric.buildActivity(
                xyz.aldelix.longestgameever2.home.Home.class, intent).setup().get();
        idle();
        return home;
    }

    /** A new player from the first start to Home, the ads question answered. */
    public static xyz.aldelix.longestgameever2.home.Home newPlayerHome(String pseudo) throws Exception {
        startServices();
        resetStandIns();
        freshProcess();
        Activity startup = launchStartup();
        signIn(startup);
        choosePseudo(startup, pseudo);
        acceptTerms(startup, false);
        xyz.aldelix.longestgameever2.home.Home home = openHome(startup);
        // A dialog still showing on Home is taken as the ads question; clickText throws
        // AssertionError if it has no personalized button.
        Dialog ads = showingDialog();
        if (ads != null) {
            clickText(ads.getWindow().getDecorView(), OtherUtilityFunctions.getStringID(home, "ads_message_personalized"));
        }
        return home;
    }

    /** The signed-in player starts the game again in a new process (silent sign-in) and reaches Home. */
    public static xyz.aldelix.longestgameever2.home.Home returningPlayerHome() throws Exception {
        // Unlike newPlayerHome, resetStandIns is not called here.
        freshProcess();
        return openHome(launchStartup());
    }

    /** The players' records in the database stand-in: users/<uid> of the signed-in player. */
    public static com.google.firebase.database.DatabaseReference userRecord() {
        // getCurrentUser is null when nobody is signed in, so this then throws
        // NullPointerException.
        return com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("users")
                .child(com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    /**
     * The node, read once as the game reads it; step runs the main looper until the answer comes
     * (for up to 20 s).
     */
    public static com.google.firebase.database.DataSnapshot read(com.google.firebase.database.DatabaseReference ref,
                                                                 Runnable step) {
        // A one-element array lets the anonymous listener hand back its snapshot.
        com.google.firebase.database.DataSnapshot[] got = {null};
        ref.addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                got[0] = snapshot;
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {
            }
        });
        long end = System.currentTimeMillis() + 20000;
        while (got[0] == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer from the database");
            }
            // Each pass checks the deadline first, then runs step once.
            step.run();
        }
        return got[0];
    }

    /** An exit asked by the game's own code throws ExitCalled; others (the test runner's) go on. */
    @SuppressWarnings("removal")
    private static void interceptExit() {
        // An installed manager, for example from an earlier call, is left in place, so the hook is
        // set once per JVM.
        if (System.getSecurityManager() != null) {
            return;
        }
        System.setSecurityManager(new SecurityManager() {
            // Every permission check passes, so only exits are affected.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // the first caller outside java.lang decides
                for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                    String c = e.getClassName();
                    if (!c.startsWith("java.lang.") && !c.equals(getClass().getName())) {
                        if (c.startsWith("xyz.aldelix.")) {
                            throw new ExitCalled(status);
                        }
                        // Any other first caller, such as the test runner, lets the exit go on.
                        return;
                    }
                }
            }
        });
    }

    /** Runs the main looper (and its delayed posts) until the condition holds, for up to 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before idling, so one that already holds returns at once.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 20 s");
            }
            idle();
            // The 20 ms sleep lets other threads, such as network and server threads, post back.
            Thread.sleep(20);
        }
    }

    /** Waits for the next activity the given one starts by class name (the sign-in intent is skipped). */
    public static Intent nextStartedActivity(Activity from) throws Exception {
        waitFor(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            // An intent without a component is removed from the queue and the wait goes on.
            if (next != null && next.getComponent() == null) {
                shadowOf(from).getNextStartedActivity();
                return false;
            }
            return next != null;
        });
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Runs every task due now on the main looper.
     */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The dialog shown last that is still showing, or null. */
    public static Dialog showingDialog() {
        Dialog last = null;
        // Later entries replace earlier ones, so the last one shown that is still showing wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                last = d;
            }
        }
        return last;
    }

    /** The visible texts of the activity and its showing dialogs; buttons in brackets. */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                text.append("--- dialog ---\n");
                collect(d.getWindow().getDecorView(), text);
            }
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is not visible hides its whole subtree, as on screen.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.toString().trim().length() > 0) {
                String line = t.toString().trim().replace('\n', ' ');
                // Clickable texts such as buttons get brackets, so an OK button prints as [OK];
                // line breaks become spaces.
                text.append(view.isClickable() ? "[" + line + "]" : line).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }

    /** The views of a type under root, in layout order. */
    public static <T extends View> java.util.List<T> findAll(View root, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        // The root comes first, then children depth-first, so parents come before their children.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Clicks the visible view under root whose text is exactly the given one. */
    public static void clickText(View root, String text) {
        for (TextView v : findAll(root, TextView.class)) {
            // Texts are trimmed and matched exactly, with case; only shown views count, and the
            // first match in tree order is clicked.
            if (v.isShown() && v.getText().toString().trim().equals(text)) {
                v.performClick();
                // The looper runs so the click's posted work is done before returning.
                idle();
                return;
            }
        }
        throw new AssertionError("no view with text " + text);
    }

    /** Draws the activity and its showing dialogs into a PNG (needs @GraphicsMode(NATIVE)). */
    public static void savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; before any layout that is 0, and
        // createBitmap throws IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                View dv = d.getWindow().getDecorView();
                canvas.save();
                // Dialogs are drawn centered: e.g. a 900 px wide dialog on a 1233 px wide screen
                // shifts right by (1233 - 900) / 2 = 166.5 px.
                canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
                dv.draw(canvas);
                canvas.restore();
            }
        }
        // Parent folders such as target/screens are made first.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
