/*
 * Shows a question with several buttons, where only one button advances the level and each other
 * button opens a dialog. The text is first evaluated by UtilityFunctions.evalText and then split
 * on "##": the question, the correct button's label, and then three strings per wrong button
 * (label, dialog message, dialog button label). The args give the 1-based position of the correct
 * button and default to 1.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;

public class ButtonsChoice extends Game {
    @Override
    public void startGame() {
        removeResetButton();
        final Context context = getRootView().getContext();
        TextView text = getRootView().findViewById(R.id.main_text);
        final LinearLayout bubble = getRootView().findViewById(R.id.bubble);

        String[] parts = UtilityFunctions.evalText(getText(), getRootView().getContext()).split("##");
        bubble.post(() -> setTextForMainText(parts[0], text, bubble.getWidth()));
        final int correctBT = getArgs().isEmpty()?1:Integer.parseInt(getArgs());
        //buttons count = ((count of all strings - 2) / 3) + 1
        int buttonsCount = ((parts.length - 2) / 3) + 1;
        if(correctBT < 1) {
            throw new IllegalArgumentException("Correct button position is impossible, " +
                    "should be between (included) 1 and totalNumberOfButtons. Value was: " + correctBT);
        }
        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        final List<PrefabButton> uiButtons = new ArrayList<>(buttonsCount);
        // With 8 parts there are (8 - 2) / 3 + 1 = 3 buttons, one correct and two wrong.
        for(int i = 0; i < buttonsCount; i++) {
            final PrefabButton button = new PrefabButton(context);
            button.setLayoutParams(params);
            if (i+1 == correctBT) {
                button.setText(parts[1]);
                final View.OnClickListener listener = v -> {
                    // The level completes only when a next level reference is set, that is, when
                    // it is non-zero.
                    if (getNextRef() != 0) {
                        onLevelComplete();
                    }
                };
                // The correct button becomes clickable only 650 ms after it is built.
                bubble.postDelayed(() -> button.setOnClickListener(listener), 650L);
            } else {
                // Wrong buttons after the correct one move back by one group so the text groups
                // stay consecutive. With correctBT 2 and three buttons, i=0 reads parts[2..4] and
                // i=2 reads parts[5..7].
                int idx = i>=(correctBT-1)?i-1:i;
                final int textIndex = 2 + (3 * idx);
                button.setText(parts[textIndex]);
                button.setOnClickListener(v -> {
                    PrefabDialog dialog = new PrefabDialog(context);
                    dialog.setText(parts[textIndex + 1]);
                    dialog.setPositiveButton(parts[textIndex + 2]);
                    // The dialog is not cancelable, so the player must press its button to close
                    // it.
                    dialog.setCancelable(false);
                    dialog.show();
                });
            }
            uiButtons.add(button);
            bubble.addView(button);
        }
        UtilityFunctions.setDialogSize(bubble, getRootView().findViewById(R.id.middle_bubble));
    }
}
