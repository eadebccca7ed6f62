/*
 * Builds the main play screen: it inflates the layout, sizes texts from the root width once
 * measured, sets ad margins, wires two scroll arrows to the middle scroll view and loads the
 * current level from the shared game state. The arrow logic sits in one Runnable that both the
 * scroll listener and a layout-change listener run, so arrow visibility and fade follow both
 * scrolling and content size. A level-picker dialog takes a level number and, in some states, a
 * difficulty, then saves the difficulty and loads the level. The other public methods read views
 * through mRootView, so they need onCreateView to have run first.
 */
package xyz.aldelix.longestgameever2.Games;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.Games.LoadGames.UtilityFunctions;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.ViewUtilityFunctions;
import xyz.aldelix.longestgameever2.ads_related.AdsManager;
import xyz.aldelix.longestgameever2.custom_views.PercentLayoutHelper;
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;
import xyz.aldelix.longestgameever2.custom_views.PrefabEditText;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.Home;
import xyz.aldelix.longestgameever2.home.LevelLoader;
import xyz.aldelix.longestgameever2.home.TabFragment;

/**
 * The Game play fragment.
 * This fragment shows the texts and other views when loading levels and games.
 */
public class GamePlayFragment extends Fragment implements YouTubePlayer.OnInitializedListener, TabFragment {

    // Ratio of the remaining scroll distance to the arrow width from which the scroll arrows are fully opaque
    private static final float SCROLL_FULLY_VISIBLE = 0.20f;

    public static GamePlayFragment newInstance() {
        return new GamePlayFragment();
    }

    private View mRootView;
    private View.OnLayoutChangeListener mLayout;
    /**
     * Cached in onCreateView; while it is still null, setDefaultResetButton restarts the game
     * instead.
     */
    private Button mResetButton;
    /**
     * Shared arrow update, run on every scroll of the middle bubble and after each layout of the
     * bubble content.
     */
    private Runnable mOnScrollChangedListener;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached to the container here; the fragment machinery attaches the returned view.
        mRootView = inflater.inflate(R.layout.fragment_game_play, container, false);
        final GameState gameState = GameManager.getInstance().getGameState();

        final TextView mainText = mRootView.findViewById(R.id.main_text);
        mResetButton = mRootView.findViewById(R.id.reset_level_button);

        //We wait until the view has finished to measure it
        mRootView.post(() -> {
            //Sets the text size to about 4% of the root view width
            float textSize = mRootView.getWidth() * 0.04166f;
            mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            TextView levelN = mRootView.findViewById(R.id.level_number);
            levelN.setTextSize(TypedValue.COMPLEX_UNIT_PX, mRootView.getWidth() * 0.04444f);

            // The value is reused for both speaker labels at 5% of the width, e.g. 54 px on a 1080
            // px root.
            textSize = mRootView.getWidth() * 0.05f;

            TextView speakerTextLeft = mRootView.findViewById(R.id.speaker_pseudo_left);
            speakerTextLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            TextView speakerTextRight = mRootView.findViewById(R.id.speaker_pseudo_right);
            speakerTextRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            Button button = mRootView.findViewById(R.id.skip_button);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, mRootView.getWidth() * 0.04444f);

        });


        //When the player clicks on clickable links in the text, ex:
        //Check this link <a href="https://youtu.be/oHg5SJYRHA0">NyanCat</a>
        //A browser will be opened and take them to the page. Or maybe an "Open with" popup
        //Will be displayed if the user has the youtube app downloaded for example
        mainText.setMovementMethod(LinkMovementMethod.getInstance());

        final AdView adView = mRootView.findViewById(R.id.adView1);

        synchronized (adView) {
            final AdsManager am = gameState.getAdsManager();
            final boolean hasAds = am.hasAds();
            // Margins are set before the banner loads so the dialog layout already leaves room for
            // it, or uses the 10 dp no-ad margin.
            setAdMargins(hasAds);
            if (hasAds)
                am.loadAndSetAdsOnView(adView);
        }

        final View bottomBubble = mRootView.findViewById(R.id.bottom_bubble);
        bottomBubble.post(() -> {
            MarginLayoutParams p = (MarginLayoutParams) bottomBubble.getLayoutParams();
            // A negative top margin equal to the bubble's own height pulls it up over the view
            // above it by its full height.
            p.topMargin = -bottomBubble.getLayoutParams().height;
        });

        View selectLevel = mRootView.findViewById(R.id.select_level_button);
        selectLevel.setOnClickListener(v -> showChangeLevelDialog());

        final ScrollView middleBubble = mRootView.findViewById(R.id.middle_bubble);

        //We get the text view and we get the bottom (bottom from the parent) to check
        //If we can still scroll down
        final View bottom = middleBubble.getChildAt(middleBubble.getChildCount() - 1);

        final View topScroll = mRootView.findViewById(R.id.top_scroll);
        //On click, we scroll to the top of the scrollview
        topScroll.setOnClickListener(v -> middleBubble.setScrollY(0));

        final View bottomScroll = mRootView.findViewById(R.id.bottom_scroll);
        //On click, we scroll to the bottom of the scrollview
        bottomScroll.setOnClickListener(v -> {
            // Maximum scroll offset, the child's bottom plus padding minus the visible height:
            // 2000 + 20 − 800 gives 1220.
            int size = bottom.getBottom() + middleBubble.getPaddingBottom() - middleBubble.getHeight();
            middleBubble.setScrollY(size);
        });

        mOnScrollChangedListener = () -> {
            // Distance still hidden below: the maximum offset minus the current scroll; at scroll
            // 1000 in the example above, 220 px remain.
            int diffBottom = (bottom.getBottom()
                    + middleBubble.getPaddingBottom() - (middleBubble.getHeight()
                    + middleBubble.getScrollY()));

            // The bottom arrow width scales the fade of both arrows.
            int widthBottom = bottomScroll.getWidth();

            // An arrow shows only when more than 1 px is left to scroll in its direction.
            if (diffBottom > 1) {
                bottomScroll.setVisibility(View.VISIBLE);
                //The arrow fades out when the remaining scroll distance gets below
                //SCROLL_FULLY_VISIBLE of the arrow width (same for the top arrow underneath)
                float percentage = diffBottom * 1f / widthBottom;
                if (percentage < SCROLL_FULLY_VISIBLE) {
                    // Linear fade: with a 100 px arrow and 10 px left, percentage is 0.1 and alpha
                    // 0.1 × 5 = 0.5; from 20 px on the alpha stays 1.
                    bottomScroll.setAlpha(percentage * (1f /SCROLL_FULLY_VISIBLE));
                } else {
                    bottomScroll.setAlpha(1f);
                }
            } else {
                bottomScroll.setVisibility(View.GONE);
            }

            // The scroll offset is the distance back to the top.
            int diffTop = middleBubble.getScrollY();
            if (diffTop > 1) {
                topScroll.setVisibility(View.VISIBLE);
                float percentage = diffTop * 1f /widthBottom;
                if (percentage < SCROLL_FULLY_VISIBLE) {
                    topScroll.setAlpha(percentage * (1f /SCROLL_FULLY_VISIBLE));
                } else {
                    topScroll.setAlpha(1f);
                }
            } else {
                topScroll.setVisibility(View.GONE);
            }
        };
        // The lambda reads the field on each scroll, so it runs whatever Runnable the field holds
        // at that time.
        middleBubble.getViewTreeObserver().addOnScrollChangedListener(() -> mOnScrollChangedListener.run());


        final LinearLayout layout = mRootView.findViewById(R.id.bubble);

        // After each bubble layout the top arrow is hidden first, and the bottom arrow only shows
        // when the content is taller than the scroll view.
        layout.addOnLayoutChangeListener((v, left, top, right, bottom1, oldLeft, oldTop, oldRight, oldBottom) -> {
            topScroll.setVisibility(View.GONE);
            if (layout.getHeight() > middleBubble.getHeight()) {
                bottomScroll.setVisibility(View.VISIBLE);

                // Layout is requested on a later frame so the arrow just made visible gets
                // measured; the Runnable then sets both arrows for the current scroll position.
                bottomScroll.post(bottomScroll::requestLayout);
                mOnScrollChangedListener.run();
            } else {
                bottomScroll.setVisibility(View.GONE);
            }
        });

        // Fills the fresh view with the level saved in the game state, in its saved difficulty.
        LevelLoader.loadLevelRef(gameState.getLevelRef(), gameState.isGameEasyMode(), mRootView, 0, true);

        return mRootView;
    }

    public View getRootView() {
        return mRootView;
    }

    /**
     * The chosen mode sits in a one-element array so the lambdas can change it; it starts from the
     * saved mode and is written to the game state only when a valid level is confirmed.
     */
    private void showChangeLevelDialog() {
        GameState gameState = GameManager.getInstance().getGameState();
        final boolean[] isGameEasyMode = {gameState.isGameEasyMode()};

        // Highest reachable level for each mode, turned from stored refs into level numbers.
        final int maxLevelEasy = LevelLoader.getLevelFromRef(gameState.getMaxLevelRef(true), getContext());
        final int maxLevelNormal = LevelLoader.getLevelFromRef(gameState.getMaxLevelRef(false), getContext());

        final String message = OtherUtilityFunctions.getStringID(getContext(), "choose_level1");

        final PrefabDialog dialog = new PrefabDialog(getContext());

        dialog.setTitle(OtherUtilityFunctions.getStringID(getContext(), "choose_level_title"));
        dialog.setText(message + maxLevelEasy);
        dialog.setCancelable(true);
        // Mode buttons appear only when the game was finished once or the non-easy max level is
        // above 1; otherwise the dialog keeps the saved mode.
        if (gameState.hasFinishedGameOnce() ||
                maxLevelNormal > 1) {

            PrefabButton normalButton = new PrefabButton(getContext());
            normalButton.setText(OtherUtilityFunctions.getStringID(getContext(), "difficulty_normal"));

            // Each button takes 16% of the height and 48.5% of the width; the hard one starts at
            // 51.5%, leaving a 3% gap between them.
            PercentRelativeLayout.LayoutParams params = new PercentRelativeLayout.LayoutParams(0, 0);
            PercentLayoutHelper.PercentLayoutInfo info = params.getPercentLayoutInfo();
            info.heightPercent = 0.16f;
            info.widthPercent = 0.485f;
            normalButton.setLayoutParams(params);

            final PrefabButton hardButton = new PrefabButton(getContext());
            hardButton.setText(OtherUtilityFunctions.getStringID(getContext(), "difficulty_hard"));

            params = new PercentRelativeLayout.LayoutParams(0, 0);
            info = params.getPercentLayoutInfo();
            info.heightPercent = 0.16f;
            info.widthPercent = 0.485f;
            info.leftMarginPercent = 0.515f;
            hardButton.setLayoutParams(params);

            // Touching the button that is not selected swaps the highlights, flips the mode and
            // shows that mode's max level; touching the selected one changes nothing. Returning
            // false lets the touch go on to other handlers.
            View.OnTouchListener onTouchListener = (v, event) -> {
                if (isGameEasyMode[0] && v.equals(hardButton)) {
                    hardButton.setBackground(getContext().getResources().getDrawable(R.drawable.button_large_selected));
                    normalButton.setBackground(getContext().getResources().getDrawable(R.drawable.button_large_normal));

                    isGameEasyMode[0] = false;
                    dialog.setText(message + maxLevelNormal);
                } else if (!isGameEasyMode[0] && v.equals(normalButton)){
                    normalButton.setBackground(getContext().getResources().getDrawable(R.drawable.button_large_selected));
                    hardButton.setBackground(getContext().getResources().getDrawable(R.drawable.button_large_normal));

                    isGameEasyMode[0] = true;
                    dialog.setText(message + maxLevelEasy);
                }
                return false;
            };

            hardButton.setOnTouchListener(onTouchListener);
            normalButton.setOnTouchListener(onTouchListener);

            // Highlights the button of the saved mode and shows its max level.
            if (isGameEasyMode[0]) {
                normalButton.setBackground(getContext().getResources().getDrawable(R.drawable.button_large_selected));
                dialog.setText(message + maxLevelEasy);
            } else {
                hardButton.setBackground(getContext().getResources().getDrawable(R.drawable.button_large_selected));
                dialog.setText(message + maxLevelNormal);
            }

            PercentRelativeLayout layout = new PercentRelativeLayout(getContext());
            layout.addView(normalButton);
            layout.addView(hardButton);

            dialog.addViewBottom(layout);
        }

        final PrefabEditText edit = new PrefabEditText(getContext(), false);
        // Numeric keyboard for the level number.
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        edit.setMarginTop(0);
        final PrefabButton validateButton = new PrefabButton(getContext());

        // The OK button is 20% by 14% of the root width, e.g. 216 × 151 px on a 1080 px root.
        validateButton.setLayoutParams(new MarginLayoutParams((int) (mRootView.getWidth() * 0.2f), (int) (mRootView.getWidth() * 0.14f)));
        validateButton.setText(OtherUtilityFunctions.getStringID(getContext(), "ok"));


        LinearLayout viewBottom = new LinearLayout(getContext());
        viewBottom.setOrientation(LinearLayout.HORIZONTAL);

        viewBottom.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        viewBottom.addView(edit);

        viewBottom.addView(validateButton);

        dialog.addViewBottom(viewBottom);

        UtilityFunctions.setEditTextSize(viewBottom, edit, validateButton);

        validateButton.setOnClickListener(v -> {

            // The limit follows the mode selected when OK is pressed.
            final int maxLevel = isGameEasyMode[0] ? maxLevelEasy : maxLevelNormal;
            String result = edit.getText().toString();

            // One fixed code string unlocks a hidden achievement and keeps the dialog open instead
            // of loading a level.
            if (result.equals("01110100011000010111001101110100011010010110101101101111")) {
                dialog.setText(OtherUtilityFunctions.getStringID(getContext(), "choose_level_hidden_achievement") + message + maxLevel);
                GameManager.getInstance().getGameState().getAchievementManager().setNotIncrementalAchievementToCompleted("special8");
            } else if (!result.isEmpty() && result.charAt(0) != '0') { //Check if not empty && not starting with 0
                // At most 9 digits fits in an int, so parseInt cannot overflow; with max 15, "12"
                // loads level 12, while "20" or any ten-digit input shows the too-high message.
                if (result.length() <= 9 && Integer.parseInt(result) <= maxLevel) {
                    ViewUtilityFunctions.closeKeyboard(edit);
                    dialog.dismiss();
                    // The difficulty is saved before loading so the new level runs in the chosen
                    // mode.
                    gameState.setGameDifficultyMode(isGameEasyMode[0]);
                    LevelLoader.loadLevelWithAnimation(Integer.parseInt(result), isGameEasyMode[0], mRootView);
                } else {
                    dialog.setText(OtherUtilityFunctions.getStringID(getContext(), "choose_level3") + message + maxLevel);
                }
            } else {
                // Empty input or a leading zero gets a separate error text, so level 0 and padded
                // numbers are refused.
                dialog.setText(OtherUtilityFunctions.getStringID(getContext(), "choose_level2") + message + maxLevel);
            }
        });

        dialog.show();

    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean b) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Switches the screen to its no-ad layout: resets the margins, then hides the ad view and sets
     * its height to 0 on the UI thread.
     */
    public void removeAds() {
        setAdMargins(false);
        final View view = mRootView.findViewById(R.id.ad);
        synchronized (view) {
            ViewUtilityFunctions.getActivity(mRootView.getContext()).runOnUiThread(() -> {
                view.setVisibility(View.INVISIBLE);
                view.getLayoutParams().height = 0;
            });

            // When a bubble layout listener is stored, it is detached and the dialog layout's
            // bottom margin becomes the bottom bubble's height.
            if (mLayout != null) {
                mRootView.findViewById(R.id.bubble).removeOnLayoutChangeListener(mLayout);
                ((MarginLayoutParams) mRootView.findViewById(R.id.dialog_layout).getLayoutParams()).setMargins(0, 0, 0, mRootView.findViewById(R.id.bottom_bubble).getHeight());
            }
            mLayout = null;
        }
    }

    /**
     * With ads, the dialog layout keeps a bottom margin of the banner height and the ad view gets
     * the same negative top margin, which pulls it up into that space; without ads the margin is
     * 10 dp.
     */
    public void setAdMargins(boolean adEnabled) {
        if (adEnabled) {
            int margin = AdsManager.getAdViewHeightInPx(getActivity());
            MarginLayoutParams params = (MarginLayoutParams) mRootView.findViewById(R.id.dialog_layout).getLayoutParams();
            params.bottomMargin = margin;
            MarginLayoutParams adViewParams = (MarginLayoutParams) mRootView.findViewById(R.id.ad).getLayoutParams();
            adViewParams.topMargin = -margin;
        } else {
            ((MarginLayoutParams) mRootView.findViewById(R.id.dialog_layout).getLayoutParams())
                    .bottomMargin = ViewUtilityFunctions.convertDpToPx(getContext(), 10.0f);
        }
    }

    /**
     * Shows the reset button and returns it so the caller can attach its own click handler.
     */
    public Button getResetLevelButton() {
        final Button button = mRootView.findViewById(R.id.reset_level_button);
        button.setVisibility(View.VISIBLE);
        return button;
    }

    public void hideResetLevelButton() {
        final Button button = mRootView.findViewById(R.id.reset_level_button);

        //The visibility has to be changed on the UI thread
        ViewUtilityFunctions.getActivity(getContext()).runOnUiThread(() -> {

            button.setVisibility(View.GONE);
        });

        button.setOnClickListener(null);
    }

    /**
     * Restores the standard reset action, which asks for confirmation first.
     */
    public void setDefaultResetButton() {
        if (mResetButton == null) {
            Home.restartGame(getContext());
            return;
        }
        mResetButton.setVisibility(View.VISIBLE);

        mResetButton.setOnClickListener(view1 -> {
            GameState gameState = GameManager.getInstance().getGameState();

            final PrefabDialog dialog = new PrefabDialog(getContext());
            dialog.setText(OtherUtilityFunctions.getStringID(getContext(), "default_reset_button"));
            dialog.setPositiveButton(v -> {
                // At the max level a different set of saved values is reset; in both cases the
                // level stored in the state is then reloaded with animation.
                if (gameState.isMaxLevel()) {
                    gameState.resetSavedValuesMaxLevel();
                } else {
                    gameState.resetSavedValuesOpenApp();
                }

                LevelLoader.loadLevelRefWithAnimation(gameState.getLevelRef(), gameState.isGameEasyMode(), mRootView);
            });

            dialog.setNegativeButton();
            dialog.setCancelable(true);
            dialog.show();
        });
    }

    @Override
    public void onTabSelected(boolean isPressingItself) {
        // The screen is reported to analytics only when the tab was pressed while already
        // selected.
        if (isPressingItself) {
            GameManager.getInstance().getGameState().getFirebaseAnalytics().setCurrentScreen(requireActivity(), "GamePlayFragment", null /* class override */);
        }
    }
}
