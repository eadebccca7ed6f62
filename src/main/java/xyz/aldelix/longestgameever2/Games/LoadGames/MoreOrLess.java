/*
 * Runs one number-guessing level. startGame parses the args and texts, puts an input field beside
 * a button with counters inside the bubble and sizes them, then setMoreOrLessButton starts the
 * first round. Each round owns its secret, its tries counter and its click listener; a retry calls
 * setMoreOrLessButton again with the same bounds and limits, replacing all three. The only state
 * shared between rounds is mTimer, created at the first valid guess and cleared only through
 * cancelTimer, which a win, a loss and onGameEnd all call.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.app.Activity;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.ViewUtilityFunctions;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.custom_views.PrefabButtonWithCounters;
import xyz.aldelix.longestgameever2.custom_views.PrefabEditText;

/**
 * Guess a secret whole number between two bounds; each wrong guess is answered "more" (the secret
 * is bigger) or "less".
 * Text: main##moreText##lessText[##buttonLabel], the label defaulting to "ok".
 * Args: key=value parts joined by "##", as in Simon: min and max (required, both included, any
 * size), tries (guesses allowed) and time (seconds, counted from the first guess); without tries or
 * time there is no such limit. Running out of either loses, and the button then offers a retry with
 * a new secret number. Example: min=1##max=1000##tries=10##time=60
 */
public class MoreOrLess extends Game {
    /**
     * Null when no timer runs; the null test in the guess listener keeps it to one timer per
     * round.
     */
    private CountDownTimer mTimer;

    @Override
    public void startGame() {
        // Each part is cut at its first '=', so a value may itself hold '='; "min=1##max=1000"
        // gives min -> 1 and max -> 1000. A part with no '=' makes substring(0, -1) throw.
        final Map<String, String> args = Stream.of(getArgs().split("##"))
                .collect(Collectors.toMap(x -> x.substring(0, x.indexOf('=')), x -> x.substring(x.indexOf('=') + 1)));
        // A missing min or max gives a null value here, and trim then throws NullPointerException.
        final BigInteger min = new BigInteger(args.get("min").trim());
        final BigInteger max = new BigInteger(args.get("max").trim());
        // 0 stands for no limit, both for the counter shown and for the decrement in the listener.
        final int tries = args.containsKey("tries") ? Integer.parseInt(args.get("tries").trim()) : 0;
        // Seconds as a float turned into milliseconds: "1.5" gives 1500, "60" gives 60000.
        final long time = args.containsKey("time") ? (long) (Float.parseFloat(args.get("time")) * 1000) : 0;

        final String[] texts = getText().split("##");
        // texts[1] and texts[2] are read at every wrong guess, so a short text fails here rather
        // than in the middle of a round.
        if (texts.length < 3) {
            throw new IllegalArgumentException("There should be 3 or 4 texts for the moreOrLess game and there was " + texts.length);
        }
        final Activity activity = getActivity();
        final TextView mainText = getRootView().findViewById(R.id.main_text);
        final LinearLayout bubble = getRootView().findViewById(R.id.bubble);
        // Posted to run after layout, when the bubble's width is known; before layout getWidth
        // returns 0.
        bubble.post(() -> setTextForMainText(texts[0], mainText, bubble.getWidth()));

        final PrefabEditText editText = new PrefabEditText(activity);
        // Signed input, as min and max may be negative.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editText.setMinEms(6);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final PrefabButtonWithCounters buttonWithCounters = new PrefabButtonWithCounters(activity);
        buttonWithCounters.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.addView(editText);
        linearLayout.addView(UtilityFunctions.putInsideBox(buttonWithCounters));
        bubble.addView(linearLayout);

        setMoreOrLessButton(editText, buttonWithCounters, texts, min, max, tries, time);
        // A boss level takes middle_bubble from the simple game activity, any other level from the
        // root view.
        UtilityFunctions.setDialogSize(bubble, (ScrollView) (isBoss() ? getSimpleGameActivity().findViewById(R.id.middle_bubble) : getRootView().findViewById(R.id.middle_bubble)));
        UtilityFunctions.setEditTextSize(bubble, editText, buttonWithCounters.getButton());
    }

    /**
     * Starts a round: a new secret number and full counters; the timer waits for the first guess.
     */
    private void setMoreOrLessButton(EditText editText, PrefabButtonWithCounters buttonWithCounters, String[] texts, BigInteger min, BigInteger max, int tries, long time) {
        final Activity activity = getActivity();
        final PrefabButton button = buttonWithCounters.getButton();
        final BigInteger secret = UtilityRandomString.randomWord(min, max);
        // A fresh counter each round, so a retry starts with all its tries; the atomic wrapper
        // lets the listener lambda change it.
        final AtomicInteger triesLeft = new AtomicInteger(tries);
        // Clears the last round's guess and its more/less hint.
        editText.setText("");
        editText.setHint(null);
        button.setText(texts.length > 3 ? texts[3] : OtherUtilityFunctions.getStringID(activity, "ok"));
        // The counters are shown only for the limits that exist.
        if (tries > 0) buttonWithCounters.setClicks(tries);
        if (time > 0) buttonWithCounters.setTimer(time);

        // Shared by the timer running out and the last try: the guess listener is replaced by the
        // retry one, so further guesses are ignored until the button starts a new round.
        final Runnable lose = () -> {
            cancelTimer();
            button.setText(OtherUtilityFunctions.getStringID(activity, "lost_retry"));
            button.setOnClickListener(v -> setMoreOrLessButton(editText, buttonWithCounters, texts, min, max, tries, time));
        };
        button.setOnClickListener(v -> {
            // Spaces are trimmed; then "" and "-" are ignored below while "-12" and "007" pass,
            // the latter read as 7.
            final String guess = editText.getText().toString().trim();
            // An empty or unfinished number is not a guess.
            if (!guess.matches("-?\\d+")) return;
            // The clock starts only at the first valid guess of a round, ticking every 100 ms to
            // update the counter.
            if (time > 0 && mTimer == null) {
                mTimer = new CountDownTimer(time, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        buttonWithCounters.setTimer(millisUntilFinished);
                    }

                    @Override
                    public void onFinish() {
                        buttonWithCounters.setTimer(0);
                        lose.run();
                    }
                }.start();
            }
            // Negative when the guess is below the secret, meaning the secret is bigger, so
            // texts[1] (the more text) is shown; with secret 70, guessing 50 shows the more text
            // and guessing 90 the less text.
            final int comparison = new BigInteger(guess).compareTo(secret);
            if (comparison == 0) {
                cancelTimer();
                // Removing the listener keeps further taps from completing the level a second
                // time.
                button.setOnClickListener(null);
                ViewUtilityFunctions.closeKeyboard(editText);
                onLevelComplete();
                return;
            }
            // The answer replaces the guess, e.g. "50 : More".
            editText.setText("");
            editText.setHint(guess + " : " + texts[comparison < 0 ? 1 : 2]);
            // The winning guess returned above, so only wrong guesses use a try: with tries=10 the
            // tenth wrong guess leaves 0 and loses.
            if (tries > 0) {
                final int left = triesLeft.decrementAndGet();
                buttonWithCounters.setClicks(left);
                if (left == 0) lose.run();
            }
        });
    }

    /**
     * Does nothing when no timer runs, so a win, a loss and onGameEnd may each call it.
     */
    private void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onGameEnd() {
        super.onGameEnd();
        // Stops a running timer from ending a round after the game is gone.
        cancelTimer();
    }
}
