/*
 * Helpers for the shop and stats tests: reading a value from the player's saved record, starting
 * the game again in a new process after changing that record, and reading what a view or tab
 * shows. restart needs the player to have signed in before, as it signs the same player in again.
 */
package xyz.aldelix.longestgameever2.shop;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.util.Map;

import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.TestSupport;
import xyz.aldelix.longestgameever2.home.Home;

/**
 * What the shop and stats tests share: the signed-in player's saved values, a restart of the game
 * with a given saved state, and what the player sees of a view.
 */
public final class PlayerState {

    /**
     * Only static helpers, so no instances.
     */
    private PlayerState() {
    }

    /** The value the database stand-in holds at users/<uid>/key. */
    public static Object read(String key) {
        // TestSupport.idle runs while the read waits; numbers come back as Long, which is why
        // callers compare with 0L and the like.
        return TestSupport.read(TestSupport.userRecord().child(key), TestSupport::idle).getValue();
    }

    /**
     * A new process of the game after the server's record got the given changes (the old
     * process's listeners are gone), then the same player signs in again and reaches Home.
     */
    public static Home restart(Map<String, Object> changes) throws Exception {
        // Idling first lets writes of the old process land before the changes are applied on top
        // of them.
        TestSupport.idle();
        TestSupport.userRecord().updateChildren(changes);
        // The new process comes after the update, so the game reads the changed record when it
        // starts.
        TestSupport.freshProcess();
        Activity startup = TestSupport.launchStartup();
        TestSupport.signIn(startup);
        return TestSupport.openHome(startup);
    }

    public static String text(Activity activity, int id) {
        // Throws if the id is missing or the view is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A view missing from the layout counts as not shown.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** Whether the tab's notification dot is on. */
    public static boolean tabHighlighted(Home home, int tab) {
        TabLayout tabs = TestSupport.findAll(home.getWindow().getDecorView(), TabLayout.class).get(0);
        // The dot is the notif_tab view inside the tab's custom view; it throws if the tab has
        // none.
        return tabs.getTabAt(tab).getCustomView().findViewById(R.id.notif_tab).getVisibility() == View.VISIBLE;
    }
}
