/*
 * Builds a two-player code exchange in the level bubble: one row turns a friend's typed name into
 * a code, and the other accepts the code that completes the level. The player's stored name and
 * each typed name go through UtilityFunctions.evalAnswer. A code is getMD5 of that evaluated
 * answer joined with the level args, so the code shown for a name is exactly the code the named
 * player must enter. Both click handlers use values computed once in startGame.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.ViewUtilityFunctions;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;
import xyz.aldelix.longestgameever2.custom_views.PrefabEditText;

public class CollabFriend extends Game {

    @Override
    public void startGame() {
        TextView mainText = getRootView().findViewById(R.id.main_text);
        LinearLayout dialog = getRootView().findViewById(R.id.bubble);
        // Posted so the bubble has been laid out and getWidth() returns its real width instead of
        // 0 when the text is sized.
        dialog.post(() -> setTextForMainText(getText(), mainText, dialog.getWidth()));
        Context context = mainText.getContext();

        // First row: the field for the friend's name and the button that reveals that friend's
        // code.
        PrefabEditText pseudoEditText = new PrefabEditText(context);
        pseudoEditText.setHint(OtherUtilityFunctions.getStringID(context, "collabfriend6"));
        pseudoEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        pseudoEditText.setMinEms(6);
        pseudoEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        pseudoEditText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(pseudoEditText, 0);

        PrefabButton pseudoButton = new PrefabButton(context);
        pseudoButton.setText(OtherUtilityFunctions.getStringID(context, "collabfriend5"));
        pseudoButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View vWrappedPseudoButton = UtilityFunctions.putInsideBox(pseudoButton);

        LinearLayout lEditAndButton = new LinearLayout(context);
        lEditAndButton.setOrientation(LinearLayout.HORIZONTAL);
        lEditAndButton.addView(pseudoEditText);
        lEditAndButton.addView(vWrappedPseudoButton);

        dialog.addView(lEditAndButton);

        // The player's own name is read and evaluated only once here, so a later change to the
        // stored name does not change pseudoAnswer or answerEval for this screen.
        String pseudo = GameManager.getInstance().getGameState().getPseudo();
        String pseudoAnswer = UtilityFunctions.evalAnswer(pseudo);

        pseudoButton.setOnClickListener(v -> {
            String pseudoFriend = pseudoEditText.getText().toString();
            String pseudoFriendAnswer = UtilityFunctions.evalAnswer(pseudoFriend);
            // When the typed name evaluates to the player's own answer, only collabfriend1 is
            // shown and no code is revealed, so a player cannot get their own code this way;
            // otherwise the message embeds the typed name and getMD5(friend answer + args), which
            // equals that friend's own answerEval.
            String textWhenFriendAnsweredPseudo = (pseudoFriendAnswer.equals(pseudoAnswer)) ? OtherUtilityFunctions.getStringID(context, "collabfriend1") : OtherUtilityFunctions.getStringID(context, "collabfriend2") + pseudoFriend + OtherUtilityFunctions.getStringID(context, "collabfriend3") + UtilityFunctions.getMD5(pseudoFriendAnswer + getArgs()) + OtherUtilityFunctions.getStringID(context, "collabfriend4");


            PrefabDialog dialog1 = new PrefabDialog(context);

            dialog1.setText(textWhenFriendAnsweredPseudo);
            dialog1.setCancelable(true);
            dialog1.setPositiveButton();
            dialog1.show();
        });

        UtilityFunctions.setEditTextSize(dialog, pseudoEditText, pseudoButton);

        // Second row: the code field that is checked against answerEval.
        PrefabEditText md5EditText = new PrefabEditText(context);
        md5EditText.setHint(OtherUtilityFunctions.getStringID(context, "collabfriend8"));
        md5EditText.setInputType(InputType.TYPE_CLASS_TEXT);
        md5EditText.setMinEms(6);
        md5EditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        md5EditText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (imm != null) imm.showSoftInput(md5EditText, 0);

        PrefabButton button = new PrefabButton(context);
        button.setText(OtherUtilityFunctions.getStringID(context, "ok"));
        button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View vWrappedButton = UtilityFunctions.putInsideBox(button);

        LinearLayout lAnswerAndButton = new LinearLayout(context);
        lAnswerAndButton.setOrientation(LinearLayout.HORIZONTAL);
        lAnswerAndButton.addView(md5EditText);
        lAnswerAndButton.addView(vWrappedButton);

        // Example: if the player's name evaluates to A and args are B, the accepted code is getMD5
        // of the string AB, the same code a friend sees after typing this player's name.
        String answerEval = UtilityFunctions.getMD5(pseudoAnswer + getArgs());
        dialog.addView(lAnswerAndButton);

        button.setOnClickListener(v -> {
            // Compared with String.equals, so the entered code must match exactly, with no
            // trimming or case folding.
            if (md5EditText.getText().toString().equals(answerEval)) {
                ViewUtilityFunctions.closeKeyboard(md5EditText);
                // The keyboard is closed and the answered-question count is incremented before
                // onLevelComplete moves on.
                GameManager.getInstance().getGameState().getAchievementManager().addQuestionAnswered();
                onLevelComplete();
            } else {
                PrefabDialog dialog1 = new PrefabDialog(context);

                dialog1.setText(OtherUtilityFunctions.getStringID(context, "collabfriend7"));
                dialog1.setCancelable(true);
                dialog1.setPositiveButton();
                dialog1.show();
            }
        });

        UtilityFunctions.setEditTextSize(dialog, md5EditText, button);

        ScrollView scrollView = getRootView().findViewById(R.id.middle_bubble);
        UtilityFunctions.setDialogSize(dialog, scrollView);
    }
}
