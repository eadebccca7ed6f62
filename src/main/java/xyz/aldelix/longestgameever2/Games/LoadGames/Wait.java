/*
 * Runs a level where the player presses a button and must then sit through a countdown. startGame
 * splits the level text into a message and a button label, and the label may carry vibration
 * markup. It also turns the numeric argument into a boosted duration and builds a counter button.
 * A click starts a CountDownTimer and registers a pause callback. If the game pauses, that
 * callback cancels the timer, stops vibration and refills the counter, so the wait starts over.
 * The countdown's end completes the level, and onGameEnd cancels the timer and runs the same
 * cleanup.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.VibrateHandler;
import xyz.aldelix.longestgameever2.boosts.BoostElement;
import xyz.aldelix.longestgameever2.boosts.BoostType;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.custom_views.PrefabButtonWithCounters;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.Pair;

public class Wait extends Game {
	/**
	 * Handle a "wait for %nb seconds" level
	 */

	private CountDownTimer mTimer = null;
	/**
	 * Registered with GameManager as the pause callback once a countdown starts; when run, it
	 * unregisters itself and sets this field back to null.
	 */
	private Runnable mRunnablePause = null;
	private Runnable mVibrateRunnable = null;
	/**
	 * Set by onGameEnd so the pause callback leaves the counter as it is instead of refilling it
	 * after the level is over.
	 */
	private boolean mIsGameOver = false;

	@Override
	public void startGame() {
		removeResetButton();
		final Activity context = getActivity();

		// Level text is "message##button label"; a text without "##" has no index 1 and throws
		// here.
		final String[] splitResult = getText().split("##");
		String answerString = splitResult[1];

		// Init Vibrating thread
		final Thread[] t = {null}; // Array because final. Init later
		if (VibrateHandler.hasVibrations(answerString)) {
			final Pair<String, Pair<Runnable, Vibrator>> runnablesPair = VibrateHandler.getVibrateEffect(answerString);
			answerString = runnablesPair.getLeft();

			final Runnable vibrateRunnable = runnablesPair.getRight().getLeft();
			// Each run starts the vibration on a new thread kept in t[0], which is where the pause
			// callback looks for a thread to interrupt.
			mVibrateRunnable = new Runnable() {
				@Override
				public void run() {
					t[0] = new Thread(vibrateRunnable);
					t[0].start();
				}
			};
		}

		// Arguments hold whole seconds, so "30" gives 30000 ms before the time boost is applied;
		// non-numeric text throws NumberFormatException.
		int timeAfterWrongAnswer = Integer.parseInt(getArgs()) * 1000;
		final long time = Math.round(BoostElement.applyBoost(timeAfterWrongAnswer, BoostType.getBoost(BoostType.BOOST_ID_TIME_MAIN_GAME).getBoostBonus()));

		// Set the main text
		final TextView tv = getRootView().findViewById(R.id.main_text);
		final LinearLayout bubble = getRootView().findViewById(R.id.bubble);
		bubble.post(new Runnable() {
			@Override
			public void run() {
				setTextForMainText(splitResult[0], tv, bubble.getWidth());
			}
		});

		// Display continue button
		final PrefabButtonWithCounters counters = new PrefabButtonWithCounters(context);
		final PrefabButton button = counters.getButton();
		button.setText(answerString);

		counters.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Shows the full duration before the first click, the same value the pause callback
		// restores.
		counters.setTimer(time, true);

		final GameState gameState = GameManager.getInstance().getGameState();

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The running flag lives in the shared GameState, so further clicks do nothing
				// until the pause callback clears it.
				if (gameState.isWaitLevelCounterRunning())
					return;
				gameState.setWaitLevelCounterRunning(true);

				if (mVibrateRunnable != null) {
					Thread t = new Thread(mVibrateRunnable);
					t.start();
				}

				mTimer = new CountDownTimer(time + 50, 1000) {
					@Override
					public void onTick(long arg0) {
						counters.setTimer(arg0, true);
						// Each tick reports one passed second to the quest manager, so quest
						// progress follows the ticks rather than the real elapsed time.
						gameState.getQuestManager().waitLevelAddSecondPassed();
					}

					@Override
					public void onFinish() {
						onLevelComplete();
					}
				};
				mTimer.start();

				mRunnablePause = new Runnable() {
					@Override
					public void run() {
						if (mTimer != null)
							mTimer.cancel();
						if (mRunnablePause != null) { // Remove pause callback
							GameManager.getInstance().removeCallbackOnPause(mRunnablePause);
							mRunnablePause = null;
						}
						if (t[0] != null && t[0].isAlive()) {
							t[0].interrupt();
							VibrateHandler.cancelVibrations();
						}
						if (!mIsGameOver) {
							// Reset time
							counters.setTimer(time, true);
						}
						gameState.setWaitLevelCounterRunning(false);
					}
				};
				GameManager.getInstance().registerCallbackOnPause(mRunnablePause);
			}
		});
		bubble.addView(counters);

		// Set the size of the dialog
		final ScrollView middle = getRootView().findViewById(R.id.middle_bubble);
		UtilityFunctions.setDialogSize(bubble, middle);
	}

	@Override
	public void onGameEnd() {
		// mIsGameOver is set before the pause callback runs so that the counter keeps its last
		// value; the callback runs on a separate thread.
		super.onGameEnd();
		mIsGameOver = true;
		if (mTimer != null)
			mTimer.cancel();
		if (mRunnablePause != null) { // Reset time
			Thread thread = new Thread(mRunnablePause);
			thread.start();
		}
	}
}
