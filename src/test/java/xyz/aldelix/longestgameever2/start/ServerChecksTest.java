/*
 * Robolectric tests of the server checks made at start and during play. A banned record or a
 * higher app_version written before sign-in stops the start with a dialog. While playing, losing
 * the database connection shows an offline dialog that goes away when the connection returns. A
 * changed user_session_id shows the simultaneous-connection dialog, and its OK ends the app.
 */
package xyz.aldelix.longestgameever2.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import xyz.aldelix.longestgameever2.TestSupport;
import xyz.aldelix.longestgameever2.home.Home;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ServerChecksTest {

    @Test
    public void aBannedRecordOrAnOldAppVersionStopsTheStartWithItsDialog() throws Exception {
        Activity startup = Steps.start();
        Map<String, Object> banned = new HashMap<>();
        banned.put("pseudo", "Cheater1");
        banned.put("banned", true);
        // The record is written before sign-in, so the start reads it as banned.
        Steps.user().updateChildren(banned);
        TestSupport.signIn(startup);
        TestSupport.waitFor(() -> Steps.dialogText().contains("banned"));
        // the game is not launched: the loading bar stays halfway
        TestSupport.idle();
        // The loading text stays at 50%, which shows the game is never launched.
        assertEquals("50%", ((android.widget.TextView) startup.findViewById(xyz.aldelix.longestgameever2.R.id.loading_text)).getText().toString());

        startup = Steps.start();
        // The app_version value on the database root is raised before sign-in, which triggers the
        // update dialog.
        FirebaseDatabase.getInstance().getReference().child("app_version").setValue(201);
        TestSupport.signIn(startup);
        // The lambda needs a variable that is never reassigned, and startup is reassigned above,
        // so it gets a copy.
        Activity started = startup;
        TestSupport.waitFor(() -> Steps.dialogText().contains(Steps.text(started, "update_available_mainText")));
        Steps.click(Steps.text(startup, "update_available_update"));
        assertEquals("market://details?id=" + startup.getPackageName(), shadowOf(startup).getNextStartedActivity().getDataString());
    }

    @Test
    public void offlineDialogComesAndGoesWithTheConnectionAndASecondSignInEndsThisOne() throws Exception {
        Home home = Steps.newPlayer("Online1").get();
        String port = System.getProperty("connection.check.port");
        // Binding to port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so the connection check cannot reach it.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("connection.check.port", "" + closed.getLocalPort());
        }
        try {
            FirebaseDatabase.setConnectedForTests(false);
            TestSupport.waitFor(() -> Steps.dialogText().contains(Steps.text(home, "disconnected")));
            FirebaseDatabase.setConnectedForTests(true);
            TestSupport.waitFor(() -> TestSupport.showingDialog() == null);
        } finally {
            System.setProperty("connection.check.port", port);
        }

        // Writing a different user_session_id to the record stands for a second sign-in.
        // Confirming the resulting dialog calls exit, which TestSupport surfaces as ExitCalled.
        Steps.user().child("user_session_id").setValue(0.5);
        TestSupport.waitFor(() -> Steps.dialogText().contains(Steps.text(home, "message_simultaneous_co")));
        assertThrows(TestSupport.ExitCalled.class, () -> Steps.click(Steps.text(home, "ok")));
    }
}
