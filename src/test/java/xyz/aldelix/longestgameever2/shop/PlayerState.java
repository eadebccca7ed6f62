package xyz.aldelix.longestgameever2.shop;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;

import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.TestSupport;
import xyz.aldelix.longestgameever2.home.Home;

/**
 * What the shop and stats tests share: the signed-in player's saved values, a restart of the game
 * with a given saved state, and what the player sees of a view.
 */
public final class PlayerState {

    private PlayerState() {
    }

    /** The value the database stand-in holds at users/<uid>/key. */
    public static Object read(String key) {
        Object[] value = {null};
        TestSupport.userRecord().child(key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        TestSupport.idle();
        return value[0];
    }

    /**
     * A new process of the game after the server's records got the given changes: the database
     * keeps only the players' records (the old process's listeners are gone), then the same
     * player signs in again and reaches Home.
     */
    public static Home restart(Map<String, Object> changes) throws Exception {
        TestSupport.idle();
        Object[] users = {null};
        FirebaseDatabase.getInstance().getReference().child("users").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                users[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        TestSupport.idle();
        FirebaseDatabase.resetForTests();
        FirebaseDatabase.getInstance().getReference().child("users").setValue(users[0]);
        TestSupport.userRecord().updateChildren(changes);
        TestSupport.freshProcess();
        Activity startup = TestSupport.launchStartup();
        TestSupport.signIn(startup);
        return TestSupport.openHome(startup);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** Whether the tab's notification dot is on. */
    public static boolean tabHighlighted(Home home, int tab) {
        TabLayout tabs = TestSupport.findAll(home.getWindow().getDecorView(), TabLayout.class).get(0);
        return tabs.getTabAt(tab).getCustomView().findViewById(R.id.notif_tab).getVisibility() == View.VISIBLE;
    }
}
