/*
 * Plays a tapping level in which buttons multiply as they are pressed. startGame reads the label
 * and the numbers from "##"-separated text and args, then puts a MultipleButtonsGame area under
 * the main text. A layout listener keeps the area's height equal to the scroll view minus the
 * text. Each press removes its button and calls addButton one depth lower, which spawns more
 * buttons until a depth-0 call finds none left and ends the level. An optional repeating timer,
 * started by the first press, keeps adding buttons; onGameEnd removes the listener, stops the
 * timer and restores the scroll view height.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.Games.GamePlayFragment;
import xyz.aldelix.longestgameever2.GetterValues;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;
import xyz.aldelix.longestgameever2.home.Home;
import xyz.aldelix.longestgameever2.home.LevelLoader;

public class MultipleButtons extends Game {

    /**
     * The measured button width is capped at this fraction of the game area, which keeps room for
     * random placement.
     */
    private final static float MAX_WIDTH_BUTTONS = .6f;

    private MultipleButtonsGame mGame;

    private ScrollView mScrollView;
    /**
     * Kept so onGameEnd can remove the same listener that was added.
     */
    private View.OnLayoutChangeListener mScrollChangeListener;

    @Override
    public void startGame() {
        // buttonsText[0] is the main text and buttonsText[1] the button label; numbers[0] is the
        // depth, numbers[1] the buttons per press, and an optional numbers[2] the timer period in
        // seconds.
        String[] buttonsText = getText().split("##");
        String[] numbers = getArgs().split("##");

        TextView textView = getRootView().findViewById(R.id.main_text);
        LinearLayout bubbleLayout = getRootView().findViewById(R.id.bubble);
        mScrollView = getRootView().findViewById(R.id.middle_bubble);
        bubbleLayout.startAnimation(LevelLoader.FADEIN);
        // Lets the scroll view take all the space so the game area has room; onGameEnd sets it
        // back to WRAP_CONTENT.
        mScrollView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        // A third number turns on the timer, e.g. args "2##3##1.5" adds a button every 1.5 s once
        // the first button is pressed.
        if (numbers.length > 2) {
            double timer = Double.parseDouble(numbers[2]);

            mGame = new MultipleButtonsGame(timer);
            if (isBoss())
                getSimpleGameActivity().setBackPressedToResetChoice();
        } else {
            mGame = new MultipleButtonsGame();
        }

        bubbleLayout.addView(mGame);

        // The text width is the scroll view's percent width times the screen width, e.g. 0.8 ×
        // 1080 = 864 px.
        setTextForMainText(buttonsText[0], textView,
                (int) (((PercentRelativeLayout.LayoutParams) mScrollView.getLayoutParams())
                        .getPercentLayoutInfo().widthPercent * OtherUtilityFunctions
                        .getScreenWidth(mScrollView.getContext())));

        // Posted so the scroll view and the text have been laid out and their heights are real.
        bubbleLayout.post(() -> {
            mScrollChangeListener = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {

                // The game area fills what the text leaves, e.g. a 1500 px scroll view under a 300
                // px text gives 1200 px.
                int height = mScrollView.getHeight() - textView.getHeight();

                // The listener also runs on layouts that keep the same bounds, so equal params
                // are not set again: each set asks for one more layout.
                if (mGame.getLayoutParams().height != height)
                    mGame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            };

            mScrollView.addOnLayoutChangeListener(mScrollChangeListener);
            bubbleLayout.setVisibility(View.VISIBLE);
            int height = mScrollView.getHeight() - textView.getHeight();

            mGame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        });

        // The extra level makes numbers[0] count the rounds after the first press: with "2##3" the
        // first press spawns 3 buttons, each of those spawns 3 more, and those 9 spawn none, so 13
        // presses end the level.
        mGame.addButton(buttonsText[1], Integer.parseInt(numbers[0]) + 1,
                Integer.parseInt(numbers[1]), 0, 0);
    }

    @Override
    public void onGameEnd() {
        super.onGameEnd();
        if (mScrollChangeListener != null)
            mScrollView.removeOnLayoutChangeListener(mScrollChangeListener);

        // Non-boss levels make the main game sweapable again when this one ends.
        if (!isBoss())
            GameManager.getInstance().getGameState().setMainGameSweapableness(true);
        mGame.cancelTimer();

        mScrollView.findViewById(R.id.middle_bubble).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * The game area: buttons are placed by their top and left margins inside it, and it holds the
     * live buttons, the timer and the reset action.
     */
    class MultipleButtonsGame extends RelativeLayout {
        /**
         * Buttons still on screen; the set being empty at a depth-0 call is what completes the
         * level.
         */
        private Set<Button> mButtons = new HashSet<>();
        /**
         * True until the first button is placed; that button sits at the top-left corner and is
         * the only one whose press can start the timer, and a reset sets this back to true.
         */
        private boolean mCreated = true;
        /**
         * Timer period in seconds; -1 means no timer.
         */
        private double mTimerDelay = -1;
        Timer mTimer;
        /**
         * Cancels the timer and restarts the level from its first button; it runs on game pause
         * and from the reset dialog.
         */
        private Runnable mResetOnGamePause;

        private MultipleButtonsGame() {
            super(getActivity());
        }

        private MultipleButtonsGame(double timerDelay) {
            this();
            mTimerDelay = timerDelay;
        }

        /**
         * fixedWidth and fixedHeight are 0 on the first call and are filled in by measuring before
         * any real button is made.
         */
        final void addButton(final String text, final int depth, final int buttonsToAdd,
                             final int fixedWidth, final int fixedHeight) {
            // Before the area has been laid out, a hidden WRAP_CONTENT button measures the label,
            // and the call repeats itself with the measured size.
            if (getHeight() == 0) { //This is for the first time only
                final Button button = new PrefabButton(getContext());
                button.setText(text);
                final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                button.setVisibility(INVISIBLE);
                button.setLayoutParams(layoutParams);
                addView(button);
                final MultipleButtonsGame MultipleButtonsGame = this;
                // The nested posts put off reading the size until after the layout queued by
                // addView; the width is capped, e.g. min(700, 0.6 × 1000) = 600 px.
                button.post(() -> button.post(() -> {
                    addButton(text, depth, buttonsToAdd, (int) Math.min(button.getWidth(),
                            getWidth() * MAX_WIDTH_BUTTONS), button.getHeight());
                    MultipleButtonsGame.removeView(button);
                }));
            } else {
                // Depth 0 comes from pressing a depth-1 button, and the level ends only if that
                // press left mButtons empty.
                if (!hasButtonsLeft() && depth == 0)
                    onLevelComplete();
                else if (depth > 0) {
                    // The first call places a single button, whatever buttonsToAdd is.
                    int times = mCreated ? 1 : buttonsToAdd;
                    final Context context = getContext();
                    for (int i = 0; i < times; i++) {
                        final PrefabButton button = new PrefabButton(context);
                        button.setText(text);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                fixedWidth, fixedHeight);
                        int width = 0, height = 0;
                        if (!mCreated) {
                            // The random left margin runs from 0 to the area width minus the
                            // button width inclusive, so the button stays inside; width 1000 with
                            // a 600 px button gives nextInt(401), that is 0..400. The bound must
                            // be positive, so the area must be at least the button's size.
                            width = GetterValues.RANDOM.nextInt(getWidth() - (int) (fixedWidth + 0.5f) + 1);
                            height = GetterValues.RANDOM.nextInt(getHeight() - (int) (fixedHeight + 0.5f) + 1);
                        }
                        layoutParams.setMargins(width, height, 0, 0);
                        button.setLayoutParams(layoutParams);
                        button.requestLayout();
                        // Captured per button, so only the first button's press starts the timer;
                        // later buttons see false.
                        final boolean created = mCreated;
                        final Activity activity = getActivity();
                        button.setOnClickListener(view -> {
                            if (created && mTimerDelay > 0) {
                                mTimer = new Timer();
                                // Delay and period are both mTimerDelay seconds, so 1.5 gives a
                                // button after 1500 ms and then every 1500 ms. Each tick adds one
                                // depth-1 button on the UI thread, which costs one more press.
                                mTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        activity.runOnUiThread(() -> {
                                            if (mTimer != null)
                                                synchronized (mTimer) {
                                                    addButton(text, 1, 1, fixedWidth, fixedHeight);
                                                }
                                        });
                                    }
                                }, (long) (mTimerDelay * 1000d), (long) (mTimerDelay * 1000d));

                                // Clears every button and calls addButton again with the first
                                // call's depth and size; mCreated is set first, so play restarts
                                // from one top-left button.
                                mResetOnGamePause = () -> {
                                    if (mTimer != null) {
                                        synchronized (mTimer) {
                                            cancelTimer();
                                        }

                                        activity.runOnUiThread(() -> {
                                            mButtons.clear();
                                            removeAllViews();
                                            mCreated = true;
                                            addButton(text, depth, buttonsToAdd, fixedWidth,
                                                    fixedHeight);
                                        });
                                    }
                                };

                                // Non-boss levels also show the reset button of the fragment at
                                // pager index 2, which asks for confirmation before resetting.
                                if (!isBoss()) {
                                    Button resetLevelButton = ((GamePlayFragment) (((Home) context)
                                            .getPagerAdapter().getItem(2))).getResetLevelButton();
                                    resetLevelButton.setVisibility(VISIBLE);
                                    resetLevelButton.setOnClickListener(view1 -> {
                                        PrefabDialog dialog = new PrefabDialog(context);
                                        dialog.setText(OtherUtilityFunctions.getStringID(context, "restart_game"));
                                        dialog.setPositiveButton(view2 -> mResetOnGamePause.run());
                                        dialog.setNegativeButton();
                                        dialog.show();
                                    });
                                }

                                GameManager.getInstance().registerCallbackOnPause(mResetOnGamePause);
                            }

                            // Removed from the set before recursing, so the depth-0 check already
                            // counts this press.
                            mButtons.remove(button);
                            removeView(button);
                            addButton(text, depth - 1, buttonsToAdd, fixedWidth, fixedHeight);
                        });
                        mButtons.add(button);
                        addView(button);
                    }
                    // Later calls scatter buttonsToAdd buttons at random.
                    mCreated = false;
                }
            }
        }

        private boolean hasButtonsLeft() {
            return !mButtons.isEmpty();
        }

        /**
         * Also unregisters the pause callback, so the reset no longer runs on pause.
         */
        private void cancelTimer() {
            if (mTimer != null) {
                mTimer.cancel();
                GameManager.getInstance().removeCallbackOnPause(mResetOnGamePause);
            }
        }
    }

}
