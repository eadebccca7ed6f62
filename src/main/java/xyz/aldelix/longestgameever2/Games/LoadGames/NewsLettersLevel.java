/*
 * Shows an information level made of text, an optional newsletter toggle, an optional continue
 * button and an optional go-to-hard-levels button. startGame evaluates the "##"-separated text,
 * splits its first part at the "@newsletterButton" marker and adds the views to the bubble layout
 * in that order. A posted step then sets the texts at the bubble's width and sizes the dialog to
 * its scroll view. The toggle reads and writes the newsletter flag in the shared GameState.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.app.Activity;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.home.GameState;

public class NewsLettersLevel extends Game {

    private final static String NEWSLETTER_NAME = "@newsletterButton";
    /**
     * Set by the constructor; when true, a button leading to the hard levels is added.
     */
    private final boolean mShowGoToHardButton;

    public NewsLettersLevel(boolean showGoToHardLevelsButton) {
        mShowGoToHardButton = showGoToHardLevelsButton;
    }

    @Override
    public void startGame() {
        removeResetButton();

        final Activity activity = getActivity();
        final GameState gameState = GameManager.getInstance().getGameState();

        TextView textView = getRootView().findViewById(R.id.main_text);
        LinearLayout bubbleLayout = getRootView().findViewById(R.id.bubble);
        // After evaluation, the first part is the text to show and the second is the continue
        // button's label.
        String[] buttonsText = UtilityFunctions.evalText(getText(), activity).split("##");

        String stringToShow = buttonsText[0];
        String additionalContentToShow = null;
        TextView additionalContent = null;

        //Manage newsletter
        int indexNewsLetter = buttonsText[0].indexOf(NEWSLETTER_NAME);
        // Text before the marker goes to the main text and text after it to a second TextView
        // placed after the toggle, e.g. "Hi@newsletterButtonMore" shows "Hi", then the toggle,
        // then "More".
        if (indexNewsLetter >= 0) {
            stringToShow = buttonsText[0].substring(0, indexNewsLetter);
            additionalContentToShow = buttonsText[0].substring(indexNewsLetter + NEWSLETTER_NAME
                    .length());

            final Button newsLetterButton = new PrefabButton(activity);
            // A green "unsubscribe" label when subscribed and a red "subscribe" label when not;
            // the click handler flips the flag and updates the label the same way.
            if (gameState.isNewslettersEnabled()) {
                newsLetterButton.setText(OtherUtilityFunctions.getStringID(activity, "newsletter_button_unsubscribe"));
                newsLetterButton.setTextColor(Color.GREEN);
            } else {
                newsLetterButton.setText(OtherUtilityFunctions.getStringID(activity, "newsletter_button_subscribe"));
                newsLetterButton.setTextColor(Color.RED);
            }
            newsLetterButton.setOnClickListener(view -> {
                boolean newsletterEnabled = !gameState.isNewslettersEnabled();

                if (newsletterEnabled) {
                    newsLetterButton.setText(OtherUtilityFunctions.getStringID(activity, "newsletter_button_unsubscribe"));
                    newsLetterButton.setTextColor(Color.GREEN);
                } else {
                    newsLetterButton.setText(OtherUtilityFunctions.getStringID(activity, "newsletter_button_subscribe"));
                    newsLetterButton.setTextColor(Color.RED);
                }
                gameState.setNewslettersEnabled(newsletterEnabled);

            });
            bubbleLayout.addView(newsLetterButton);

            additionalContent = new TextView(activity);
            // Takes the main text's colours here; its size is copied in the posted step, after the
            // main text has been laid out.
            additionalContent.setTextColor(textView.getTextColors());

            bubbleLayout.addView(additionalContent, new PercentRelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Without a non-zero next reference there is no continue button and buttonsText[1] is
        // never read.
        if (getNextRef() != 0) {
            Button button = new PrefabButton(activity);
            button.setOnClickListener(view -> onLevelComplete());
            button.setText(buttonsText[1]);

            bubbleLayout.addView(button);
        }

        if (mShowGoToHardButton)
            addGoToHardLevelsButton(bubbleLayout, getRootView(), gameState);

        // Effectively final copies, so the posted lambda can capture them.
        String finalStringToShow = stringToShow;
        String finalAdditionalContentToShow = additionalContentToShow;
        TextView finalAdditionalContent = additionalContent;
        // Posted so bubbleLayout has a width to wrap the text against.
        bubbleLayout.post(() -> {
            setTextForMainText(finalStringToShow, textView, bubbleLayout.getWidth());

            if (finalAdditionalContentToShow != null) {
                // The size is copied in pixels, so the extra text matches the main text.
                finalAdditionalContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView
                        .getTextSize());
                // Makes links in the extra text clickable.
                finalAdditionalContent.setMovementMethod(LinkMovementMethod.getInstance());

                setTextForMainText(finalAdditionalContentToShow, finalAdditionalContent, bubbleLayout.getWidth());
            }

            // Runs after both texts are set, so the dialog is sized to fit them.
            UtilityFunctions.setDialogSize(bubbleLayout, (ScrollView) getRootView().findViewById(R.id.middle_bubble));
        });
    }

}
