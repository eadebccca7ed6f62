/*
 * A Robolectric test that drives the first-start flow screen by screen through TestSupport. Each
 * step waits for the next dialog before capturing the screen with show, which prints its texts and
 * saves a PNG.
 */
package xyz.aldelix.longestgameever2;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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
        // Local servers and the exit hook must be ready before the app starts.
        TestSupport.startServices();
        TestSupport.resetStandIns();
        Activity startup = TestSupport.launchStartup();
        show("1-start", startup);

        TestSupport.signIn(startup);
        // The pseudo dialog comes after sign-in finishes asynchronously, so the looper runs until
        // a dialog shows.
        TestSupport.waitFor(() -> TestSupport.showingDialog() != null);
        show("2-pseudo", startup);

        Dialog pseudo = TestSupport.showingDialog();
        TestSupport.choosePseudo(startup, "Player1");
        // Waits for a dialog other than the pseudo one, which is the terms dialog.
        TestSupport.waitFor(() -> TestSupport.showingDialog() != null && TestSupport.showingDialog() != pseudo);
        show("3-terms", startup);

        TestSupport.acceptTerms(startup, true);
        // openHome builds Home from the intent the startup activity started.
        show("4-home", TestSupport.openHome(startup));
    }

    private static void show(String name, Activity activity) throws Exception {
        // a frame passes, so layouts asked for are done
        org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        System.out.println("===== " + name + " (" + activity.getClass().getSimpleName() + ") =====");
        System.out.print(TestSupport.screenText(activity));
        // The file takes the same name as the printed heading, so text and picture match.
        File png = new File("target/screens/" + name + ".png");
        TestSupport.savePng(activity, png);
        System.out.println("(picture: " + png.getPath() + ")");
    }
}
