/*
 * Shared steps that walk a test from the launcher activity to Home. start brings up the test
 * services, resets their data through TestSupport and launches the startup activity, and restart
 * launches it again over the same data after clearing the dialogs shown so far and the queue of
 * started-activity intents. home waits for the intent that opens Home and builds that activity
 * from it. newPlayer and returning chain these steps into a freshly signed-up player, or into one
 * whose record is written before sign-in. The other helpers read the account's database node and
 * the texts of views and of the top dialog.
 */
package xyz.aldelix.longestgameever2.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.TestSupport;
import xyz.aldelix.longestgameever2.home.Home;

/** The steps of the start path that this area's tests share. */
final class Steps {

    /** The uid the auth stand-in gives TestSupport.signIn's account. */
    static final String UID = UUID.nameUUIDFromBytes("google:100200300".getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");

    private Steps() {
    }

    /** A new process with the stand-ins reset, at the launcher activity. */
    static Activity start() throws Exception {
        TestSupport.startServices();
        TestSupport.resetStandIns();
        return restart();
    }

    /** A new process (after the game's exit, say) over the same stand-ins: the old windows are gone. */
    static Activity restart() throws Exception {
        // ShadowDialog remembers every dialog shown so far; clearing it keeps the previous
        // launch's dialogs from being found by later lookups.
        ShadowDialog.reset();
        // Each call pops one recorded intent, so looping until null empties the application's
        // queue; the empty body is meant, because the condition does the work.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // launched by the old process
        }
        TestSupport.freshProcess();
        return TestSupport.launchStartup();
    }

    /** Home as StartupActivity starts it, with its controller to leave and come back. */
    static ActivityController<Home> home(Activity startup) throws Exception {
        // A one-element array lets the lambda hand the intent out, since a local it captures must
        // be effectively final.
        Intent[] intent = {null};
        // Every poll pops an intent, so intents for other activities started before Home are
        // dropped on the way.
        TestSupport.waitFor(() -> {
            intent[0] = shadowOf(startup).getNextStartedActivity();
            // An implicit intent has no component, and it must be skipped rather than
            // dereferenced.
            return intent[0] != null && intent[0].getComponent() != null
                    && intent[0].getComponent().getClassName().equals(Home.class.getName());
        });
        // setup() takes the activity through create, start, resume and visible with the captured
        // intent, so Home receives the extras it was launched with.
        ActivityController<Home> home = Robolectric.buildActivity(Home.class, intent[0]).setup();
        TestSupport.idle();
        return home;
    }

    /** A new player at Home, the ads question answered. */
    static ActivityController<Home> newPlayer(String pseudo) throws Exception {
        Activity startup = start();
        TestSupport.signIn(startup);
        TestSupport.choosePseudo(startup, pseudo);
        TestSupport.acceptTerms(startup, false);
        ActivityController<Home> home = home(startup);
        // click dereferences showingDialog() and would throw on null, so the test waits until a
        // dialog is up.
        TestSupport.waitFor(() -> TestSupport.showingDialog() != null);
        // Answers with the button whose text is the string resource named
        // ads_message_personalized.
        click(text(home.get(), "ads_message_personalized"));
        return home;
    }

    /** A player with a saved record, signed in, at Home. */
    static ActivityController<Home> returning(Map<String, Object> record) throws Exception {
        Activity startup = start();
        // The record is written before sign-in, so it is already in the node when the game loads
        // the user after signing in.
        user().updateChildren(record);
        TestSupport.signIn(startup);
        return home(startup);
    }

    static DatabaseReference user() {
        // The node users/<UID>, which belongs to the account TestSupport.signIn signs in.
        return FirebaseDatabase.getInstance().getReference().child("users").child(UID);
    }

    /** The node, read once as the game reads it. */
    static DataSnapshot read(DatabaseReference ref) {
        // TestSupport.idle is handed in as the step to run while the read is pending.
        return TestSupport.read(ref, TestSupport::idle);
    }

    static String text(Context context, String key) {
        // Looks the key up as a string resource name and returns its text in the current
        // configuration.
        return OtherUtilityFunctions.getStringID(context, key);
    }

    static String textOf(View root, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if no
        // view has this id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String textOf(Activity activity, int id) {
        return textOf(activity.getWindow().getDecorView(), id);
    }

    /** The texts of the dialog on top, or "" without one. */
    static String dialogText() {
        Dialog dialog = TestSupport.showingDialog();
        StringBuilder text = new StringBuilder();
        if (dialog != null) {
            for (TextView view : TestSupport.findAll(dialog.getWindow().getDecorView(), TextView.class)) {
                // Each text is followed by a newline in the order findAll returns them, so texts
                // "A" and "B" give "A\nB\n".
                text.append(view.getText()).append('\n');
            }
        }
        return text.toString();
    }

    /** Clicks the view with this text in the dialog on top. */
    static void click(String text) {
        // Throws NullPointerException when no dialog is showing, so callers must first wait for
        // one.
        TestSupport.clickText(TestSupport.showingDialog().getWindow().getDecorView(), text);
    }
}
