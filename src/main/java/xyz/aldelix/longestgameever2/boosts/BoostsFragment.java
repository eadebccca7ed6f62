/*
 * Shows the boosts tab. Until enough bosses are defeated it shows only a locked message with the
 * number still needed. Once the threshold is met, it builds the boost slots, the quest list and
 * three circuit packs that are bought with coins. The full layout is built at most once per
 * fragment instance, guarded by a flag, and the public updateBossDefeated can be run again to
 * unlock it. Each purchase opens a confirmation dialog that checks the coin balance again before
 * it deducts coins and adds circuits. onTabSelected passes the selection state to the boost
 * manager and shows the quest help popup the first time the unlocked tab is selected, remembered
 * in default shared preferences.
 */
package xyz.aldelix.longestgameever2.boosts;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.ViewUtilityFunctions;
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.Home;
import xyz.aldelix.longestgameever2.home.TabFragment;
import xyz.aldelix.longestgameever2.online_related.SaveFirebaseAnalytics;
import xyz.aldelix.longestgameever2.online_related.TimeHelper;

public class BoostsFragment extends Fragment implements TabFragment {
    /**
     * HTML snippets appended after a number and rendered through ViewUtilityFunctions.setTextHTML;
     * the width percentages size the inline image next to the text.
     */
    private static final String COIN_HTML_IMAGE = " <img src=\"coin_small\" width=\"5.5%\">";
    private static final String CIRCUIT_HTML_IMAGE = " <img src=\"circuit\" width=\"6%\">";
    /**
     * Preference key whose mere presence records that the help popup was already shown; the stored
     * false value is never read back.
     */
    private static final String FIRST_TIME_OPEN = "boost_fragment_first_time";
    /**
     * Defeated-boss count needed to unlock the tab; with 2 bosses done the locked text receives
     * "3".
     */
    private static final int BOSSES_TO_UNLOCK = 5;
    private View mRootView;
    /**
     * Keeps initializeLayout from attaching managers and click listeners a second time when
     * updateBossDefeated is called repeatedly.
     */
    private boolean hasBeenInitialized = false;
    /**
     * Cleared after the first validated selection following initialization, so preferences are
     * read at most once per instance.
     */
    private boolean mFirstTimeOpen = true;

    public static BoostsFragment newInstance() {
        return new BoostsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in a field because updateBossDefeated and initializeLayout find every view through
        // it, so they depend on onCreateView having run first.
        this.mRootView = inflater.inflate(R.layout.fragment_boosts, container, false);

        updateBossDefeated();
        return mRootView;

    }

    public void updateBossDefeated(){
        int bossesDone = GameManager.getInstance().getGameState().getBossManager().getBossesDone().size();
        if(bossesDone >= BOSSES_TO_UNLOCK){
            initializeLayout();
        }else{
            Context context = this.getContext();
            TextView textView = mRootView.findViewById(R.id.boosts_lock_text);

            // Text size is 1/24 of the screen width in pixels, e.g. 45 px on a 1080 px wide
            // screen.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    (float) (OtherUtilityFunctions.getScreenWidth(context) * 0.041666666666666664));

            String text = OtherUtilityFunctions.getStringID(context, "boosts_locked",
                    String.valueOf(BOSSES_TO_UNLOCK - bossesDone));

            textView.setText(text);

        }
    }

    /**
     * Swaps the locked placeholder for the real layout, hands the containers to the boost and
     * quest managers, sizes all texts and wires the three purchase buttons.
     */
    private void initializeLayout(){
        if(hasBeenInitialized){
            return;
        }
        hasBeenInitialized = true;
        this.mRootView.findViewById(R.id.boost_layout_not_initialized).setVisibility(View.GONE);
        this.mRootView.findViewById(R.id.boost_layout_initialized).setVisibility(View.VISIBLE);

        Context context = this.getContext();

        GameState gameState = GameManager.getInstance().getGameState();

        PercentRelativeLayout boostSlotContainer = mRootView.findViewById(R.id.boosts_slots);

        // The boost manager fills this percent-based container with its slots, and the quest
        // manager binds the RecyclerView below.
        gameState.getBoostManager().attachBoostsToView(boostSlotContainer);

        RecyclerView questsList = mRootView.findViewById(R.id.quests_list);

        gameState.getQuestManager().attachQuestsToView(questsList);

        mRootView.findViewById(R.id.quests_info).setOnClickListener(view -> showHelpPopup());

        double screenWidth = OtherUtilityFunctions.getScreenWidth(context);

        // Titles use 1/24 and content 7/180 of the screen width, e.g. 45 px and 42 px on a 1080 px
        // wide screen.
        float titleSize = (float) (0.041666666666666664 * screenWidth);
        float contentSize = (float) (screenWidth * 0.03888888888888889);

        TextView title_buy_more_circuits = mRootView.findViewById(R.id.title_buy_more_circuits);
        title_buy_more_circuits.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        title_buy_more_circuits.setText(OtherUtilityFunctions.getStringID(context, "boosts_buy_more_circuits_title"));

        TextView buy_90_circuits_amount = mRootView.findViewById(R.id.buy_90_circuits_amount);
        buy_90_circuits_amount.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentSize);
        // The amounts and prices shown here are literal strings, so they must stay in step with
        // the values passed to setOnClickEvents below, which are what is actually charged and
        // credited.
        ViewUtilityFunctions.setTextHTML(buy_90_circuits_amount, "90"+CIRCUIT_HTML_IMAGE);

        TextView buy_90_circuits_price = mRootView.findViewById(R.id.buy_90_circuits_price);
        buy_90_circuits_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentSize);
        ViewUtilityFunctions.setTextHTML(buy_90_circuits_price, "10" + COIN_HTML_IMAGE);

        TextView buy_500_circuits_amount = mRootView.findViewById(R.id.buy_500_circuits_amount);
        buy_500_circuits_amount.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentSize);
        ViewUtilityFunctions.setTextHTML(buy_500_circuits_amount, "500"+ CIRCUIT_HTML_IMAGE);

        TextView buy_500_circuits_price = mRootView.findViewById(R.id.buy_500_circuits_price);
        buy_500_circuits_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentSize);
        ViewUtilityFunctions.setTextHTML(buy_500_circuits_price, "50"+COIN_HTML_IMAGE);

        TextView buy_1100_circuits_amount = mRootView.findViewById(R.id.buy_1100_circuits_amount);
        buy_1100_circuits_amount.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentSize);
        ViewUtilityFunctions.setTextHTML(buy_1100_circuits_amount, "1100"+ CIRCUIT_HTML_IMAGE);

        TextView buy_1100_circuits_price = mRootView.findViewById(R.id.buy_1100_circuits_price);
        buy_1100_circuits_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentSize);
        ViewUtilityFunctions.setTextHTML(buy_1100_circuits_price, "100"+COIN_HTML_IMAGE);


        TextView quests_title = mRootView.findViewById(R.id.quests_content_title);
        quests_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        quests_title.setText(OtherUtilityFunctions.getStringID(context, "quests_title"));

        // Both drawables are reused as backgrounds for all three pack buttons.
        Drawable defaultBackground = getResources().getDrawable(R.drawable.shop_main_button);
        Drawable clickBackground = getResources().getDrawable(R.drawable.shop_main_button_clicked);

        // Arguments are circuits granted, then price in coins.
        setOnClickEvents(mRootView.findViewById(R.id.buy_90_circuits), defaultBackground, clickBackground
                , 90, 10);

        setOnClickEvents(mRootView.findViewById(R.id.buy_500_circuits), defaultBackground, clickBackground
                , 500, 50);

        setOnClickEvents(mRootView.findViewById(R.id.buy_1100_circuits), defaultBackground, clickBackground
                , 1_100, 100);


    }

    /**
     * Gives one pack button its purchase flow: a click opens either a not-enough-coins dialog or a
     * confirmation dialog, and a touch listener swaps between the default and pressed backgrounds.
     */
    private void setOnClickEvents(View view, Drawable defaultBackground, Drawable clickBackground,
                                  int circuitAmount, int priceInJCoins){
        Context context = view.getContext();

        // Prevents opening several dialogs at once
        boolean[] isOnDialog = new boolean[1];
        // A one-element array because the lambdas can only capture effectively final locals; each
        // button gets its own flag, reset by the dialogs' dismiss listeners.
        isOnDialog[0] = false;

        view.setOnClickListener((v) -> {
            if(isOnDialog[0]){
                return;
            }
            isOnDialog[0] = true;

            GameState gameState = GameManager.getInstance().getGameState();

            // Too few coins: the dialog's positive button switches the Home view pager to page 0,
            // which needs the button's context to be the Home activity.
            if(gameState.getCoins() < priceInJCoins){
                PrefabDialog dialog = new PrefabDialog(context);
                dialog.setText(OtherUtilityFunctions.getStringID(context, "no_money"));
                dialog.setPositiveButton((view1) ->
                        ((Home)context).getViewPager().setCurrentItem(0)
                );
                dialog.setNegativeButton();
                dialog.setOnDismissListener(dialog1 -> isOnDialog[0] = false);
                dialog.show();
                return;
            }

            PrefabDialog dialog = new PrefabDialog(context);
            dialog.setCancelable(true);

            dialog.setNegativeButton();

            dialog.setPositiveButton(OtherUtilityFunctions.getStringID(context, "boosts_buy_more_circuits_dialog_positive"),
                    (view1) -> {
                        // The balance is checked again at confirmation because coins can change
                        // while the dialog is open; if it no longer suffices, nothing is deducted
                        // or granted.
                        if(gameState.getCoins() >= priceInJCoins){
                            // Coins are removed with a negative addCoins, circuits are added
                            // through the boost manager, and the analytics event follows, e.g. a
                            // 500 pack costs 50 coins.
                            gameState.addCoins(-priceInJCoins);
                            gameState.getBoostManager().updateCircuits(circuitAmount);

                            SaveFirebaseAnalytics.sendBuyCircuits(gameState, priceInJCoins, circuitAmount);
                        }
                    });

            dialog.setText(OtherUtilityFunctions.getStringID(context, "boosts_buy_more_circuits_dialog",
                    String.valueOf(circuitAmount), String.valueOf(priceInJCoins)));

            // Clearing the flag on dismissal lets the same button open a dialog again.
            dialog.setOnDismissListener(dialog1 -> isOnDialog[0] = false);

            dialog.show();
        });


        // The same runnable serves as the first two callbacks to restore the default background,
        // and the third callback shows the pressed one.
        Runnable onScale = () -> view.setBackground(defaultBackground);

        view.setOnTouchListener(
                ViewUtilityFunctions.createOnTouchListener(onScale, onScale, () -> view.setBackground(clickBackground), true)
        );
    }

    /**
     * Builds the help text from two localized parts placed around the formatted quest renewal
     * time.
     */
    private void showHelpPopup(){
        Context context = getContext();

        PrefabDialog dialog = new PrefabDialog(context);
        dialog.setPositiveButton();
        dialog.setCancelable(true);

        String questTimeSeconds = TimeHelper.timestampFormat(GameManager.getInstance().getGameState().getQuestManager().getQuestRenewalTimeSeconds(false));
        dialog.setText(OtherUtilityFunctions.getStringID(context, "quests_information_1") + questTimeSeconds +
                OtherUtilityFunctions.getStringID(context, "quests_information_2"));
        dialog.show();
    }

    @Override
    public void onTabSelected(boolean isValidated) {
        GameState gameState = GameManager.getInstance().getGameState();

        // Runs on every selection change, so the flag passed also turns the keep-up state off when
        // the tab is left.
        gameState.getBoostManager().keepAnimationUp(isValidated);

        if(isValidated){
            // Screen logging and the first-time help only happen for a validated selection.
            gameState.getFirebaseAnalytics().setCurrentScreen(requireActivity(), "BoostsFragment", null);

            // Requires an initialized layout so the help never opens over the locked tab; the key
            // is written before the popup, so it appears once for as long as that preference
            // exists.
            if(hasBeenInitialized && mFirstTimeOpen){
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

                if(!sharedPreferences.contains(FIRST_TIME_OPEN)){
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(FIRST_TIME_OPEN, false);
                    editor.apply();
                    showHelpPopup();
                }

                mFirstTimeOpen = false;
            }
        }

    }
}
