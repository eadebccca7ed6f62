package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.Map;

import xyz.aldelix.longestgameever2.Games.taquin.TaquinActivity;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.home.Home;

/**
 * This class is used to load a type of game devoted to solving a taquin, to pass the time.
 */
public class Taquin extends Game
{
	@Override
	public void startGame()
	{
		this.removeResetButton();
		final Activity activity = this.getActivity();

		/* Set up the text */
		final String[] texts = this.getText().split("##");

		final TextView customMainText = this.getRootView().findViewById(R.id.main_text);
		final LinearLayout bubble = this.getRootView().findViewById(R.id.bubble);
		bubble.post(() -> setTextForMainText(texts[0], customMainText, bubble.getWidth()));

		/* Make the button */
		Button button = new PrefabButton(this.getActivity());
		// The button label is optional; the default comes from the "start" string.
		button.setText(texts.length > 1 ? texts[1] : OtherUtilityFunctions.getStringID(activity, "start"));
		button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		bubble.addView(button);

		UtilityFunctions.setDialogSize(bubble, this.getRootView().findViewById(R.id.middle_bubble));

		button.setOnClickListener(v ->
		{
			final Intent i = new Intent(activity, TaquinActivity.class);
			i.putExtra("isBoss", false);
			i.putExtra("levelRef", this.getNextRef());
			i.putExtra("isEasy", this.isEasy());

			//Put the game parameters as extras.
			putExtras(i, this.getArgs());
			// The result comes back to the activity's onActivityResult with request code
			// LEVEL_COMPLETE.
			activity.startActivityForResult(i, Home.LEVEL_COMPLETE);
		});
	}

	/**
	 * Put the taquin parameters in an intent, so it is ready to be launched
	 * @param i The intent to add parameters to (don't forget to add isBoss, etc. !)
	 * @param args The taquin args
	 */
	public static void putExtras(final Intent i, final String args)
	{
		// Each part is "key=value", split on the first '='. A part without '=' throws.
		final Map<String, String> key_args = Stream.of(args.split("##")).collect(Collectors.<String, String, String>toMap
				(k -> k.substring(0, k.indexOf('=')), v -> v.substring(v.indexOf('=') + 1, v.length())));

		// xSize and ySize are required; a missing key makes parseInt throw.
		i.putExtra("x", Integer.parseInt(key_args.get("xSize")));
		i.putExtra("y", Integer.parseInt(key_args.get("ySize")));
		// Optional keys default to false or -1. For example, "xSize=4##ySize=3##time=60" gives
		// x=4, y=3, rules=false, timer=60, moves=-1.
		i.putExtra("rules", key_args.containsKey("showRules") && Boolean.parseBoolean(key_args.get("showRules")));
		i.putExtra("timer", key_args.containsKey("time") ? Integer.parseInt(key_args.get("time")) : -1);
		i.putExtra("moves", key_args.containsKey("maxMoves") ? Integer.parseInt(key_args.get("maxMoves")) : -1);
	}

}
