/*
 * Shows the level text and completes the level when the player taps the dialog, the bubble or the
 * text, with no reset button offered. Taps count only when getNextRef() is non-zero.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout;

public class Speak extends Game {
    public static final int MILLIS_MINIMUM_TO_PASS_LEVEL = 500;

    @Override
    public void startGame() {
        removeResetButton();
        TextView mainText = getRootView().findViewById(R.id.main_text);

        LinearLayout bubble = getRootView().findViewById(R.id.bubble);
        PercentRelativeLayout dialogLayout = getRootView().findViewById(R.id.dialog_layout);
        ScrollView scrollView = getRootView().findViewById(R.id.middle_bubble);
        // Posted so the bubble's width is known before the text is sized and the dialog is
        // resized.
        bubble.post(() -> {
            setTextForMainText(getText(), mainText, bubble.getWidth());
            UtilityFunctions.setDialogSize(bubble, scrollView);

        });
        View.OnClickListener listener = v -> {
            if (getNextRef() != 0) {
                onLevelComplete();
                // Listeners are removed after completing, so later taps cannot complete the level
                // again.
                dialogLayout.setOnClickListener(null);
                bubble.setOnClickListener(null);
                mainText.setOnClickListener(null);
            }
        };
        // Clicks are only accepted after a short delay
        bubble.postDelayed(() -> {
            dialogLayout.setOnClickListener(listener);
            mainText.setOnClickListener(listener);
            bubble.setOnClickListener(listener);
        }, 650L);
    }

}
