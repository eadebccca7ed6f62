/*
 * Shows a closing level that marks the game finished and counts down until the next levels open,
 * completing the level when the countdown ends. startGame reads a duration and a display string
 * from the arguments. It adds a button whose label shows the remaining time, and a one-second
 * CountDownTimer keeps rewriting that label. A button to the hard levels is added only when the
 * constructor flag is set. onGameEnd cancels the timer, so that it cannot complete the level
 * afterwards.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.online_related.TimeHelper;

public class WaitForNextLevels extends Game {
    /**
     * Handle a "wait for %nb seconds" level
     */

    private CountDownTimer mTimer;
    /**
     * Fixed at construction; it alone decides whether addGoToHardLevelsButton is called.
     */
    private final boolean mShowGoToHardButton;

    public WaitForNextLevels(boolean showGoToHardButton) {
        mShowGoToHardButton = showGoToHardButton;
    }

    @Override
    public void startGame() {
        final GameState gameState = GameManager.getInstance().getGameState();
        final View rootView = getRootView();

        gameState.setGameFinished();

        removeResetButton();

        // Arguments are "milliseconds##text": for "90000##2 days" the timer runs 90 s and every
        // "@nextLevelsTime" in the level text becomes "2 days".
        final String[] splitResult = getArgs().split("##");
        final long time = Long.parseLong(splitResult[0]);
        final String nextLevelsTime = splitResult[1];

        final String message = getText();
        final String messageRealQuestion = message.replace("@nextLevelsTime", nextLevelsTime);
        final Context context = rootView.getContext();

        // Set the main text
        final TextView tv = rootView.findViewById(R.id.main_text);

        // Display timer button
        final LinearLayout bubble = rootView.findViewById(R.id.bubble);
        final Button timerButton = new PrefabButton(context);

        PercentRelativeLayout.LayoutParams params = new PercentRelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        timerButton.setLayoutParams(params);
        bubble.addView(timerButton);

        // Labels show whole seconds; the cast truncates, so 1999 ms left passes 1 to
        // timestampFormat.
        timerButton.setText(TimeHelper.timestampFormat((int)(time / 1000)));
        mTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long arg0) {
                timerButton.setText(TimeHelper.timestampFormat((int)(arg0 / 1000)));
            }

            @Override
            public void onFinish() {
                onLevelComplete();
            }
        };
        mTimer.start();

        // "Go To Hard Levels" button
        if (mShowGoToHardButton) {
            addGoToHardLevelsButton(bubble, rootView, gameState);
        }

        // Set the main text once the bubble is laid out
        bubble.post(new Runnable() {
            @Override
            public void run() {
                setTextForMainText(messageRealQuestion, tv, bubble.getWidth());
                // Set the size of the dialog
                final ScrollView middle = rootView.findViewById(R.id.middle_bubble);
                // Running after setTextForMainText lets the dialog size take the filled-in message
                // into account.
                UtilityFunctions.setDialogSize(bubble, middle);
            }
        });
    }

    @Override
    public void onGameEnd() {
        super.onGameEnd();
        if (mTimer != null) {
            mTimer.cancel();
            // Nulling the field makes any later onGameEnd call skip the cancel.
            mTimer = null;
        }
    }
}
