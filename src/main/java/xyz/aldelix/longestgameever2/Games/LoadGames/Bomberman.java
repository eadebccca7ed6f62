/*
 * Shows a level's intro text with a single button that launches the Bomberman activity, passing
 * the level's settings as intent extras. The level text is split on "##" into the dialog message
 * and an optional button label. The level args are turned into extras by putExtras, which is
 * public and static so it can be called without an instance.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.Map;

import xyz.aldelix.longestgameever2.Games.bomberman.android.BombermanActivity;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.home.Home;

public class Bomberman extends Game {
    @Override
    public void startGame() {
        removeResetButton();
        final Context context = getRootView().getContext();
        String strings[] = getText().split("##");

        TextView text = getRootView().findViewById(R.id.main_text);
        final LinearLayout bubble = getRootView().findViewById(R.id.bubble);

        // Posted so that the bubble has been laid out and its width is known when the text is
        // fitted to it.
        bubble.post(() -> this.setTextForMainText(strings[0], text, bubble.getWidth()));
        PrefabButton button = new PrefabButton(context);
        // Without a second "##" segment the button falls back to the localized "start" string.
        button.setText(strings.length>=2?strings[1]:OtherUtilityFunctions.getStringID(context, "start"));
        button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bubble.addView(button);
        UtilityFunctions.setDialogSize(bubble, getRootView().findViewById(R.id.middle_bubble));

        button.setOnClickListener(v -> {
            final Intent intent = new Intent(context, BombermanActivity.class);
            intent.putExtra("isBoss", false);
            intent.putExtra("levelRef", getNextRef());
            intent.putExtra("isEasy", isEasy());
            putExtras(intent, getArgs());
            // The result comes back to the activity's onActivityResult under request code
            // LEVEL_COMPLETE.
            getActivity().startActivityForResult(intent, Home.LEVEL_COMPLETE);
        });
    }

    /**
     * Each "##" entry must read key=value and is split at its first '='; an entry without '='
     * makes substring throw. Missing keys take defaults: time 0, lives 1, portals false and speed
     * 100, and enemy lives copy the player's lives. For example "lives=3##speed=80" gives lives 3,
     * ai lives 3, time 0 and speed 80. A missing levelType puts a null "level type" extra.
     */
    public static void putExtras (Intent intent, String args) {
        final Map<String, String> params = Stream.of(args.split("##")).collect(Collectors.toMap(l -> l.substring(0, l.indexOf('=')), l -> l.substring(l.indexOf('=')+1, l.length())));
        intent.putExtra("level type", params.get("levelType"));
        intent.putExtra("time", params.containsKey("timeLimit")?Integer.parseInt(params.get("timeLimit")):0);
        int lives = params.containsKey("lives")?Integer.parseInt(params.get("lives")):1;
        intent.putExtra("lives", lives);
        intent.putExtra("portals", params.containsKey("portalsActivated")&&Boolean.parseBoolean(params.get("portalsActivated")));
        intent.putExtra("ai lives", params.containsKey("enemyLives")?Integer.parseInt(params.get("enemyLives")):lives);
        intent.putExtra("speed", params.containsKey("speed")?Integer.parseInt(params.get("speed")):100);
    }
}
