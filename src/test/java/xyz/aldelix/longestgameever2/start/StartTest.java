/*
 * Robolectric tests of the start flow and the Home screen. A first start goes through sign-in, the
 * pseudo check and the terms dialog, then saves the profile and opens Home on the main game tab.
 * Home's five tabs, upper bar, shop shortcut and exit confirmation are checked on a new player. A
 * saved record skips every question, fills Home with its values and writes defaults back. On the
 * next launch, StartupActivity hands over to Home straight away.
 */
package xyz.aldelix.longestgameever2.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.StartupActivity;
import xyz.aldelix.longestgameever2.TestSupport;
import xyz.aldelix.longestgameever2.home.Home;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartTest {

    @Test
    public void firstStartAsksPseudoAndTermsThenSavesTheProfileAndOpensHome() throws Exception {
        Activity startup = Steps.start();
        assertEquals(Steps.text(startup, "welcomeScreen_text"), Steps.textOf(startup, R.id.welcome_text));
        assertEquals(Steps.text(startup, "play"), Steps.textOf(startup, R.id.sign_in_button));
        // Before sign-in the loading text reads 0%, and the main background bitmap is tiled with
        // REPEAT.
        assertEquals("0%", Steps.textOf(startup, R.id.loading_text));
        assertEquals(Shader.TileMode.REPEAT, ((BitmapDrawable) startup.findViewById(R.id.main_layout).getBackground()).getTileModeX());

        TestSupport.signIn(startup);
        // A pseudo of "ab" is refused with an error. The pseudo dialog is kept so the wait below
        // can see it replaced once "Player1" is accepted.
        TestSupport.choosePseudo(startup, "ab");
        Dialog pseudo = TestSupport.showingDialog();
        assertTrue(Steps.dialogText().contains(Steps.text(startup, "welcome_choose_pseudo_error")));
        TestSupport.waitFor(() -> Steps.textOf(startup, R.id.loading_text).equals("50%"));
        TestSupport.choosePseudo(startup, "Player1");
        TestSupport.waitFor(() -> TestSupport.showingDialog() != pseudo);

        // each terms row: the text on 90% of its width, the box on the last 10%
        CheckBox terms = TestSupport.findAll(TestSupport.showingDialog().getWindow().getDecorView(), CheckBox.class).get(0);
        View row = (View) terms.getParent();
        // Each pass idles 16 ms, about one frame, until the row is laid out. For a row 1000 px
        // wide, the box must be 100 px wide and start at 900.
        TestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); // a frame: the dialog's layout
            return row.getWidth() > 0;
        });
        assertEquals(Math.round(row.getWidth() * .1f), terms.getWidth());
        assertEquals(Math.round(row.getWidth() * .9f), terms.getLeft());
        // Continuing without accepting shows the consent error, and acceptTerms then accepts with
        // true.
        Steps.click(Steps.text(startup, "continue"));
        assertTrue(Steps.dialogText().contains(Steps.text(startup, "consent_text_error")));
        TestSupport.acceptTerms(startup, true);

        Home home = Steps.home(startup).get();
        // The saved record holds the pseudo, newsletters enabled and level ref 1.
        DataSnapshot record = Steps.read(Steps.user());
        assertEquals("Player1", record.child("pseudo").getValue());
        assertEquals(true, record.child("newsletters_enabled").getValue());
        assertEquals(1L, record.child("levelref").getValue());
        assertEquals(Home.MAINGAME_TAB, home.getViewPager().getCurrentItem());
    }

    @Test
    public void homeShowsFiveTabsAndTheUpperBarAndAsksBeforeLeaving() throws Exception {
        Home home = Steps.newPlayer("Tabs1").get();
        TabLayout tabs = home.findViewById(R.id.homeTabBar);
        assertEquals(5, tabs.getTabCount());
        assertEquals(Home.MAINGAME_TAB, home.getViewPager().getCurrentItem());
        // The icons are listed in tab order. Only the main game tab, the current one, uses its
        // selected icon.
        int[] icons = {R.drawable.buy_icon, R.drawable.boost_icon, R.drawable.play_icon_selected, R.drawable.boss, R.drawable.stats_icon};
        for (int i = 0; i < icons.length; i++) {
            assertEquals(icons[i], icon(tabs, i));
        }
        // A new player starts at level 1 with 0/20 xp and 0 coins.
        assertEquals("1", Steps.textOf(home, R.id.level_xp));
        assertEquals("0/20", Steps.textOf(home, R.id.xp_counter));
        assertEquals("0", Steps.textOf(home, R.id.money_counter));

        // The add money button switches to the shop tab, and the selected and plain icons swap
        // between the two tabs.
        home.findViewById(R.id.add_money).performClick();
        TestSupport.idle();
        assertEquals(Home.SHOP_TAB, home.getViewPager().getCurrentItem());
        assertEquals(R.drawable.buy_icon_selected, icon(tabs, Home.SHOP_TAB));
        assertEquals(R.drawable.play_icon, icon(tabs, Home.MAINGAME_TAB));

        // Back asks for confirmation, and cancelling closes the dialog without finishing Home.
        home.onBackPressed();
        assertTrue(Steps.dialogText().contains(Steps.text(home, "exit_confirmation_main")));
        Steps.click(Steps.text(home, "annuler"));
        assertNull(TestSupport.showingDialog());
        assertFalse(home.isFinishing());
    }

    @Test
    public void savedRecordLeadsStraightHomeWithItsValuesAndDefaultsWrittenBack() throws Exception {
        Map<String, Object> record = new HashMap<>();
        record.put("pseudo", "Saved1");
        record.put("levelref", 5);
        record.put("maxlevelref_easy", 5);
        record.put("xp", 130);
        record.put("coins", 123);
        record.put("personalized_ads", "NON_PERSONALIZED");
        // The record's xp of 130 must show as level 5 with 20/40 on the counter, and the coins as
        // 123.
        Home home = Steps.returning(record).get();
        TestSupport.idle();
        // no pseudo, terms or ads question
        assertNull(TestSupport.showingDialog());
        assertEquals("123", Steps.textOf(home, R.id.money_counter));
        assertEquals("5", Steps.textOf(home, R.id.level_xp));
        assertEquals("20/40", Steps.textOf(home, R.id.xp_counter));
        assertEquals(Steps.text(home, "level_main").replace("%1$s", "5"), Steps.textOf(home, R.id.level_number));
        DataSnapshot saved = Steps.read(Steps.user());
        // Fields missing from the saved record are written back with defaults: clicks 0 and
        // itempurchased -1.
        assertEquals(0L, saved.child("clicks").getValue());
        assertEquals(-1L, saved.child("itempurchased").getValue());

        // initialised now: the launcher hands over to Home in onCreate and finishes there
        Activity again = Robolectric.buildActivity(StartupActivity.class).create().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
        assertTrue(again.isFinishing());
    }

    /**
     * The result is the resource id the tab's icon drawable was created from, read through the
     * Robolectric shadow, so tabs can be compared with R.drawable ids.
     */
    private static int icon(TabLayout tabs, int tab) {
        ImageView icon = tabs.getTabAt(tab).getCustomView().findViewById(R.id.icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
