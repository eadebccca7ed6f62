/*
 * Shows intro text and a start button, then hands play to FlappyBirdActivity, whose result returns
 * to the hosting activity. startGame splits the evaluated text into a message and an optional
 * button label. On click it packs the level info and the tuning values that putExtras parses from
 * the args into the launch Intent.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.Map;

import xyz.aldelix.longestgameever2.Games.flappybird.FlappyBirdActivity;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.home.Home;

public class FlappyBird extends Game {

    @Override
    public void startGame() {
        // Hides the reset-level button for level games; removeResetButton does nothing for bosses.
        removeResetButton();
        final Activity activity = getActivity();

        String[] textAndStartButton = getText().split("##");
        TextView mainText = getRootView().findViewById(R.id.main_text);
        LinearLayout dialog = getRootView().findViewById(R.id.bubble);

        dialog.post(
                () -> setTextForMainText(textAndStartButton[0], mainText, dialog.getWidth()));
        Button button = new PrefabButton(activity);

        // Text "Jump!##Go" shows "Jump!" and labels the button "Go"; without "##" the localized
        // start string is used.
        button.setText(textAndStartButton.length >= 2 ? textAndStartButton[1] : OtherUtilityFunctions.getStringID(activity, "start"));
        button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.addView(button);

        ScrollView scrollView = getRootView().findViewById(R.id.middle_bubble);
        UtilityFunctions.setDialogSize(dialog, scrollView);

        button.setOnClickListener(view -> {
            Intent intent = new Intent(activity, FlappyBirdActivity.class);
            intent.putExtra("isBoss", false);
            intent.putExtra("levelRef", getNextRef());
            intent.putExtra("isEasy", isEasy());
            // The args are parsed at click time, so malformed args fail here rather than when the
            // screen is built.
            putExtras(intent, getArgs());
            // The outcome comes back through the activity's onActivityResult under request code
            // LEVEL_COMPLETE.
            activity.startActivityForResult(intent, Home.LEVEL_COMPLETE);
        });
    }

    /**
     * Args are "key=value" pairs joined by "##"; the key is the text before the first '=' and the
     * value is everything after it, so a value may contain '='. Example: "score=20##speed=150"
     * gives score 20, gravity 100, space 100, speed 150 and lives 1.
     */
    public static void putExtras(Intent intent, String args) {
        String[] stringArgs = args.split("##");
        // A pair with no '=' makes substring(0, -1) throw StringIndexOutOfBoundsException.
        Map<String, String> map = Stream.of(stringArgs).collect(Collectors.toMap(x -> x.substring(0, x.indexOf('=')), x -> x.substring(x.indexOf('=') + 1, x.length())));

        // score is the only required key: when it is absent, map.get returns null and
        // Integer.parseInt throws NumberFormatException.
        intent.putExtra("score", Integer.parseInt(map.get("score")));
        intent.putExtra("gravity", map.containsKey("gravity") ? Integer.parseInt(map.get("gravity")) : 100);
        intent.putExtra("space", map.containsKey("space") ? Integer.parseInt(map.get("space")) : 100);
        intent.putExtra("speed", map.containsKey("speed") ? Integer.parseInt(map.get("speed")) : 100);
        intent.putExtra("lives", map.containsKey("lives") ? Integer.parseInt(map.get("lives")) : 1);
        if (map.containsKey("birdImg1")) intent.putExtra("bird1", map.get("birdImg1"));
        // bird2 and bird3 are set together when birdImg2 is present; bird3 is null if birdImg3 is
        // missing.
        if (map.containsKey("birdImg2")) {
            intent.putExtra("bird2", map.get("birdImg2"));
            intent.putExtra("bird3", map.get("birdImg3"));
        }
        if (map.containsKey("obstacleImg")) intent.putExtra("obstacle", map.get("obstacleImg"));
        if (map.containsKey("backgroundImg"))
            intent.putExtra("background", map.get("backgroundImg"));
        if (map.containsKey("groundImg")) intent.putExtra("ground", map.get("groundImg"));
        if (map.containsKey("backgroundFitHeight"))
            intent.putExtra("fit_height", Boolean.parseBoolean(map.get("backgroundFitHeight")));
    }
}
