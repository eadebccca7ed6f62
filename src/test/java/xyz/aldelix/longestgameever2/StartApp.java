package xyz.aldelix.longestgameever2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * The start command (README): launches the manifest's launcher activity as Android would, then
 * plays a new player's first start: sign in (the account picker's result is returned here), choose
 * a pseudo, accept the terms, reach Home. Each screen's visible texts are printed and pictured
 * under target/screens/. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.startServices();
        TestSupport.resetStandIns();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity startup = Robolectric.buildActivity(launcher, launch).setup().get();
        TestSupport.idle();
        show("1-start", startup);

        startup.findViewById(R.id.sign_in_button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(startup).getNextStartedActivityForResult();
        shadowOf(startup).receiveResult(picker.intent, Activity.RESULT_OK,
                GoogleSignIn.pickAccountResult("100200300", "player@example.com", "Player One"));
        TestSupport.waitFor(() -> TestSupport.showingDialog() != null);
        show("2-pseudo", startup);

        Dialog pseudo = TestSupport.showingDialog();
        TestSupport.findAll(pseudo.getWindow().getDecorView(), EditText.class).get(0).setText("Player1");
        TestSupport.clickText(pseudo.getWindow().getDecorView(), OtherUtilityFunctions.getStringID(startup, "ok"));
        TestSupport.waitFor(() -> TestSupport.showingDialog() != null && TestSupport.showingDialog() != pseudo);
        show("3-terms", startup);

        Dialog terms = TestSupport.showingDialog();
        for (CheckBox box : TestSupport.findAll(terms.getWindow().getDecorView(), CheckBox.class)) {
            box.setChecked(true);
        }
        TestSupport.clickText(terms.getWindow().getDecorView(), OtherUtilityFunctions.getStringID(startup, "continue"));
        Intent homeIntent = TestSupport.nextStartedActivity(startup);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> homeClass = (Class<? extends Activity>) Class.forName(homeIntent.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(homeClass, homeIntent).setup().get();
        TestSupport.idle();
        show("4-home", home);
    }

    private static void show(String name, Activity activity) throws Exception {
        // a frame passes, so layouts asked for are done
        org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        System.out.println("===== " + name + " (" + activity.getClass().getSimpleName() + ") =====");
        System.out.print(TestSupport.screenText(activity));
        File png = new File("target/screens/" + name + ".png");
        TestSupport.savePng(activity, png);
        System.out.println("(picture: " + png.getPath() + ")");
    }
}
