package xyz.aldelix.longestgameever2.boosts;

import android.app.Activity;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import xyz.aldelix.longestgameever2.*;
import xyz.aldelix.longestgameever2.home.Home;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ExploreBoostsTest {
    @Test
    public void explore() throws Exception {
        Home home = TestSupport.newPlayerHome("Boo");
        home.getViewPager().setCurrentItem(1);
        TestSupport.idle();
        System.out.println(TestSupport.screenText(home));
        Map<String, Object> st = new HashMap<>();
        st.put("bosses", Arrays.asList(0xFFC00000));
        st.put("circuits", 100.0);
        st.put("coins", 200);
        TestSupport.userRecord().updateChildren(st);
        TestSupport.idle();
        TestSupport.freshProcess();
        Activity startup = TestSupport.launchStartup();
        TestSupport.signIn(startup);
        home = TestSupport.openHome(startup);
        home.getViewPager().setCurrentItem(1);
        TestSupport.idle();
        System.out.println("=====2\n" + TestSupport.screenText(home));
        TestSupport.savePng(home, new java.io.File("/tmp/build-boosts/b1.png"));
    }
}
