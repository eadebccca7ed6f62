/*
 * Checks, for each language preference value, that the start screen's welcome text and
 * GameManager's language strings follow that value. It also checks that the bundled book database
 * has columns named with those strings. The device locale is forced to Spanish so the "default"
 * entry has a known result; finally restores it and closes the database. Each round writes the
 * preference, starts a fresh process and relaunches the start screen, so the language is chosen
 * again at startup instead of being carried over.
 */
package xyz.aldelix.longestgameever2.core;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.TestSupport;
import xyz.aldelix.longestgameever2.database.BookDatabase;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Test
    public void theLanguagePreferenceOrTheDeviceLanguageChoosesTheTextsAndTheDataColumns() throws Exception {
        TestSupport.startServices();
        TestSupport.resetStandIns();
        Context app = RuntimeEnvironment.getApplication();
        // preference value, short form, full form ("default": the device's, Spanish here)
        String[][] languages = {{"English", "en", "ENGLISH"}, {"français", "fr", "FRENCH"}, {"español", "es", "SPANISH"}, {"default", "es", "SPANISH"}};
        Locale device = Locale.getDefault();
        // Set before any launch so the "default" row resolves to es and SPANISH; the locale saved
        // above is put back in finally even when an assertion fails.
        Locale.setDefault(new Locale("es", "ES"));
        BookDatabase data = new BookDatabase(app);
        try {
            SQLiteDatabase db = data.openDataBase();
            for (String[] language : languages) {
                // commit() writes synchronously, so the value is stored before the fresh process
                // and the launch read it.
                PreferenceManager.getDefaultSharedPreferences(app).edit().putString("language", language[0]).commit();
                TestSupport.freshProcess();
                Activity startup = TestSupport.launchStartup();
                // The expected text is the app's own string resolved under the short-form locale,
                // on a copy of the current configuration, so only the locale differs and a changed
                // translation does not break the check.
                Configuration configuration = new Configuration(app.getResources().getConfiguration());
                configuration.setLocale(new Locale(language[1]));
                assertEquals(app.createConfigurationContext(configuration).getString(R.string.welcomeScreen_text),
                        ((TextView) startup.findViewById(R.id.welcome_text)).getText().toString());
                assertEquals(language[1], GameManager.getLanguageShortString());
                // the data's columns are named with these suffixes
                String full = GameManager.getLanguageFullCapitalizedString();
                assertEquals(language[2], full);
                // Each query is only compiled and its cursor closed, with no rows read; a missing
                // column makes rawQuery throw and fails the test. The suffixes differ by table:
                // full form for Levels and Boss, short capitalised form for BoostTypes, short
                // lower-case form for Achievements.
                db.rawQuery("SELECT " + full + ", " + full + "_EASY FROM Levels", null).close();
                db.rawQuery("SELECT COMPLETED_" + full + " FROM Boss", null).close();
                db.rawQuery("SELECT NAME_" + GameManager.getLanguageShortCapitalizedString() + " FROM BoostTypes", null).close();
                db.rawQuery("SELECT description_" + GameManager.getLanguageShortString() + " FROM Achievements", null).close();
            }
        } finally {
            data.close();
            Locale.setDefault(device);
        }
    }
}
