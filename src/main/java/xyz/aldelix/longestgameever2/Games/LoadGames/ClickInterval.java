/*
 * Runs a timing game in which, after the start press, the button shows a countdown for an interval
 * and the player must click only in the short window that follows. action1 shows the countdown and
 * arms the interval timer, whose expiry runs action2 to open the click window. A click in the
 * window lowers the remaining count and then either completes the level or loops back to action1.
 * Clicking during the interval or missing the window restarts through initGame with the retry
 * label and a full count. The three timer fields are shared between these callbacks and cleared by
 * cancelTimers.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.Map;

import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.custom_views.PrefabButtonWithCounters;
import xyz.aldelix.longestgameever2.stats.CountDownTimer;

public class ClickInterval extends Game {
    /**
     * mTimer1 holds the interval or window timer, mTimer2 updates the countdown text, and mTimer3
     * replaces that text with "?".
     */
    private CountDownTimer mTimer1, mTimer2, mTimer3;

    @Override
    public void startGame() {
        TextView text = getRootView().findViewById(R.id.main_text);
        final LinearLayout bubble = getRootView().findViewById(R.id.bubble);

        bubble.post(() -> setTextForMainText(getText(), text, bubble.getWidth()));
        final Context context = text.getContext();
        final PrefabButtonWithCounters buttonWithCounters = new PrefabButtonWithCounters(context);
        buttonWithCounters.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        bubble.addView(buttonWithCounters);
        buttonWithCounters.getButton().setText(OtherUtilityFunctions.getStringID(buttonWithCounters.getContext(), "start"));
        initGame(buttonWithCounters, false);
        UtilityFunctions.setDialogSize(bubble, getRootView().findViewById(R.id.middle_bubble));
    }

    private void initGame(PrefabButtonWithCounters buttonWithCounters, boolean fail) {
        final Context activity = getActivity();
        // Args are key=value entries split on "##"; clickIntervalDuration and clickWindowDuration
        // are required and the rest have defaults.
        // "clickIntervalDuration=3##clickWindowDuration=0.5" gives a 3000 ms interval, a 500 ms
        // window, one click and a 1000 ms countdown. That countdown steps every 1000 ms using the
        // characters "0123456789".
        final Map<String, String> args = Stream.of(getArgs().split("##")).collect(Collectors.toMap(l -> (l.substring(0, l.indexOf('='))), l -> l.substring(l.indexOf('=')+1)));
        final int intervalDuration = (int) (Float.parseFloat(args.get("clickIntervalDuration"))*1_000);
        final int clickWindowDuration = (int) (Float.parseFloat(args.get("clickWindowDuration"))*1_000);
        final int clickForWin = args.containsKey("clicks")?Integer.parseInt(args.get("clicks")):1;
        final int countdownDuration = (int) ((args.containsKey("countdownDuration")?Float.parseFloat(args.get("countdownDuration")):1f)*1_000);
        final int durationPerCount = (int) ((args.containsKey("durationPerCount")?Float.parseFloat(args.get("durationPerCount")):1f)*1_000);
        final String countdownChars = args.containsKey("countdownCharacters")?args.get("countdownCharacters"):"0123456789";

        final PrefabButton button = buttonWithCounters.getButton();
        if (fail) {
            button.setText(OtherUtilityFunctions.getStringID(buttonWithCounters.getContext(), "lost_retry"));
        }

        buttonWithCounters.setClicks(clickForWin);
        // A fresh array is made on each call, so every restart resets the needed clicks to
        // clickForWin.
        int[] remainingClicks = {clickForWin};

        // After a failure this start listener is installed again, so the retry label stays until
        // the player presses to restart.
        button.setOnClickListener(v -> {
            button.setOnClickListener(null);
            cancelTimers();
            // Held in an array so that action1, which is defined first, can call action2 once it
            // has been assigned.
            final Runnable[] action2 = new Runnable[1];
            final Runnable action1;
            action1 = () -> {
                // A durationPerCount of 0 shows "?" straight away and skips both display timers.
                if (durationPerCount==0) {
                    button.setText("?");
                }
                else {
                    button.setText(UtilityRandomString.BigIntegerToString(countdownChars, intervalDuration/1000));
                }
                long finalIntervalDuration = intervalDuration;
                mTimer1 = (new CountDownTimer(finalIntervalDuration, finalIntervalDuration, null, () -> {
                    button.setOnClickListener(null);
                    cancelTimers();
                    // run() executes the runnable on the current thread rather than starting a new
                    // one.
                    new Thread(action2[0]).run();
                }, activity));


                if (durationPerCount>0) {
                    // With the default countdown settings and a 3000 ms interval, the offset is
                    // 3000 - 1000 - 1000 + 10 = 1010, and mTimer2 runs for 1990 ms.
                    long mOffset = intervalDuration-countdownDuration-durationPerCount+10;
                    final CountDownTimer.Consumer<Long> whileRunning = (l) -> button.setText(UtilityRandomString.BigIntegerToString(countdownChars, (l+mOffset)/durationPerCount+1));
                    mTimer2 = (new CountDownTimer(countdownDuration+durationPerCount-10,durationPerCount, whileRunning, null, activity)).start();

                    long finalCountdownDuration = countdownDuration;
                    // After countdownDuration the text turns to "?", so the rest of the interval
                    // must be judged without it.
                    mTimer3 = new CountDownTimer(countdownDuration, finalCountdownDuration, null, () -> button.setText("?"), activity).start();
                }
                mTimer1.start();

                // A click before the interval ends counts as a failure and restarts the game.
                button.setOnClickListener(v1 -> {
                    cancelTimers();
                    initGame(buttonWithCounters, true);
                });
            };
            action2[0] = () -> {
                // Missing the window also restarts the game as a failure.
                mTimer1 = new CountDownTimer(clickWindowDuration, clickWindowDuration, null, () -> initGame(buttonWithCounters, true), activity).start();

                button.setOnClickListener(v1 -> {
                    // The listener is removed first so that a second click in the same window
                    // cannot count twice.
                    button.setOnClickListener(null);
                    cancelTimers();
                    int n = --remainingClicks[0];
                    buttonWithCounters.setClicks(n);
                    if (n == 0) {
                        onLevelComplete();
                    }

                    else {
                        new Thread(action1).run();
                    }
                });
            };
            new Thread(action1).run();
        });
    }

    /**
     * Nulls each timer after cancelling it, so later calls skip it.
     */
    private void cancelTimers() {
        if (mTimer1!=null) {
            mTimer1.cancel();
            mTimer1 = null;
        }
        if (mTimer2!=null) {
            mTimer2.cancel();
            mTimer2 = null;
        }
        if (mTimer3!=null) {
            mTimer3.cancel();
            mTimer3 = null;
        }
    }

    @Override
    public void onGameEnd() {
        super.onGameEnd();
        // Stops pending timers so that no callback restarts the game or changes the button after
        // the game ends.
        cancelTimers();
    }
}
