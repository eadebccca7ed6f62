/*
 * Robolectric tests of the settings dialog opened from the stats tab. The first test flips the
 * toggles and the ads choice, opens the contact mail, closes the dialog, and reopens it to check
 * that every state was kept, both on screen and in the user record. The second switches the
 * language to French, restarts and checks the French texts, then disconnects and checks that the
 * next start is back at sign-in. openSettings and click are shared helpers, and both idle the
 * looper so every check sees the settled UI.
 */
package xyz.aldelix.longestgameever2.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.TestSupport;
import xyz.aldelix.longestgameever2.database.BookDatabase;
import xyz.aldelix.longestgameever2.home.Home;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SettingsTest {

    @Test
    public void togglesAndTheAdsChoiceAreKeptAndContactOpensAnEmail() throws Exception {
        Home home = Steps.newPlayer("Set1").get();
        View settings = openSettings(home);
        String on = Steps.text(home, "enabled");
        String off = Steps.text(home, "disabled");
        // click returns the button's text after the click, so each assertion checks the new state.
        // Sounds and notifications turn off, and newsletters turn on.
        assertEquals(off, click(settings, R.id.settings_sounds_button));
        assertEquals(on, click(settings, R.id.settings_newsletters_button));
        assertEquals(off, click(settings, R.id.settings_notifications_button));
        // the ads choice is asked again, with the pay option
        assertEquals(on, Steps.textOf(settings, R.id.settings_personalized_ads_button));
        click(settings, R.id.settings_personalized_ads_button);
        assertTrue(Steps.dialogText().contains(Steps.text(home, "ads_message_pay")));
        Steps.click(Steps.text(home, "ads_message_not_personalized"));
        assertEquals(off, Steps.textOf(settings, R.id.settings_personalized_ads_button));

        click(settings, R.id.settings_contact_support_button);
        // The started activity carries the mail intent inside EXTRA_INTENT, and its text includes
        // the player's UID.
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(Steps.UID));

        // After the dialog is cancelled and reopened, the same four states are shown. The record
        // holds newsletters true and NON_PERSONALIZED.
        click(settings, R.id.cancel_button);
        settings = openSettings(home);
        assertEquals(off, Steps.textOf(settings, R.id.settings_sounds_button));
        assertEquals(on, Steps.textOf(settings, R.id.settings_newsletters_button));
        assertEquals(off, Steps.textOf(settings, R.id.settings_notifications_button));
        assertEquals(off, Steps.textOf(settings, R.id.settings_personalized_ads_button));
        DataSnapshot record = Steps.read(Steps.user());
        assertEquals(true, record.child("newsletters_enabled").getValue());
        assertEquals("NON_PERSONALIZED", record.child("personalized_ads").getValue());
    }

    @Test
    public void frenchRestartsTheGameInFrenchAndSwitchAccountLeadsBackToSignIn() throws Exception {
        Home home = Steps.newPlayer("Lang1").get();
        click(openSettings(home), R.id.settings_language_francais);
        assertTrue(Steps.dialogText().contains(Steps.text(home, "settings_confirmation_language")));
        // Confirming the language change exits the app, and the choice is stored in the default
        // preferences.
        assertThrows(TestSupport.ExitCalled.class, () -> Steps.click(Steps.text(home, "ok")));
        assertEquals("français", PreferenceManager.getDefaultSharedPreferences(home).getString("language", null));

        Activity startup = Steps.restart();
        // A French context is built from a copy of the startup configuration, so the expected
        // strings come from resources rather than hard-coded text.
        Configuration configuration = new Configuration(startup.getResources().getConfiguration());
        configuration.setLocale(Locale.FRENCH);
        Context french = startup.createConfigurationContext(configuration);
        assertEquals(french.getString(R.string.welcomeScreen_text), Steps.textOf(startup, R.id.welcome_text));
        Home homeFr = Steps.home(startup).get();
        assertEquals(french.getString(R.string.level_main, "1"), Steps.textOf(homeFr, R.id.level_number));
        // the level's text comes from the data's French column
        BookDatabase data = new BookDatabase(homeFr);
        // The level 1 bubble text is read from the FRENCH_EASY column, with @pseudo replaced by
        // the player's pseudo. The test then waits until the screen shows it.
        Cursor level = data.openDataBase().rawQuery("SELECT FRENCH_EASY FROM Levels WHERE fromRef = 1", null);
        level.moveToFirst();
        String bubble = level.getString(0).replace("@pseudo", "Lang1");
        data.close();
        TestSupport.waitFor(() -> TestSupport.screenText(homeFr).contains(bubble));

        // Disconnecting and confirming exits. The next start shows the sign-in button, with no
        // signed-in account, no dialog and no activity started.
        click(openSettings(homeFr), R.id.settings_disconnect_button);
        assertThrows(TestSupport.ExitCalled.class, () -> Steps.click(french.getString(R.string.ok)));
        startup = Steps.restart();
        assertEquals(View.VISIBLE, startup.findViewById(R.id.sign_in_button).getVisibility());
        assertNull(GoogleSignIn.getLastSignedInAccount(startup));
        assertNull(TestSupport.showingDialog());
        assertNull(shadowOf(startup).getNextStartedActivity());
    }

    /**
     * Idling after selecting the stats tab lets its page appear before the settings button is
     * clicked. The dialog's decor view is returned as the root for all later lookups.
     */
    private static View openSettings(Home home) {
        ((TabLayout) home.findViewById(R.id.homeTabBar)).getTabAt(Home.STATS_TAB).select();
        TestSupport.idle();
        home.findViewById(R.id.settings_button).performClick();
        TestSupport.idle();
        return TestSupport.showingDialog().getWindow().getDecorView();
    }

    /**
     * The looper is idled before reading, so the returned text reflects the click's effect.
     */
    private static String click(View root, int button) {
        root.findViewById(button).performClick();
        TestSupport.idle();
        return Steps.textOf(root, button);
    }
}
