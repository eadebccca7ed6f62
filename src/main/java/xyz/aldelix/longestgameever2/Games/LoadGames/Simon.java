/*
 * Plays a memory sequence game: a single display button shows a random sequence of labels one at a
 * time, and the player must then press the matching answer buttons in the same order before a time
 * limit runs out. Args are "key=value" pairs giving the sequence length and the display and answer
 * durations in seconds; the first text part is the prompt and the remaining parts are button
 * labels. startGame, startRepeating and setNextButton chain through timers and click listeners,
 * with mCountDownTimer holding whichever timer is active so that a loss or the game's end can
 * cancel it. A loss shows the start button again for a retry.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.stats.CountDownTimer;

public class Simon extends Game {
    public static final int EXTRA_TIME_BUG_TIMER = 100;
    /**
     * Holds the display timer and then the answer timer; both losing and onGameEnd cancel
     * whichever one is current.
     */
    private CountDownTimer mCountDownTimer;


    @Override
    public void startGame() {
        // Each "##" part is split at its first "=", so "length=5" maps "length" to "5".
        Map<String, String> stringStringMap = Stream.of(getArgs().split("##"))
                .collect(Collectors.toMap(x -> x.substring(0, x.indexOf('=')), x -> x.substring(x.indexOf('=') + 1)));

        final String[] textSplit = getText().split("##");
        final Activity activity = getActivity();
        final TextView mainTextView = getRootView().findViewById(R.id.main_text);

        final LinearLayout bubble = getRootView().findViewById(R.id.bubble);
        bubble.post(() -> setTextForMainText(textSplit[0], mainTextView, bubble.getWidth()));
        LinearLayout buttonsLayout = new LinearLayout(activity);
        buttonsLayout.setOrientation(LinearLayout.VERTICAL);
        bubble.addView(buttonsLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        buttonsLayout.setVisibility(View.GONE);
        // textSplit[0] is the prompt, so there is one button per remaining label, and index i maps
        // to textSplit[i + 1].
        int buttonLength = textSplit.length - 1;
        PrefabButton[] buttons = new PrefabButton[buttonLength];

        final int length = Integer.valueOf(Objects.requireNonNull(stringStringMap.get("length")));
        // Durations are given in seconds and converted to milliseconds, so "1.5" becomes 1500.
        final long maxDuration = (long) (Float.valueOf(Objects.requireNonNull(stringStringMap.get("maxDuration"))) * 1000);
        final long displayDurationMillis = (long) (Float.valueOf(Objects.requireNonNull(stringStringMap.get("displayDuration"))) * 1000);

        PrefabButton startButton = new PrefabButton(activity);
        startButton.setText(OtherUtilityFunctions.getStringID(activity, "start"));

        startButton.setOnClickListener(view ->
                startGame(textSplit, length, buttonLength, displayDurationMillis, maxDuration, bubble, buttonsLayout, buttons, (PrefabButton) view));

        bubble.addView(startButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ScrollView scrollView = getRootView().findViewById(R.id.middle_bubble);
        UtilityFunctions.setDialogSize(bubble, scrollView);
    }

    /**
     * Hides the start button and relabels it for retrying, draws a new sequence, then steps a
     * temporary button through the labels at one per displayDurationMillis before handing over to
     * startRepeating.
     */
    private void startGame(String[] textSplit, int length, int buttonLength, long displayDurationMillis, long maxDuration, LinearLayout bubble, LinearLayout buttonsLayout, PrefabButton[] buttons, PrefabButton startButton) {
        Activity activity = getActivity();
        startButton.setOnClickListener(null);
        startButton.setVisibility(View.GONE);
        startButton.setText(OtherUtilityFunctions.getStringID(activity, "lost_retry"));
        LinkedList<Integer> randomOrder = createRandomOrder(length, buttonLength);

        PrefabButton prefabButton = new PrefabButton(activity);
        bubble.addView(prefabButton);

        // The display consumes a copy, so the original order stays intact for checking the
        // player's presses.
        LinkedList<Integer> randomOrderCopy2 = (LinkedList<Integer>) randomOrder.clone();
        prefabButton.setText(textSplit[randomOrderCopy2.getFirst() + 1]);

        // The total time is one display interval per sequence entry.
        mCountDownTimer = new CountDownTimer(displayDurationMillis * length, displayDurationMillis,
                value -> {
                    if (!randomOrderCopy2.isEmpty())
                        prefabButton.setText(textSplit[randomOrderCopy2.removeFirst() + 1]);
                },
                () -> {
                    bubble.removeView(prefabButton);
                    startRepeating(randomOrder, textSplit, length, buttonLength, displayDurationMillis, maxDuration, bubble, buttonsLayout, buttons, startButton);
                }, activity).start();
    }

    private void startRepeating(LinkedList<Integer> randomOrder, String[] textSplit, int length, int buttonLength, long displayDurationMillis, long maxDuration, LinearLayout bubble, LinearLayout buttonsLayout, PrefabButton[] buttons, PrefabButton startButton) {
        Activity activity = getActivity();
        buttonsLayout.setVisibility(View.VISIBLE);
        // Answer buttons are created only on the first round and reused on each retry.
        if (buttons[0] == null) {
            for (int i = 0; i < buttonLength; i++) {
                PrefabButton prefabButton = new PrefabButton(activity);
                prefabButton.setText(textSplit[i + 1]);

                buttons[i] = prefabButton;
                buttonsLayout.addView(prefabButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
        // Losing cancels the answer timer, hides the answer buttons and restores the start button
        // so that a new sequence can be drawn.
        Runnable lose = () -> {
            mCountDownTimer.cancel();
            buttonsLayout.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
            startButton.setOnClickListener(v -> startGame(textSplit, length, buttonLength, displayDurationMillis, maxDuration, bubble, buttonsLayout, buttons, startButton));
        };
        // Only the button for the first entry advances the sequence; every other button loses.
        int firstAccess = randomOrder.removeFirst();
        for (int i = 0; i < buttonLength; i++) {
            if (firstAccess == i) {
                setNextButton(lose, -1, firstAccess, randomOrder, buttons);
            } else {
                buttons[i].setOnClickListener(v -> lose.run());
            }
        }
        // A single-interval timer: the whole sequence must be entered within maxDuration, or lose
        // runs.
        mCountDownTimer = new CountDownTimer(maxDuration, maxDuration, null, lose, activity).start();
    }

    /**
     * Moves the advancing listener along the sequence: the previous button goes back to losing,
     * and the current one either completes the level on the last entry or advances to the next
     * entry when pressed.
     */
    private void setNextButton(Runnable lose, int previousButton, int currentButton, LinkedList<Integer> randomOrder, PrefabButton[] buttons) {
        if (previousButton != -1)
            buttons[previousButton].setOnClickListener(v -> lose.run());
        if (randomOrder.isEmpty())
            buttons[currentButton].setOnClickListener(v -> onLevelComplete());
        else
            buttons[currentButton].setOnClickListener(v -> setNextButton(lose, currentButton, randomOrder.removeFirst(), randomOrder, buttons));
    }

    @Override
    public void onGameEnd() {
        super.onGameEnd();
        if (mCountDownTimer != null) mCountDownTimer.cancel();
    }

    /**
     * Consecutive entries always differ, so each step of the display changes the label, and
     * buttonLength must be at least two for the retry loop to end. Entries are pushed to the
     * front, so the list holds them in reverse order of drawing.
     */
    private LinkedList<Integer> createRandomOrder(int length, int buttonLength) {
        LinkedList<Integer> list = new LinkedList<>();
        Random random = new Random();
        int last = -1;
        for (int i = 0; i < length; i++) {
            int ran;
            do {
                ran = random.nextInt(buttonLength);
            } while (ran == last);
            last = ran;
            list.push(last);
        }
        return list;
    }

}
