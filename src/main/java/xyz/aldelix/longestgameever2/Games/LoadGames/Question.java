/*
 * Poses a question from the level text and checks the typed answer against a number, a string or a
 * regular expression built from the level args. Text and args are split on "##": the first text
 * part is the question, and later parts hold the expected answer, the wrong-answer message and
 * button labels, while later args parts choose the answer type and declare random variables.
 * Variables are substituted into both question and answer, and the answer is then computed once
 * through evalFunctions and eval or through UtilityFunctions.evalAnswer. The click listener
 * compares the input with that precomputed value, and each wrong answer restarts the game state's
 * wrong-answer timer.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.GetterValues;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.ViewUtilityFunctions;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.custom_views.PrefabButtonWithCounters;
import xyz.aldelix.longestgameever2.custom_views.PrefabEditText;
import xyz.aldelix.longestgameever2.home.GameState;

public class Question extends Game {
    public static final int SECONDS_BETWEEN_WRONG_ANSWERS = 10;
    public static final int UNLOCK_SPECIAL_3 = 50;
    /**
     * Key under which the generated variable values are stored in the level data map, so the same
     * values return on app load or at max level.
     */
    private static final String NAME_DATA = "question_variables";
    /**
     * Set in startGame and read by the click listener and by onGameEnd, which closes the
     * dictionary only when startGame opened it.
     */
    private boolean mIsScrabble;

    @Override
    public void startGame() {
        Activity activity = getActivity();
        View view = getRootView();
        String[] textTotal = getText().split("##");
        String[] argsTotal = getArgs().split("##");
        String text = textTotal[0];
        boolean textOfAnswer;
        // When the first args part is empty, the expected answer is taken from the second text
        // part instead.
        String args = argsTotal[0].isEmpty() ? textTotal[1] : argsTotal[0];
        boolean isRegex = args.contains("@regex"), hasVariables;
        mIsScrabble = isRegex && args.contains("@scrabble");
        // The answer is compared as text when args[0] is empty, when a second args part equals
        // "string", or for regex answers; for example, "3+4##int" or a bare "3+4" gives a numeric
        // answer, and "abc##string" gives a text one.
        textOfAnswer = !(!argsTotal[0].isEmpty() && (argsTotal.length <= 1 || argsTotal[1].equals("int") || !argsTotal[1].equals("string"))) || isRegex;
        hasVariables = argsTotal.length > 2;
        if (mIsScrabble) {
            args = args.replace("@scrabble", "");
            UtilityFunctions.openDictionary(activity);
        }
        if (hasVariables) {
            // Variable specs are separated by "¦" and each holds "low;high"; all whitespace is
            // removed first.
            String[] tempView = argsTotal[2].replaceAll("\\s+", "").split("¦");
            int length = tempView.length;
            Random random = GetterValues.RANDOM;
            String name, value;
            double multi;
            // Saved values, when found, replace fresh random draws so the question does not change
            // between sessions; boss levels never reuse or store them.
            List<String> savedVariable = retrieveVariables(isBoss(), isOnAppLoad());
            List<String> randomizedVariable = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                if (savedVariable == null) {
                    String[] temp = tempView[i].split(";");
                    if (textOfAnswer) {
                        if (temp[0].charAt(0) >= '0' && temp[0].charAt(0) <= '9') {
                            multi = random.nextDouble();
                            // Draws a long uniformly in [low, high] inclusive: for "1;6" and
                            // nextDouble 0.5 this is (6 + 1 - 1) * 0.5 = 3, plus 1 gives 4.
                            value = "" + ((long) ((Long.parseLong(temp[1]) + 1 - Long.parseLong(temp[0])) * multi) + Long.parseLong(temp[0]));
                        } else {
                            // A text spec whose low bound does not start with a digit yields a
                            // random word from the range between the two bounds, converted to and
                            // from BigInteger.
                            value = UtilityRandomString.BigIntegerToString(UtilityRandomString.randomWord(UtilityRandomString.StringToBigInteger(temp[0]), UtilityRandomString.StringToBigInteger(temp[1])));
                        }
                    } else {
                        // Numeric answers always use the inclusive integer draw, so both bounds
                        // must parse as longs.
                        value = "" + ((long) (((Long.parseLong(temp[1])) + 1 - Long.parseLong(temp[0])) * random.nextDouble()) + Long.parseLong(temp[0]));
                    }
                    randomizedVariable.add(value);
                } else
                    value = savedVariable.get(i);
                // Placeholders are numbered from 1, so the first spec fills "¦var1" in both the
                // question and the answer.
                name = "¦var" + (i + 1);
                text = text.replaceAll(name, value);
                args = args.replaceAll(name, value);
            }
            // Only fresh draws are saved, so values read back from storage are not written again.
            if (savedVariable == null)
                saveVariables(isBoss(), randomizedVariable);
        }
        Pattern pattern = null;
        if (isRegex) {
            // The pattern runs from just after the seven-character "@regex/" through the "$"
            // before the closing "/": "@regex/^ab+$/" yields "^ab+$".
            int x = args.indexOf("@regex/") + 7;
            pattern = Pattern.compile(args.substring(x, args.indexOf("$/", x) + 1));
            // Nulling args skips evalFunctions, because regex answers are matched directly against
            // the input.
            args = null;
        }
        if (args != null) {
            // An md5 result is compared as text, so its presence forces a text answer whatever
            // type the args declared.
            if (args.contains("md5(")) {
                textOfAnswer = true;
            }
            args = evalFunctions(args);
        }
        TextView mainText = view.findViewById(R.id.main_text);
        LinearLayout bubble = view.findViewById(R.id.bubble);
        String finalText = text;
        // Posted so the bubble has been laid out and its width is known before the question text
        // is sized.
        bubble.post(() -> setTextForMainText(finalText, mainText, bubble.getWidth()));
        String answerString = null;
        long answerLong = 0;
        // Numeric answers are evaluated once and rounded to the nearest long; text answers go
        // through evalAnswer, which the listener also applies to the input.
        if (!textOfAnswer)
            answerLong = Math.round(eval(args));
        else
            answerString = UtilityFunctions.evalAnswer(args);
        PrefabEditText editText = new PrefabEditText(activity);
        int noAnswerArgsIndex = 2;
        if (textOfAnswer)
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        else
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);

        // A non-empty args[0] means textTotal[1] is not the answer, so every later text part moves
        // down by one place.
        if (!argsTotal[0].isEmpty()) {
            noAnswerArgsIndex--;
        }
        String falseAnswerText;
        // With args[0] set, the wrong-answer message is textTotal[1], the dialog OK label
        // textTotal[2] and the button label textTotal[3]; with args[0] empty, each of these moves
        // up one place, and any missing part falls back to a string resource.
        if (textTotal.length >= ++noAnswerArgsIndex) {
            falseAnswerText = textTotal[noAnswerArgsIndex - 1];
        } else {
            falseAnswerText = OtherUtilityFunctions.getStringID(activity, "question_false_answer");
        }
        String okString;
        if (textTotal.length >= ++noAnswerArgsIndex) {
            okString = textTotal[noAnswerArgsIndex - 1];
        } else {
            okString = OtherUtilityFunctions.getStringID(activity, "ok");
        }
        editText.setMinEms(6);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, 0);
        }
        PrefabButtonWithCounters btnWithBox = new PrefabButtonWithCounters(activity);
        btnWithBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View box = UtilityFunctions.putInsideBox(btnWithBox);
        PrefabButton button = btnWithBox.getButton();
        button.setText(textTotal.length >= noAnswerArgsIndex + 1 ? textTotal[noAnswerArgsIndex] : OtherUtilityFunctions.getStringID(activity, "ok"));
        int count = 0;
        // A one-element array lets the anonymous listener increment the wrong-answer count, which
        // starts at zero on each startGame.
        final int[] countFalseAnswers = {count};
        final boolean finalTextOfAnswer = textOfAnswer, finalIsRegex = isRegex;
        final Pattern finalPattern = pattern;
        final String finalAnswerString = answerString;
        final long finalAnswerLong = answerLong;
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.addView(editText);
        linearLayout.addView(box);
        bubble.addView(linearLayout);
        GameState gameState = GameManager.getInstance().getGameState();
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String answer = editText.getText().toString();
                // Regex answers must fully match the pattern and, for scrabble, also pass the word
                // check; text answers must equal the precomputed string after evalAnswer; numeric
                // input longer than 15 characters counts as Long.MAX_VALUE instead of being
                // parsed, so typing "42" passes only when the answer is 42.
                if (finalIsRegex ? finalPattern.matcher(answer).matches() && (!mIsScrabble || UtilityFunctions.isScrabble(UtilityFunctions.evalAnswer(answer))) : (finalTextOfAnswer ? finalAnswerString.equals(UtilityFunctions.evalAnswer(answer)) : (answer.length() > 0 && (answer.length() > 15 ? Long.MAX_VALUE : Long.parseLong(answer)) == finalAnswerLong))) {
                    ViewUtilityFunctions.closeKeyboard(editText);
                    gameState.getAchievementManager().addQuestionAnswered();
                    onLevelComplete();
                } else {
                    // The special3 achievement is set exactly on the 50th wrong answer in this
                    // game, not on later ones.
                    if (++countFalseAnswers[0] == UNLOCK_SPECIAL_3) {
                        gameState.getAchievementManager().setNotIncrementalAchievementToCompleted("special3");
                    }
                    UtilityFunctions.displayQuestionFalseDialog(activity, falseAnswerText, okString);
                    // Each wrong answer starts a fresh 10-second wrong-answer timer on the button
                    // and passes this listener back to it.
                    gameState.startTimerAfterWrongAnswer(SECONDS_BETWEEN_WRONG_ANSWERS, btnWithBox, this);
                }
            }
        };
        // The button gets its listener through the game state's wrong-answer timer, which starts
        // from the game state's stored value rather than the 10-second penalty.
        gameState.startTimerAfterWrongAnswer(gameState.getTimerAfterWrongAnswer(), btnWithBox, onClickListener);
        ScrollView scrollView = getRootView().findViewById(R.id.middle_bubble);
        UtilityFunctions.setDialogSize(bubble, scrollView);
        UtilityFunctions.setEditTextSize(bubble, editText, button);
    }

    /**
     * Replaces each "length(...)" with the character count of its contents, then each "md5(...)"
     * with the hash of its lower-cased contents. Lengths are resolved first, so a length inside
     * md5 is settled before hashing, and replace swaps every identical occurrence at once. For
     * "length(abc)+1", index is 0 and the ")" is at 10, so 10 - 0 - 7 = 3, giving "3+1".
     */
    private static String evalFunctions(String args) {
        int index;
        do {
            index = args.indexOf("length(");
            if (index != -1) {
                int indexOfEnd = args.indexOf(")", index);
                String length = args.substring(index, indexOfEnd + 1);
                args = args.replace(length, "" + (indexOfEnd - index - 7));
            }
        } while (index != -1);
        do {
            index = args.indexOf("md5(");
            if (index != -1) {
                String temp = args.substring(index, args.indexOf(")", index) + 1);
                // Lower-casing uses a fixed locale, so the hashed text does not depend on the
                // device language.
                args = args.replace(temp, UtilityFunctions.getMD5(temp.substring(4, temp.length() - 1).toLowerCase(Locale.FRANCE)));
            }
        } while (index != -1);
        return args;
    }

    /**
     * Recursive-descent evaluator: an expression is terms joined by + and -, a term is factors
     * joined by *, / and %, and a factor is a signed factor, a parenthesised expression, a number,
     * or a lower-case function applied to a factor, each optionally raised with ^. For "2+3*4",
     * the term 3*4 is parsed first, giving 14.
     */
    private static double eval(final String str) {
        return new Object() {
            int pos = -1, ch;

            void nextChar() {
                // ch becomes -1 past the end of the string, which matches no character the parser
                // eats.
                ch = (++pos < str.length()) ? str.charAt(pos) : -1;
            }

            boolean eat(int charToEat) {
                while (ch == ' ') nextChar();
                if (ch == charToEat) {
                    nextChar();
                    return true;
                }
                return false;
            }

            double parse() {
                nextChar();
                double x = parseExpression();
                // Characters left over after a full expression throw, so "2 3" is rejected.
                if (pos < str.length()) throw new RuntimeException("Unexpected: " + (char) ch);
                return x;
            }

            double parseExpression() {
                double x = parseTerm();
                for (; ; ) {
                    if (eat('+')) x += parseTerm();
                    else if (eat('-')) x -= parseTerm();
                    else return x;
                }
            }

            double parseTerm() {
                double x = parseFactor();
                for (; ; ) {
                    if (eat('*')) x *= parseFactor();
                    else if (eat('/')) x /= parseFactor();
                    else if (eat('%')) x %= parseFactor();
                    else return x;
                }
            }

            double parseFactor() {
                if (eat('+')) return parseFactor();
                // A leading minus applies to the whole power that follows, so "-2^2" gives -4.
                if (eat('-')) return -parseFactor();
                double x;
                int startPos = this.pos;
                if (eat('(')) {
                    x = parseExpression();
                    eat(')');
                } else if ((ch >= '0' && ch <= '9') || ch == '.') {
                    while ((ch >= '0' && ch <= '9') || ch == '.') nextChar();
                    x = Double.parseDouble(str.substring(startPos, this.pos));

                } else if (ch >= 'a' && ch <= 'z') {
                    while (ch >= 'a' && ch <= 'z') nextChar();
                    String func = str.substring(startPos, this.pos);
                    x = parseFactor();
                    // Trigonometric functions take degrees; "e" is the exponential and "ln" the
                    // natural log.
                    if (func.equals("sqrt")) x = Math.sqrt(x);
                    else if (func.equals("sin")) x = Math.sin(Math.toRadians(x));
                    else if (func.equals("cos")) x = Math.cos(Math.toRadians(x));
                    else if (func.equals("tan")) x = Math.tan(Math.toRadians(x));
                    else if (func.equals("ln")) x = Math.log(x);
                    else if (func.equals("e")) x = Math.exp(x);
                    else throw new RuntimeException("Unknown function: " + func);
                } else {
                    throw new RuntimeException("Unexpected: " + (char) ch);
                }

                // The ^ operator recurses into parseFactor, so it is right-associative: "2^3^2" is
                // 2^9 = 512.
                if (eat('^')) x = Math.pow(x, parseFactor());

                return x;
            }
        }.parse();
    }

    @Override
    public void onGameEnd() {
        super.onGameEnd();
        // Closes the dictionary that startGame opened for scrabble answers, after the base
        // cleanup.
        if (mIsScrabble) {
            UtilityFunctions.closeDictionary();
        }
    }

    /**
     * Returns the saved variable list only at max level or on app load, read from that case's
     * level-data map, with max level taking precedence when both hold; null means new values must
     * be drawn.
     */
    private static List<String> retrieveVariables(boolean isBoss, boolean isOnAppLoad) {
        if (isBoss) return null;
        GameState gameState = GameManager.getInstance().getGameState();
        if (gameState.isMaxLevel() || isOnAppLoad) {
            Map<String, Object> map = gameState.isMaxLevel() ? gameState.getLevelDataMaxLevel() : gameState.getLevelDataAppOpen();
            if (map.containsKey(NAME_DATA)) {
                return (List<String>) map.get(NAME_DATA);
            }
        }
        return null;
    }

    private static void saveVariables(boolean isBoss, List<String> variables) {
        // Boss levels never store variables, which matches retrieveVariables never returning them
        // for bosses.
        if (isBoss) return;
        Map<String, Object> map = new HashMap<>();
        map.put(NAME_DATA, variables);
        GameState gameState = GameManager.getInstance().getGameState();
        gameState.saveLevelData(map);
    }
}
