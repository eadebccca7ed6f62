/*
 * Runs a clicking challenge in one of two modes chosen by the args. A single "clicks" arg gives a
 * persistent counter whose progress is saved every 50 clicks and restored later. "clicks##seconds"
 * gives a timed race that restarts whenever time runs out. Both modes end in
 * clickButtonWaitAndStartNextLevel, which after one second either completes the boss game in the
 * SimpleGamesActivity or loads the next level. Outside boss games, swiping in the main game is
 * turned off while the player clicks and turned back on at the race's start screen and in
 * onGameEnd.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.ViewUtilityFunctions;
import xyz.aldelix.longestgameever2.animations.TextChangeAnimation;
import xyz.aldelix.longestgameever2.boosts.BoostElement;
import xyz.aldelix.longestgameever2.boosts.BoostType;
import xyz.aldelix.longestgameever2.bosses.SimpleGamesActivity;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.custom_views.PrefabButtonWithCounters;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.LevelLoader;

public class ClickButton extends Game {
    /**
     * Key under which click progress is stored in, and read from, the game state's level data.
     */
    public static final String NAME_DATA = "clicks_count";
    private static final int COUNTDOWN_TO_AFTER_CLICK_BUTTON = 1000;
    @Override
    public void startGame() {
        // At most two args are allowed; an empty or non-numeric first arg makes parseInt throw
        // further down.
        String[] argsSplit = getArgs().split("##");
        if (argsSplit.length > 2) {
            throw new IllegalArgumentException("There should be 1 or 2 args for the clickButton game and there was " + argsSplit.length);
        }

        //extract and verify the texts
        String[] textsSplit = getText().split("##");
        if (textsSplit.length != 2) {
            throw new IllegalArgumentException("There should be 2 texts argument for the clickButton game and there was " + textsSplit.length);
        }

        final Activity activity = getActivity();
        TextView text = getRootView().findViewById(R.id.main_text);
        final LinearLayout bubble = getRootView().findViewById(R.id.bubble);

        //set the main dialog text
        bubble.post(() -> setTextForMainText(textsSplit[0], text, bubble.getWidth()));

        //start the proper part of the game depending on the arg
        boolean hasCountdown = argsSplit.length == 2;

        final PrefabButtonWithCounters buttonWithCounters = new PrefabButtonWithCounters(activity);
        buttonWithCounters.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        PrefabButton button = buttonWithCounters.getButton();
        button.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        //click count is the first arg
        int clickCount = Integer.parseInt(argsSplit[0]);

        bubble.addView(buttonWithCounters);

        if (hasCountdown) {
            //parse the time allowed to click, in secs
            final int countDownTime = (int) (Double.parseDouble(argsSplit[1]) * 1_000);
            setStartClickRace(button, countDownTime, textsSplit[1], clickCount, buttonWithCounters);
        }

        else {
            if (!isBoss())  GameManager.getInstance().getGameState().setMainGameSweapableness(false);
            // Resumes from a saved count, so with 1000 clicks required and 350 saved, the counter
            // starts at 650 remaining.
            final int fromRetrieve = retrieveClicksCount(isBoss(), isOnAppLoad());
            button.setText(textsSplit[1]);
            // The single-element array and the AtomicInteger let the click lambda update these
            // values, which it cannot do with plain locals.
            final float[] countDec = {0};
            AtomicInteger currentCount = new AtomicInteger(fromRetrieve);
            buttonWithCounters.setClicks(clickCount-fromRetrieve);
            button.setOnClickListener(v -> {
                final int count = currentCount.incrementAndGet();
                this.saveClicksCount(isBoss(), count);
                // Boost bonuses build up as a fraction, and each time the sum reaches 1 one extra
                // click is counted. If each click adds 0.5, every second click counts twice.
                countDec[0] += BoostElement.applyBoostDiff(1d, BoostType.getBoost(BoostType.BOOST_ID_CLICKS).getBoostBonus());
                int tmpCount;
                if(countDec[0] >= 1f) {
                    tmpCount = currentCount.incrementAndGet();
                    countDec[0] -= 1f;
                    // The count is saved again after the extra increment because saveClicksCount
                    // stores only multiples of 50, and either of the two counts may land on one.
                    this.saveClicksCount(isBoss(), tmpCount);
                } else tmpCount = count;
                // Clamped at 0 because the boost can push the count past the target.
                buttonWithCounters.setClicks(Math.max(0, clickCount-(tmpCount)));
                if (tmpCount >= clickCount) {
                    // Removing the listener stops further clicks from counting or starting the
                    // next level a second time.
                    button.setOnClickListener(null);
                    if (!isBoss()) {
                        if (clickCount == 100_000) {
                            GameManager.getInstance().getGameState().getAchievementManager().setNotIncrementalAchievementToCompleted("special2");
                        }
                    }
                    clickButtonWaitAndStartNextLevel(button, isBoss(), getSimpleGameActivity(), getNextRef(), isEasy(), getRootView());
                }
            });
            this.removeResetButton();
        }
        // In boss games the dialog lives in the SimpleGamesActivity rather than in the root view.
        UtilityFunctions.setDialogSize(bubble, (ScrollView) (isBoss()? getSimpleGameActivity().findViewById(R.id.middle_bubble): getRootView().findViewById(R.id.middle_bubble)));
    }

    /**
     * Resets the counter and the timer label, shows a start button and waits for a press. The
     * press runs a three-second get-ready countdown and then the race itself. If timeToClick runs
     * out before totalClicksToPerform presses, this method calls itself to start over from the
     * start button.
     */
    final void setStartClickRace(PrefabButton toBeClicked, int timeToClick, String textToClick, int totalClicksToPerform, PrefabButtonWithCounters buttonWithCounters) {
        buttonWithCounters.setClicks(totalClicksToPerform);
        buttonWithCounters.setTimer(timeToClick);

        toBeClicked.setText(OtherUtilityFunctions.getStringID(toBeClicked.getContext(), "start"), null, true);

        if (!isBoss()) {
            // Swiping stays on while the start button is shown and is switched off once the player
            // presses it.
            GameManager.getInstance().getGameState().setMainGameSweapableness(true);
        }

        toBeClicked.setOnClickListener(b -> {
            if (!isBoss()) {
                GameManager.getInstance().getGameState().setMainGameSweapableness(false);
            }

            final TextView timer = buttonWithCounters.getTimer();

            //cancel the previous listener
            toBeClicked.setOnClickListener(null);
            //countdown before the race starts
            String stringGetReady = OtherUtilityFunctions.getStringID(toBeClicked.getContext(), "get_ready");
            toBeClicked.setText(stringGetReady + "3000");

            // With 3050 ms and 1000 ms ticks, integer division makes the label show 3, 2 and 1
            // before onFinish.
            new CountDownTimer(3050,1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    toBeClicked.setText(stringGetReady + millisUntilFinished/1000);
                }

                @Override
                public void onFinish() {
                    //set count to max, then everytime the user clicks the button take 1 to the count and when
                    //it reaches 0 the next game starts in COUNTDOWN_TO_AFTER_CLICK_BUTTON
                    //also, start counting down timeToClick to restart the race when time runs out

                    //animate the timer
                    final Animation animation = new TextChangeAnimation(timer, (timeToClick * 1f/1000f), 0.0, "", "", 2);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.setDuration(timeToClick);
                    timer.startAnimation(animation);

                    //set the button to countdown mode
                    toBeClicked.setText(textToClick, null, true);
                    AtomicInteger count = new AtomicInteger(0);
                    //restart the race if the time runs out
                    final CountDownTimer countDownTimer = new CountDownTimer(timeToClick, timeToClick) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            // Drops the race's touch handling before restarting, so presses after
                            // the time-out no longer count.
                            toBeClicked.setOnTouchListener(null);
                            timer.clearAnimation();
                            buttonWithCounters.setTimer(timeToClick);
                            setStartClickRace(toBeClicked, timeToClick, textToClick, totalClicksToPerform, buttonWithCounters);
                        }
                    }.start();

                    // Only ACTION_DOWN is counted, so one press counts once however long it is
                    // held, and returning true consumes the event. Boosts are not applied in this
                    // mode.
                    toBeClicked.addOnTouchEvents((v1, e) -> {
                        if (e.getAction() == MotionEvent.ACTION_DOWN) {
                            final int value = count.incrementAndGet();
                            buttonWithCounters.setClicks(totalClicksToPerform - value);
                            if (value >= totalClicksToPerform) {
                                //successfully clicked in time
                                countDownTimer.cancel();
                                timer.clearAnimation();
                                clickButtonWaitAndStartNextLevel(toBeClicked, isBoss(), getSimpleGameActivity(), getNextRef(), isEasy(), getRootView());
                            }
                        }
                        return true;
                    });
                }
            }.start();
        });
    }


    /**
     * Clears the button's touch handling and shows the completion text. After 1000 ms on a
     * java.util.Timer background thread, it switches back to the UI thread to finish: the boss
     * activity's onCompleteGame(true) in boss games, otherwise the animated load of nextRef.
     */
    public static void clickButtonWaitAndStartNextLevel(final PrefabButton toBeClicked, final boolean isBoss, final SimpleGamesActivity activity, final int nextRef, boolean isEasy, final View rootView) {
        toBeClicked.setOnTouchListener(null);
        toBeClicked.setText(OtherUtilityFunctions.getStringID(toBeClicked.getContext(), "click_race_completed"), null, true);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                (isBoss?activity:ViewUtilityFunctions.getActivity(rootView.getContext())).runOnUiThread(() -> {
                    if (isBoss) {
                        activity.onCompleteGame(true);
                    }

                    else {
                        LevelLoader.loadLevelRefWithAnimation(nextRef, isEasy, rootView);
                    }
                });
            }
        }, 1000);
    }

    /**
     * Returns 0 for bosses, and whenever the player is neither at max level nor loading the app.
     * Max-level data takes precedence over app-open data. The stored value may be a Long or an
     * Integer, and a missing key also yields 0.
     */
    public static int retrieveClicksCount(boolean isBoss, boolean isOnAppLoad) {
        if (isBoss) {
            return 0;
        }
        final GameState state = GameManager.getInstance().getGameState();
        if (state.isMaxLevel() || isOnAppLoad) {
            Map<String, Object> map;
            if (state.isMaxLevel()) {
                map = state.getLevelDataMaxLevel();
            }

            else {
                map = state.getLevelDataAppOpen();
            }
            if (map.containsKey(NAME_DATA)) {
                final Object o = map.get(NAME_DATA);
                if (o instanceof Long) {
                    return ((Long) o).intValue();
                }

                else {
                    return (Integer) o;
                }
            }

            else {
                return 0;
            }
        }

        else {
            return 0;
        }
    }

    @Override
    public void onGameEnd() {
        super.onGameEnd();
        // Restores the swiping that the click-counter mode turned off.
        if (!isBoss()) {
            GameManager.getInstance().getGameState().setMainGameSweapableness(true);
        }
    }

    /**
     * Stores only at multiples of 50 and never in boss games, so after a reload progress resumes
     * from the last multiple: 149 clicks come back as 100.
     */
    public static void saveClicksCount(boolean isBoss, int count) {
        if (!isBoss && (count % 50) == 0) {
            Map<String, Object> data = new HashMap<>();
            data.put(NAME_DATA, count);
            GameManager.getInstance().getGameState().saveLevelData(data);
        }

    }
}
