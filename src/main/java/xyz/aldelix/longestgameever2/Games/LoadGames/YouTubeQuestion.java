/*
 * Runs a question level about a YouTube video. One button opens the video, and the player types an
 * answer into a field beside a continue button. startGame reads the question, video id, answer and
 * optional texts from the level text and arguments, then hands the answer check to GameState's
 * wrong-answer timer. A right answer closes the keyboard, counts an answered question and
 * completes the level, while a wrong one shows a dialog and restarts that timer. Boss levels take
 * their activity and completion from the activity given to setYouTubeActivity; other levels hide
 * the ad view until onGameEnd.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerView;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.Games.YoutubeVideosGamesActivity;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.ViewUtilityFunctions;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.custom_views.PrefabButtonWithCounters;
import xyz.aldelix.longestgameever2.custom_views.PrefabEditText;
import xyz.aldelix.longestgameever2.home.GameState;

public class YouTubeQuestion extends Game {
	/**
	 * Handle a question about a YouTube video
	 */

	private View mAdView;
	/**
	 * Read only for boss levels; it must be set before startGame, because getActivity returns it
	 * there.
	 */
	private YoutubeVideosGamesActivity mYouTubeActivity;

	@Override
	public void startGame() {
		final Activity activity = getActivity();

		final String[] splitResult = getText().split("##");
		final TextView tv = getRootView().findViewById(R.id.main_text);
		final LinearLayout bubble = getRootView().findViewById(R.id.bubble);

		// Handle Ads
		if (!isBoss() && GameManager.getInstance().getGameState().getAdsManager().hasAds()) {
			mAdView = getRootView().findViewById(R.id.adView1);
			mAdView.setVisibility(View.GONE);
		}

		// Set the main text
		bubble.post(new Runnable() {
			@Override
			public void run() {
				setTextForMainText(splitResult[0], tv, bubble.getWidth());
			}
		});

		// Set the size of the bubble
		ViewGroup.LayoutParams params = bubble.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		// Button opening the video
		final String url = splitResult[1];
		final Button youToubeButton = new PrefabButton(getRootView().getContext());
		youToubeButton.setText(OtherUtilityFunctions.getStringID(activity, "youtube_question_start"));
		// splitResult[1] is the video id appended to the youtu.be link; ACTION_VIEW leaves the
		// choice of app to the system.
		final Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/" + url));
		youToubeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(appIntent);
			}
		});

		bubble.addView(youToubeButton);

		// i points at the next optional part of the level text. With non-empty args the answer is
		// the args, input is numeric and the parts start at 2. Otherwise index 2 holds the answer
		// and the parts start at 3. For "Q##id##42##Nope##Retry##Go" with empty args, this gives
		// the answer from "42", the wrong message "Nope", the dialog button "Retry" and the
		// continue label "Go".
		int i = 2;
		final EditText edit = new PrefabEditText(activity);
		String answer;

		if (!getArgs().isEmpty()) {
			edit.setInputType(InputType.TYPE_CLASS_NUMBER);
			answer = getArgs();
		} else {
			edit.setInputType(InputType.TYPE_CLASS_TEXT);
			edit.setLines(1);
			answer = UtilityFunctions.evalAnswer(splitResult[2]);
			i++;
		}

		final String answerWrongMessage;
		// Each optional part falls back to a string resource when the text runs out, and i only
		// advances when a part is used.
		if (splitResult.length >= i + 1) {
			answerWrongMessage = splitResult[i];
			i++;
		} else {
			answerWrongMessage = OtherUtilityFunctions.getStringID(activity, "question_false_answer");
		}

		final String answerWrongButton;
		if (splitResult.length >= i + 1) {
			answerWrongButton = splitResult[i];
			i++;
		} else {
			answerWrongButton = OtherUtilityFunctions.getStringID(activity, "ok");
		}
		edit.setMinEms(6);
		edit.setImeOptions(268435456); // No fullscreen extract UI
		ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		edit.setLayoutParams(params2);
		final InputMethodManager mgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mgr != null) {
			mgr.showSoftInput(edit, 0);
		}

		final PrefabButtonWithCounters continueButton = new PrefabButtonWithCounters(activity);
		ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		continueButton.setLayoutParams(params1);
		View view1 = UtilityFunctions.putInsideBox(continueButton);
		PrefabButton b = continueButton.getButton();
		b.setText(splitResult.length >= i + 1 ? splitResult[i] : OtherUtilityFunctions.getStringID(activity,"ok"));

		// Add a linearLayout with both text edit and continue button
		LinearLayout linearLayout = new LinearLayout(activity);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.addView(edit);
		linearLayout.addView(view1);
		bubble.addView(linearLayout);

		// False answer management
		final int[] countFalseAnswers = {0};
		final GameState gameState = GameManager.getInstance().getGameState();
		final String finalAnswer = answer;
		final View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View arg0) {
				String userAnswer = edit.getText().toString();
				userAnswer = UtilityFunctions.evalAnswer(userAnswer);
				// Only the typed text goes through evalAnswer here; an answer taken from args is
				// compared as given.
				if (userAnswer.equals(finalAnswer)) {
					ViewUtilityFunctions.closeKeyboard(edit);

					gameState.getAchievementManager().addQuestionAnswered();
					onLevelComplete();
				} else {
					countFalseAnswers[0]++;
					if (countFalseAnswers[0] == 50) {
						gameState.getAchievementManager().setNotIncrementalAchievementToCompleted("special3");
					}
					UtilityFunctions.displayQuestionFalseDialog(activity, answerWrongMessage, answerWrongButton);
					gameState.startTimerAfterWrongAnswer(10, continueButton, this);
				}
			}
		};
		// The listener is not attached to the button directly anywhere here. It is handed to
		// startTimerAfterWrongAnswer with the button, first with the configured delay and after
		// each wrong answer with 10.
		gameState.startTimerAfterWrongAnswer(gameState.getTimerAfterWrongAnswer(), continueButton, listener);

		// Set the size of the dialog
		final ScrollView middle = getRootView().findViewById(R.id.middle_bubble);
		UtilityFunctions.setDialogSize(bubble, middle);
		UtilityFunctions.setEditTextSize(bubble, edit, b);
	}

	/**
	 * Builds a full-screen standalone-player intent for the video id, using the API key from
	 * resources, and starts it.
	 */
	private static void launchVideo(final Activity activity, final String url, View v) {
		Intent fullScreenIntent = YouTubeStandalonePlayer.createVideoIntent(activity,
				activity.getResources().getString(R.string.app_key_youtube_videos), url);

		activity.startActivity(fullScreenIntent);
	}

	/**
	 * Sets the height to 16:9 of the current width; for example, 1600 px wide gives 900, with
	 * integer division truncating.
	 */
	private static void sizeToWidth(final YouTubePlayerView youtubeView) {
		youtubeView.getLayoutParams().height = (youtubeView.getWidth() * 9) / 16;
	}

	public void setYouTubeActivity(YoutubeVideosGamesActivity youTubeActivity) {
		mYouTubeActivity = youTubeActivity;
	}

	/**
	 * True when the package manager returns a launch intent for the YouTube app package.
	 */
	public static boolean isYouTubeInstalled(Context context) {
		final String YouTubePackageName = "com.google.android.youtube";
		PackageManager pm = context.getPackageManager();
		Intent app = pm.getLaunchIntentForPackage(YouTubePackageName);
		return app != null;
	}

	@Override
	public void onGameEnd() {
		super.onGameEnd();
		if (GameManager.getInstance().getGameState().getAdsManager().hasAds() && mAdView != null) {
			mAdView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * On boss levels every getActivity call in this class, including the one in startGame, returns
	 * the YouTube activity.
	 */
	@Override
	public Activity getActivity() {
		if (isBoss())
			return mYouTubeActivity;
		return super.getActivity();
	}

	@Override
	public void onLevelComplete() {
		final Activity activity = getActivity();
		// YouTubeQuestion.super is needed because a plain super inside the anonymous Runnable
		// would mean Object; boss levels instead report success to the YouTube activity.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isBoss())
					mYouTubeActivity.onCompleteGame(true);
				else
					YouTubeQuestion.super.onLevelComplete();
			}
		});
	}
}
