/*
 * Drives the shop tab. It fills the purchase buttons once the billing product details arrive, and
 * shows the daily-bonus streak row, the rewarded-video box and the surveys box. onCreateView
 * requests product details with initShopBuyables as the callback, schedules a fetch-and-consume of
 * pending purchases five seconds later, and lays out the billing-independent parts at once. The
 * streak runs in a cycle: setUpDayStreak compares stored streak data with a network time stamp and
 * calls setCurrentDayStreak; a claim click calls saveDailyReward, then setTimer and startTimerDay,
 * whose countdown leads back to setCurrentDayStreak. Every method works through mRootView and
 * mGameState, so the fragment must come from newInstance and must have created its view first.
 */
package xyz.aldelix.longestgameever2.shop;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.ProductDetails;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cytatro.sdk.CytaTro;
import com.cytatro.sdk.callback.StartSurveysCallback;
import com.pollfish.Pollfish;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import theoremreach.com.theoremreach.TheoremReach;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.IntentReceiver;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.ViewUtilityFunctions;
import xyz.aldelix.longestgameever2.ads_related.AdsManager;
import xyz.aldelix.longestgameever2.ads_related.SurveyManager;
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.Home;
import xyz.aldelix.longestgameever2.home.Pair;
import xyz.aldelix.longestgameever2.home.TabFragment;
import xyz.aldelix.longestgameever2.online_related.SaveFirebaseAnalytics;
import xyz.aldelix.longestgameever2.online_related.TimeHelper;

/**
 * Shop tab shown inside the home screen; the TabFragment contract only asks for onTabSelected
 * here, and all other work starts from onCreateView.
 */
public class ShopFragment extends Fragment implements TabFragment {

    /**
     * Two days in milliseconds: 2 * 24 * 60 * 60 * 1000 = 172,800,000. This fits in an int and is
     * counted from the time stamp of the first game start, not from the first shop visit.
     */
    private static final int DURATION_SPECIAL_OFFER1 = 2*24 * 60 * 60 * 1000;
    /**
     * Set only by newInstance. A ShopFragment built through its constructor alone has this field
     * null, and every method here would fail on first use.
     */
    private GameState mGameState;
    /**
     * Coins for collecting each of streak days 1 to 6. With COINS_AMOUNT_DAY_7 a full week yields
     * 6 * 10 + 40 = 100 coins.
     */
    private static final int COINS_AMOUNT_DAY_1_TO_6 = 10;
    /**
     * Coins for collecting day 7, the last day before the streak wraps back to day 1.
     */
    private static final int COINS_AMOUNT_DAY_7 = 40;

    /**
     * Inline image markup appended after a coin amount and rendered through
     * ViewUtilityFunctions.setTextHTML. It begins with a space, so "80 " + it gives two spaces
     * before the image.
     */
    private static final String COIN_HTML_IMAGE = " <img src=\"coin_small\" width=\"6%\">";
    /**
     * Smaller variant at 5% width, used in the daily row and in the rewarded-video description.
     */
    private static final String COIN_HTML_IMAGE_SMALL = " <img src=\"coin_small\" width=\"5%\">";

    /**
     * Factory that captures the shared game state from the GameManager singleton at creation time,
     * before any view exists.
     */
    public static ShopFragment newInstance() {
        ShopFragment shopFragment = new ShopFragment();
        shopFragment.mGameState = GameManager.getInstance().getGameState();
        return shopFragment;
    }

    /**
     * Root of the inflated shop layout. It is assigned in onCreateView, and every other method
     * looks its views up through it, so none of them may run before the view is created.
     */
    private View mRootView;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_shop, container, false);
        // Refreshes the survey providers' state for this context; the surveys box text stays empty
        // until setSurveysState fills it.
        SurveyManager.Companion.updateSurveysState(getContext());

        BillingManager billingManager = mGameState.getBillingManager();
        // The callback may be delivered off the UI thread, which is why initShopBuyables switches
        // to the UI thread before touching views.
        billingManager.getProductDetails(this::initShopBuyables);
        // Fetch and consume the pending purchases a few seconds after the shop is opened
        final Timer timer = new Timer();
        // One-shot java.util.Timer task run on the timer's own background thread 5000 ms after the
        // view is created.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                billingManager.fetchAndConsume();
            }
        }, 5000);

        // Built synchronously, unlike the buyables, because it needs only local layout and string
        // resources, not product details.
        initShopUnbuyables();

        return mRootView;
    }

    /**
     * Fills every purchasable item from the product-id map. When the map is null or empty, it
     * swaps the whole purchase section for an error message and stops. Otherwise it reads the ids
     * "remove_ads", "special_offer1", "jcoins_80", "jcoins_500", "jcoins_1200", "jcoins_2500",
     * "jcoins_6500" and "jcoins_14000", and each must map to details with a one-time offer.
     * Everything runs inside runOnUiThread, so this works from whichever thread the billing
     * callback uses.
     */
    private void initShopBuyables(Map<String, ProductDetails> productIdsToDetails) {
        Activity activity = getActivity();
        assert activity != null;
        activity.runOnUiThread(() -> {
            // Scale used for every text size in the shop. On a 1080-pixel-wide screen it is 1080 /
            // 360 = 3.0, so a base size of 14 becomes 42 px.
            float factorPer360Pixels = (float) OtherUtilityFunctions.getScreenWidth(requireContext()) / 360;
            // No product details at all, for example when billing could not connect: nothing can
            // be priced, so only the error text is shown.
            if(productIdsToDetails == null || productIdsToDetails.isEmpty()){
                View shopLayout = mRootView.findViewById(R.id.layout_shop);
                assert shopLayout != null;
                PercentRelativeLayout mainLayout = (PercentRelativeLayout) shopLayout.getParent();
                assert mainLayout != null;
                // Removes the whole purchasable section from its parent rather than hiding it, so
                // no price or button can be clicked without details.
                mainLayout.removeView(shopLayout);
                TextView shopErrorText = mRootView.findViewById(R.id.shop_error_message);
                shopErrorText.setVisibility(View.VISIBLE);
                shopErrorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * factorPer360Pixels);
                shopErrorText.setText(OtherUtilityFunctions.getStringID(getContext(), "shop_error"));
                return;
            }

            // Make the bitmap fill the ImageView entirely
            mRootView.post(() -> {
                // Set the drawable according to the id name
                displayImageResource(mRootView.findViewById(R.id.buy_80_coins_image), R.drawable.shop_80_1);
                displayImageResource(mRootView.findViewById(R.id.buy_500_coins_image), R.drawable.shop_500_1);
                displayImageResource(mRootView.findViewById(R.id.buy_1200_coins_image), R.drawable.shop_1200_1);
                displayImageResource(mRootView.findViewById(R.id.buy_2500_coins_image), R.drawable.shop_2500_1);
                displayImageResource(mRootView.findViewById(R.id.buy_6500_coins_image), R.drawable.shop_6500_1);
                displayImageResource(mRootView.findViewById(R.id.buy_14000_coins_image), R.drawable.shop_14000_1);
                displayImageResource(mRootView.findViewById(R.id.j5087), R.drawable.speaker_j5087);
            });

            ((ImageView) mRootView.findViewById(R.id.coffee)).setImageResource(R.drawable.shop_coffee);

            // Kept in a field so removeAds can later disable the button and mark it as owned.
            mAdButton = mRootView.findViewById(R.id.remove_ads);
            assert mAdButton != null;
            final TextView removeAdsText = mRootView.findViewById(R.id.remove_ads_text_price);
            assert removeAdsText != null;
            // The remove-ads item is sold only while the player still has ads; otherwise it is
            // shown as already owned.
            if (mGameState.getAdsManager().hasAds()) {
                final ProductDetails productDetailsRemoveAds = productIdsToDetails.get("remove_ads");
                // Shows the store-formatted price string, for example with currency symbol,
                // exactly as returned by the one-time offer details.
                removeAdsText.setText(productDetailsRemoveAds.getOneTimePurchaseOfferDetails().getFormattedPrice());
                setOnClickEvents(mAdButton, productDetailsRemoveAds, "remove_ads", R.drawable.shop_remove_ads_button, R.drawable.shop_remove_ads_button_clicked);
            } else {
                // Already ad-free: the BELOW rule of the coin-pack title is cleared with anchor 0,
                // and the remove-ads title is placed below the 14000-coin button. This moves the
                // owned remove-ads block under the coin packs.
                final View dummyTitle = mRootView.findViewById(R.id.title_buy_more_jcoins);
                assert dummyTitle != null;
                PercentRelativeLayout.LayoutParams paramsTitle = (PercentRelativeLayout.LayoutParams) dummyTitle.getLayoutParams();
                assert paramsTitle != null;
                paramsTitle.addRule(RelativeLayout.BELOW, 0);
                final View removeAdsTitle = mRootView.findViewById(R.id.title_remove_ads);
                assert removeAdsTitle != null;
                paramsTitle = (PercentRelativeLayout.LayoutParams) removeAdsTitle.getLayoutParams();
                assert paramsTitle != null;
                paramsTitle.addRule(RelativeLayout.BELOW, R.id.buy_14000_coins);
                // The pressed-state image doubles as the "owned" look, and no click or touch
                // listener is attached in this branch.
                mAdButton.setBackground(getResources().getDrawable(R.drawable.shop_remove_ads_button_clicked));
                removeAdsText.setText(OtherUtilityFunctions.getStringID(getContext(), "owned"));
            }

            // Kept in a field so removeSpecialOffer1 can remove the offer later. It is nulled once
            // the button is removed, which turns later removals into no-ops.
            mSpecialOffer1Button = mRootView.findViewById(R.id.special_offer1_button);
            assert mSpecialOffer1Button != null;
            // The special offer includes ad removal, so it is offered only while ads are still
            // active.
            if (mGameState.getAdsManager().hasAds()) {
                /*
                Show the special offer while its limited time has not run out, with a timer.
                 */
                ((ImageView) mRootView.findViewById(R.id.special_offer1)).setImageResource(R.drawable.special_offer1);
                // Background thread because reading the network time stamp blocks and can throw
                // InterruptedException, ExecutionException or TimeoutException; all view work is
                // sent back with runOnUiThread.
                new Thread(() -> {
                    long timeStampGameFirstStarted = mGameState.getTimeStampGameFirstStarted();
                    try {
                        // Time left in ms. With the first start at T and the network time at T + 1
                        // day, 86,400,000 ms of the 172,800,000 ms window remain; a value of zero
                        // or below means the offer has expired.
                        long durationLeft = timeStampGameFirstStarted + DURATION_SPECIAL_OFFER1 - TimeHelper.getTimeStamper().getTimeStampMillis();
                        ProductDetails specialOfferDetails = productIdsToDetails.get("special_offer1");
                        assert specialOfferDetails != null;
                        String specialOfferPrice = specialOfferDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                        // Positive time left shows and wires the offer with a live countdown;
                        // otherwise the button is removed from the layout.
                        if (durationLeft > 0) {
                            Activity activity1 = ViewUtilityFunctions.getActivity(getContext());
                            assert activity1 != null;
                            activity1.runOnUiThread(() -> {
                                // Made visible here because the offer is only known to be valid
                                // after the network time has been checked.
                                mSpecialOffer1Button.setVisibility(View.VISIBLE);
                                setOnClickEvents(mSpecialOffer1Button, specialOfferDetails, "special_offer1", R.drawable.shop_remove_ads_button, R.drawable.shop_remove_ads_button_clicked);

                                final TextView removeAdsText1 = mRootView.findViewById(R.id.special_offer1_remove_ads);
                                assert removeAdsText1 != null;
                                removeAdsText1.setText(OtherUtilityFunctions.getStringID(getContext(), "and_remove_ads_special_offer"));
                                removeAdsText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * factorPer360Pixels);
                                final TextView specialOffer1Subtitle = mRootView.findViewById(R.id.special_offer1_subtitle);
                                assert specialOffer1Subtitle != null;
                                specialOffer1Subtitle.setText(OtherUtilityFunctions.getStringID(getContext(), "limited_time_offer"));
                                specialOffer1Subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * factorPer360Pixels);
                                final TextView specialOffer1ActualPrice = mRootView.findViewById(R.id.special_offer1_actual_price);
                                assert specialOffer1ActualPrice != null;
                                specialOffer1ActualPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * factorPer360Pixels);
                                specialOffer1ActualPrice.setText(specialOfferPrice);
                                final TextView specialOffer1NormalPrice = mRootView.findViewById(R.id.special_offer1_normal_price);
                                assert specialOffer1NormalPrice != null;
                                specialOffer1NormalPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * factorPer360Pixels);

                                // Returns (currency at start, (code, numeric price)). For example
                                // "USD 1.99" gives (true, ("USD", "1.99")), and the struck-through
                                // normal price becomes "USD 3.98". It returns null when the string
                                // holds no three-letter code.
                                Pair<Boolean, Pair<String, String>> currencySymbolAndprice = getCurrencyInfo(specialOfferPrice);

                                if (currencySymbolAndprice != null) {
                                    // Double the price and keep the currency on the same side
                                    String normalPrice = new DecimalFormat("0.00").format(Double.parseDouble(currencySymbolAndprice.getRight().getRight()) * 2);
                                    if (currencySymbolAndprice.getLeft()) {
                                        specialOffer1NormalPrice.setText(currencySymbolAndprice.getRight().getLeft() + " " + normalPrice);
                                    } else {
                                        specialOffer1NormalPrice.setText(normalPrice + " " + currencySymbolAndprice.getRight().getLeft());
                                    }
                                }

                                // Second pass on the raw string split on whitespace. When it
                                // succeeds it overwrites the text set just above. For "1,99 €" the
                                // tokens are ["1,99", "€"]; the first has a digit, so the price is
                                // 1.99 and the text becomes "3.98€" with no space.
                                String[] currencyAndPrice = specialOfferPrice.split("\\s");
                                String currency; // Could be "€"
                                String price; // Could be 1.99

                                // Only a two-token price is handled. A one-token string such as a
                                // symbol glued to the number is logged to Crashlytics and keeps
                                // whatever text the first pass set.
                                if (currencyAndPrice.length == 2) {
                                    try {
                                        // The token that contains a digit is taken as the price,
                                        // whichever side of the currency it sits on.
                                        if (currencyAndPrice[0].matches(".*[0-9].*")) {
                                            price = currencyAndPrice[0];
                                            currency = currencyAndPrice[1];
                                        } else {
                                            price = currencyAndPrice[1];
                                            currency = currencyAndPrice[0];
                                        }
                                        // Accept a comma as decimal separator, as in 12,34 €
                                        final double priceDouble = Double.parseDouble(price.replace(",", "."));
                                        specialOffer1NormalPrice.setText(new DecimalFormat("0.00").format(priceDouble * 2) + currency);
                                    } catch (NumberFormatException e) {
                                        // A price token that still does not parse is logged
                                        // locally and reported to Crashlytics, and the
                                        // normal-price text keeps its earlier value.
                                        Log.e("ParseError", "Parsing error...: " + e);
                                        FirebaseCrashlytics.getInstance().log("Parsing error in shop for special offer 1: " + e);
                                        FirebaseCrashlytics.getInstance().recordException(new Exception("Parsing error in shop for special offer 1: " + e));
                                    }
                                } else {
                                    FirebaseCrashlytics.getInstance().log("Error shop for special offer, price=\"" + specialOfferPrice + "\"");
                                    FirebaseCrashlytics.getInstance().recordException(new Exception("Error shop for special offer, price=\"" + specialOfferPrice + "\""));
                                }

                                // Strike-through is OR-ed into the existing paint flags so the
                                // other flags on the view are kept.
                                specialOffer1NormalPrice.setPaintFlags(specialOffer1NormalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                final TextView specialOffer1CoinsAmount = mRootView.findViewById(R.id.special_offer1_coins);
                                assert specialOffer1CoinsAmount != null;
                                specialOffer1CoinsAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * factorPer360Pixels); // Text size scaled with the screen width (per 360 pixels)
                                final TextView specialOffer1Timer = mRootView.findViewById(R.id.special_offer1_timer);
                                assert specialOffer1Timer != null;
                                specialOffer1Timer.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * factorPer360Pixels);
                                // Initial countdown text before the first tick: 86,400,000 ms left
                                // becomes 86,400 seconds for TimeHelper.timestampFormat, followed
                                // by the localized "time left" suffix.
                                specialOffer1Timer.setText(TimeHelper.timestampFormat((int) durationLeft / 1000) + OtherUtilityFunctions.getStringID(getContext(), "time_left"));

                                // Ticks once per second for exactly the time left; when it ends,
                                // removeSpecialOffer1 takes the offer off the screen.
                                new CountDownTimer(durationLeft, 1000) {
                                    @Override
                                    public void onTick(long millisRemaining) {
                                        specialOffer1Timer.setText(TimeHelper.timestampFormat((int) millisRemaining / 1000) + OtherUtilityFunctions.getStringID(getContext(), "time_left"));
                                    }

                                    @Override
                                    public void onFinish() {
                                        // Special offer 1 has expired, remove it
                                        removeSpecialOffer1();
                                    }
                                }.start();
                            });
                        } else {
                            // Expired offer: the button is removed and the field nulled on the UI
                            // thread, so removeAds later skips it.
                            Activity activity1 = ViewUtilityFunctions.getActivity(getContext());
                            assert activity1 != null;
                            activity1.runOnUiThread(() -> {
                                PercentRelativeLayout mainLayoutToRemoveButton = (PercentRelativeLayout) mSpecialOffer1Button.getParent();
                                assert mainLayoutToRemoveButton != null;
                                mainLayoutToRemoveButton.removeView(mSpecialOffer1Button);
                                mSpecialOffer1Button = null;
                            });
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                    } catch (TimeoutException e) {
                        // On a network time timeout, a retry dialog is shown whose callback runs
                        // setUpDayStreak.
                        Activity activity1 = ViewUtilityFunctions.getActivity(getContext());
                        assert activity1 != null;
                        activity1.runOnUiThread(() -> TimeHelper.noInternetRetryDialog(dialog -> setUpDayStreak(), getContext()));
                    }
                }).start();
            } else {
                // Player has no ads, so the offer, which includes ad removal, is removed at once
                // without any time check.
                PercentRelativeLayout mainLayoutToRemoveButton = (PercentRelativeLayout) mSpecialOffer1Button.getParent();
                assert mainLayoutToRemoveButton != null;
                mainLayoutToRemoveButton.removeView(mSpecialOffer1Button);
                mSpecialOffer1Button = null;
            }

            // Each coin pack follows the same three steps: look up details by product id, show the
            // formatted price, and wire the button to purchase that id. The remaining five packs
            // repeat this with their own ids and views.
            ProductDetails productDetails80Coins = productIdsToDetails.get("jcoins_80");
            final String mCoins80Price = productDetails80Coins.getOneTimePurchaseOfferDetails().getFormattedPrice();
            final TextView buy80CoinsPrice = mRootView.findViewById(R.id.buy_80_coins_price);
            assert buy80CoinsPrice != null;
            buy80CoinsPrice.setText(mCoins80Price);
            setOnClickEvents(mRootView.findViewById(R.id.buy_80_coins), productDetails80Coins, "jcoins_80", R.drawable.shop_main_button, R.drawable.shop_main_button_clicked);

            ProductDetails productDetails500Coins = productIdsToDetails.get("jcoins_500");
            final String mCoins500Price = productDetails500Coins.getOneTimePurchaseOfferDetails().getFormattedPrice();
            final TextView buy500CoinsPrice = mRootView.findViewById(R.id.buy_500_coins_price);
            assert buy500CoinsPrice != null;
            buy500CoinsPrice.setText(mCoins500Price);
            setOnClickEvents(mRootView.findViewById(R.id.buy_500_coins), productDetails500Coins, "jcoins_500", R.drawable.shop_main_button, R.drawable.shop_main_button_clicked);

            ProductDetails productDetails1200Coins = productIdsToDetails.get("jcoins_1200");
            final String mCoins1200Price = productDetails1200Coins.getOneTimePurchaseOfferDetails().getFormattedPrice();
            final TextView buy1200CoinsPrice = mRootView.findViewById(R.id.buy_1200_coins_price);
            assert buy1200CoinsPrice != null;
            buy1200CoinsPrice.setText(mCoins1200Price);
            setOnClickEvents(mRootView.findViewById(R.id.buy_1200_coins), productDetails1200Coins, "jcoins_1200", R.drawable.shop_main_button, R.drawable.shop_main_button_clicked);

            ProductDetails productDetails2500Coins = productIdsToDetails.get("jcoins_2500");
            final String mCoins2500Price = productDetails2500Coins.getOneTimePurchaseOfferDetails().getFormattedPrice();
            final TextView buy2500CoinsPrice = mRootView.findViewById(R.id.buy_2500_coins_price);
            assert buy2500CoinsPrice != null;
            buy2500CoinsPrice.setText(mCoins2500Price);
            setOnClickEvents(mRootView.findViewById(R.id.buy_2500_coins), productDetails2500Coins, "jcoins_2500", R.drawable.shop_main_button, R.drawable.shop_main_button_clicked);

            ProductDetails productDetails6500Coins = productIdsToDetails.get("jcoins_6500");
            final String mCoins6500Price = productDetails6500Coins.getOneTimePurchaseOfferDetails().getFormattedPrice();
            final TextView buy6500CoinsPrice = mRootView.findViewById(R.id.buy_6500_coins_price);
            assert buy6500CoinsPrice != null;
            buy6500CoinsPrice.setText(mCoins6500Price);
            setOnClickEvents(mRootView.findViewById(R.id.buy_6500_coins), productDetails6500Coins, "jcoins_6500", R.drawable.shop_main_button, R.drawable.shop_main_button_clicked);

            ProductDetails productDetails14000Coins = productIdsToDetails.get("jcoins_14000");
            final String mCoins14000Price = productDetails14000Coins.getOneTimePurchaseOfferDetails().getFormattedPrice();
            final TextView buy14000CoinsPrice = mRootView.findViewById(R.id.buy_14000_coins_price);
            assert buy14000CoinsPrice != null;
            buy14000CoinsPrice.setText(mCoins14000Price);
            setOnClickEvents(mRootView.findViewById(R.id.buy_14000_coins), productDetails14000Coins, "jcoins_14000", R.drawable.shop_main_button, R.drawable.shop_main_button_clicked);

            // Translate all GUI elements which needed to
            // Title
            final TextView buyMoreJcoins = mRootView.findViewById(R.id.title_buy_more_jcoins);
            assert buyMoreJcoins != null;
            buyMoreJcoins.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * factorPer360Pixels);
            buyMoreJcoins.setText(OtherUtilityFunctions.getStringID(getContext(), "buy_j_coins"));
            final TextView removeAds = mRootView.findViewById(R.id.title_remove_ads);
            assert removeAds != null;
            removeAds.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * factorPer360Pixels);
            removeAds.setText(OtherUtilityFunctions.getStringID(getContext(), "remove_ads"));
            final TextView dailyBonus = mRootView.findViewById(R.id.title_daily);
            assert dailyBonus != null;
            dailyBonus.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * factorPer360Pixels);
            dailyBonus.setText(OtherUtilityFunctions.getStringID(getContext(), "daily_bonus"));

            // Jcoins titles
            buy80CoinsPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * factorPer360Pixels);
            final TextView buy80CoinsAmount = mRootView.findViewById(R.id.buy_80_coins_amount);
            assert buy80CoinsAmount != null;
            buy80CoinsAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * factorPer360Pixels);
            ViewUtilityFunctions.setTextHTML(buy80CoinsAmount, "80 " + COIN_HTML_IMAGE);
            buy500CoinsPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * factorPer360Pixels);
            final TextView buy500CoinsAmount = mRootView.findViewById(R.id.buy_500_coins_amount);
            assert buy500CoinsAmount != null;
            buy500CoinsAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * factorPer360Pixels);
            ViewUtilityFunctions.setTextHTML(buy500CoinsAmount, "500 " + COIN_HTML_IMAGE);
            buy1200CoinsPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * factorPer360Pixels);
            final TextView mostPopularText = mRootView.findViewById(R.id.most_popular_text);
            assert mostPopularText != null;
            mostPopularText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * factorPer360Pixels);
            mostPopularText.setText(OtherUtilityFunctions.getStringID(getContext(), "most_popular"));
            final TextView buy1200CoinsAmount = mRootView.findViewById(R.id.buy_1200_coins_amount);
            assert buy1200CoinsAmount != null;
            buy1200CoinsAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * factorPer360Pixels);
            ViewUtilityFunctions.setTextHTML(buy1200CoinsAmount, "1200 " + COIN_HTML_IMAGE);
            buy2500CoinsPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * factorPer360Pixels);
            final TextView buy2500CoinsAmount = mRootView.findViewById(R.id.buy_2500_coins_amount);
            assert buy2500CoinsAmount != null;
            buy2500CoinsAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * factorPer360Pixels);
            ViewUtilityFunctions.setTextHTML(buy2500CoinsAmount, "2500 " + COIN_HTML_IMAGE);
            buy6500CoinsPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * factorPer360Pixels);
            final TextView buy6500CoinsAmount = mRootView.findViewById(R.id.buy_6500_coins_amount);
            assert buy6500CoinsAmount != null;
            buy6500CoinsAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * factorPer360Pixels);
            ViewUtilityFunctions.setTextHTML(buy6500CoinsAmount, "6500 " + COIN_HTML_IMAGE);
            buy14000CoinsPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * factorPer360Pixels);
            final TextView buy14000CoinsAmount = mRootView.findViewById(R.id.buy_14000_coins_amount);
            assert buy14000CoinsAmount != null;
            buy14000CoinsAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * factorPer360Pixels);
            ViewUtilityFunctions.setTextHTML(buy14000CoinsAmount, "14000 " + COIN_HTML_IMAGE);

            // Remove ads/ Special offer 1 section
            final TextView removeAdsTextWhite = mRootView.findViewById(R.id.remove_ads_text_white_part);
            assert removeAdsTextWhite != null;
            removeAdsTextWhite.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * factorPer360Pixels);
            removeAdsTextWhite.setText(OtherUtilityFunctions.getStringID(getContext(), "buy_a_coffee"));
            final TextView removeAdsTextBlue = mRootView.findViewById(R.id.remove_ads_text_blue_part);
            assert removeAdsTextBlue != null;
            removeAdsTextBlue.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * factorPer360Pixels);
            removeAdsTextBlue.setText(OtherUtilityFunctions.getStringID(getContext(), "and_remove_ads"));
            removeAdsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * factorPer360Pixels);
        });
    }

    /**
     * Lays out the parts of the shop that do not depend on billing: the seven daily-bonus cells,
     * the rewarded-video box and the surveys box. Labels are day text plus index, and amounts are
     * the coin constants with the small coin image. It must run after mRootView is inflated. It
     * ends by calling setRewardedVideosState and then setUpDayStreak, which overwrite the default
     * texts set here.
     */
    private void initShopUnbuyables(){
        float factorPer360Pixels = (float) OtherUtilityFunctions.getScreenWidth(requireContext()) / 360;
        // Localized day word plus a space, so each cell label is that word followed by its index 1
        // to 7.
        final String day = OtherUtilityFunctions.getStringID(getContext(), "day") + " ";

        final TextView daily1Text = mRootView.findViewById(R.id.daily_1_name);
        assert daily1Text != null;
        daily1Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * factorPer360Pixels);
        daily1Text.setText(day + "1");
        final TextView daily1Amount = mRootView.findViewById(R.id.daily_1_amount);
        assert daily1Amount != null;
        daily1Amount.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * factorPer360Pixels);
        // Int plus String concatenates, so the text is "10" followed by the image markup with its
        // leading space.
        ViewUtilityFunctions.setTextHTML(daily1Amount, COINS_AMOUNT_DAY_1_TO_6 + COIN_HTML_IMAGE_SMALL);
        final TextView daily2Amount = mRootView.findViewById(R.id.daily_2_amount);
        assert daily2Amount != null;
        daily2Amount.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * factorPer360Pixels);
        ViewUtilityFunctions.setTextHTML(daily2Amount, COINS_AMOUNT_DAY_1_TO_6 + COIN_HTML_IMAGE_SMALL);
        final TextView daily2Text = mRootView.findViewById(R.id.daily_2_name);
        assert daily2Text != null;
        daily2Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * factorPer360Pixels);
        daily2Text.setText(day + "2");
        final TextView daily3Amount = mRootView.findViewById(R.id.daily_3_amount);
        assert daily3Amount != null;
        daily3Amount.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * factorPer360Pixels);
        ViewUtilityFunctions.setTextHTML(daily3Amount, COINS_AMOUNT_DAY_1_TO_6 + COIN_HTML_IMAGE_SMALL);
        final TextView daily3Text = mRootView.findViewById(R.id.daily_3_name);
        assert daily3Text != null;
        daily3Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * factorPer360Pixels);
        daily3Text.setText(day + "3");
        final TextView daily4Amount = mRootView.findViewById(R.id.daily_4_amount);
        assert daily4Amount != null;
        daily4Amount.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * factorPer360Pixels);
        ViewUtilityFunctions.setTextHTML(daily4Amount, COINS_AMOUNT_DAY_1_TO_6 + COIN_HTML_IMAGE_SMALL);
        final TextView daily4Text = mRootView.findViewById(R.id.daily_4_name);
        assert daily4Text != null;
        daily4Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * factorPer360Pixels);
        daily4Text.setText(day + "4");
        final TextView daily5Amount = mRootView.findViewById(R.id.daily_5_amount);
        assert daily5Amount != null;
        daily5Amount.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * factorPer360Pixels);
        ViewUtilityFunctions.setTextHTML(daily5Amount, COINS_AMOUNT_DAY_1_TO_6 + COIN_HTML_IMAGE_SMALL);
        final TextView daily5Text = mRootView.findViewById(R.id.daily_5_name);
        assert daily5Text != null;
        daily5Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * factorPer360Pixels);
        daily5Text.setText(day + "5");
        final TextView daily6Amount = mRootView.findViewById(R.id.daily_6_amount);
        assert daily6Amount != null;
        daily6Amount.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * factorPer360Pixels);
        ViewUtilityFunctions.setTextHTML(daily6Amount, COINS_AMOUNT_DAY_1_TO_6 + COIN_HTML_IMAGE_SMALL);
        final TextView daily6Text = mRootView.findViewById(R.id.daily_6_name);
        assert daily6Text != null;
        daily6Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * factorPer360Pixels);
        daily6Text.setText(day + "6");
        final TextView daily7Amount = mRootView.findViewById(R.id.daily_7_amount);
        assert daily7Amount != null;
        daily7Amount.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * factorPer360Pixels);
        // Day 7 shows COINS_AMOUNT_DAY_7, 40 coins, the only cell differing from the other six.
        ViewUtilityFunctions.setTextHTML(daily7Amount, COINS_AMOUNT_DAY_7 + COIN_HTML_IMAGE_SMALL);
        final TextView daily7Text = mRootView.findViewById(R.id.daily_7_name);
        assert daily7Text != null;
        daily7Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * factorPer360Pixels);
        daily7Text.setText(day + "7");

        // Bottom texts later hold either the "collect" prompt or the countdown to the next day;
        // here they only receive their 9-unit size.
        final TextView daily1BottomText = mRootView.findViewById(R.id.daily_1_bottom_text);
        assert daily1BottomText != null;
        daily1BottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 9 * factorPer360Pixels);
        final TextView daily2BottomText = mRootView.findViewById(R.id.daily_2_bottom_text);
        assert daily2BottomText != null;
        daily2BottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 9 * factorPer360Pixels);
        final TextView daily3BottomText = mRootView.findViewById(R.id.daily_3_bottom_text);
        assert daily3BottomText != null;
        daily3BottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 9 * factorPer360Pixels);
        final TextView daily4BottomText = mRootView.findViewById(R.id.daily_4_bottom_text);
        assert daily4BottomText != null;
        daily4BottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 9 * factorPer360Pixels);
        final TextView daily5BottomText = mRootView.findViewById(R.id.daily_5_bottom_text);
        assert daily5BottomText != null;
        daily5BottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 9 * factorPer360Pixels);
        final TextView daily6BottomText = mRootView.findViewById(R.id.daily_6_bottom_text);
        assert daily6BottomText != null;
        daily6BottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 9 * factorPer360Pixels);
        final TextView daily7BottomText = mRootView.findViewById(R.id.daily_7_bottom_text);
        assert daily7BottomText != null;
        daily7BottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 9 * factorPer360Pixels);

        final TextView shopRewardedVideoTitle = mRootView.findViewById(R.id.shop_rewarded_video_title);
        assert shopRewardedVideoTitle != null;
        shopRewardedVideoTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11 * factorPer360Pixels);
        final TextView shopRewardedVideoDescription = mRootView.findViewById(R.id.shop_rewarded_video_no_video);
        assert shopRewardedVideoDescription != null;
        shopRewardedVideoDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10 * factorPer360Pixels);
        // Default "no ad" description, replaced by setRewardedVideosState right after.
        shopRewardedVideoDescription.setText(OtherUtilityFunctions.getStringID(getContext(), "shop_rewarded_video_description_no_ad"));
        final TextView shopSurveysTitle = mRootView.findViewById(R.id.shop_survey_title);
        assert shopSurveysTitle != null;
        shopSurveysTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11 * factorPer360Pixels);
        shopSurveysTitle.setText(OtherUtilityFunctions.getStringID(getContext(), "shop_surveys_title"));
        final TextView shopSurveysDescription = mRootView.findViewById(R.id.shop_surveys_description);
        assert shopSurveysDescription != null;
        // Description left empty here; setSurveysState provides the provider-specific text.
        shopSurveysDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10 * factorPer360Pixels);

        // Called last so all text views already carry their sizes and defaults when the state
        // methods change them.
        setRewardedVideosState();
        setUpDayStreak();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Decodes the resource at full size and stretches it to the view's current width and height
     * without filtering, ignoring aspect ratio. The view must already have a non-zero size,
     * because Bitmap.createScaledBitmap rejects a width or height of 0.
     */
    private void displayImageResource(ImageView imageView, int resourceId) {
        Resources resources = getResources();
        // Make the bitmap fill the ImageView entirely
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, imageView.getWidth(), imageView.getHeight(), false);
        imageView.setImageDrawable(new BitmapDrawable(resources, scaledBitmap));
    }

    /**
     * Null until initShopBuyables has run; removeAds checks this before touching the button.
     */
    private View mAdButton;
    /**
     * Null before setup and after the offer is removed; removeSpecialOffer1 checks it.
     */
    private View mSpecialOffer1Button;

    /**
     * Wires a purchase button. The touch listener shows the clicked image while pressed and
     * restores the normal image through the first two callbacks. A click starts the billing
     * purchase of productDetails under the given inventory id, with the current activity as host.
     */
    private void setOnClickEvents(View clickedButton, ProductDetails productDetails, String IdInventoryItem, int idResourceImageHighligthed, int idResourceImageClicked) {
        Runnable RestoreBackground = () -> clickedButton.setBackground(getResources().getDrawable(idResourceImageHighligthed));
        clickedButton.setOnTouchListener(ViewUtilityFunctions.createOnTouchListener(RestoreBackground, RestoreBackground, () -> clickedButton.setBackground(getResources().getDrawable(idResourceImageClicked)), true));
        Activity activity = getActivity();
        assert activity != null;
        // The click listener is set through runOnUiThread so this method can also be reached from
        // a background thread.
        activity.runOnUiThread(() -> clickedButton.setOnClickListener(v -> mGameState.getBillingManager().purchaseProduct(getActivity(), productDetails, IdInventoryItem)));
    }

    /**
     * Refreshes the rewarded-video box from the ads manager: the watched count against a daily
     * limit of 5, and whether a video is loaded. It returns without change when the fragment is
     * detached, because getResources then throws IllegalStateException. It is public, so it can be
     * called again whenever the ad state changes.
     */
    public void setRewardedVideosState() {
        // Update the state depending on if there is a rewarded or not
        Resources resources;
        try {
            resources = getResources();
        } catch (IllegalStateException e) {
            // The fragment is not attached to a context
            return;
        }
        final ImageView rewardedVideoImage = mRootView.findViewById(R.id.shop_rewarded_video_icon_state);
        assert rewardedVideoImage != null;
        final View rewardedVideoBox = mRootView.findViewById(R.id.shop_rewarded_video);
        assert rewardedVideoBox != null;
        final TextView rewardedVideoDescription = mRootView.findViewById(R.id.shop_rewarded_video_no_video);
        assert rewardedVideoDescription != null;
        Activity activity = ViewUtilityFunctions.getActivity(getContext());
        assert activity != null;
        final AdsManager adsManager = GameManager.getInstance().getGameState().getAdsManager();
        int numberRewardedVideoWatched = adsManager.getRewardedVideoWatched();
        // Title text is the localized title followed by the count and "/5)"; with 3 videos watched
        // it ends in "3/5)".
        String limitedVideosRemaining = OtherUtilityFunctions.getStringID(activity, "shop_rewarded_video_title") + numberRewardedVideoWatched + "/5)";
        final TextView rewardedVideoTitle = mRootView.findViewById(R.id.shop_rewarded_video_title);
        assert rewardedVideoTitle != null;
        // This title is set on the calling thread, before the rest of the update is posted to the
        // UI thread.
        rewardedVideoTitle.setText(limitedVideosRemaining);
        activity.runOnUiThread(() -> {
            // Limit reached: the box gets its done background and tick icon, and both listeners
            // are cleared so the box no longer reacts.
            if (numberRewardedVideoWatched >= 5) {
                rewardedVideoDescription.setText(OtherUtilityFunctions.getStringID(getContext(), "shop_rewarded_video_description_daily_limit"));
                rewardedVideoBox.setBackground(resources.getDrawable(R.drawable.shop_rewarded_box_done));
                rewardedVideoImage.setImageDrawable(resources.getDrawable(R.drawable.shop_rewarded_tick));
                rewardedVideoBox.setOnClickListener(null);
                rewardedVideoBox.setOnTouchListener(null);
            } else {
                rewardedVideoBox.setBackground(resources.getDrawable(R.drawable.shop_rewarded_box));
                // A loaded video makes the box clickable with press feedback, and the description
                // shows the current reward rate in orange followed by the coin image.
                if (adsManager.hasRewardedVideoLoaded()) {
                    Runnable restoreBackground = () -> rewardedVideoBox.setBackground(resources.getDrawable(R.drawable.shop_rewarded_box));
                    rewardedVideoBox.setOnTouchListener(ViewUtilityFunctions.createOnTouchListener(restoreBackground, restoreBackground, () -> rewardedVideoBox.setBackground(resources.getDrawable(R.drawable.shop_rewarded_box_clicked)), true));

                    ViewUtilityFunctions.setTextHTML(rewardedVideoDescription, OtherUtilityFunctions.getStringID(getContext(), "shop_rewarded_video_description_start_video") + "\n<span style=\"color:#F7AB24\">" + adsManager.getCurrentRewardedVideoRate() + "</span> " + COIN_HTML_IMAGE_SMALL);
                    rewardedVideoImage.setImageDrawable(resources.getDrawable(R.drawable.shop_rewarded_arrow));
                    rewardedVideoBox.setOnClickListener(view -> {
                        // Checked again at click time because the video loaded when the box was
                        // set up may be gone by the time the player taps.
                        if (adsManager.hasRewardedVideoLoaded()) {
                            adsManager.showRewardedVideo();
                        }
                    });
                } else {
                    // No video available: the cross icon is shown and clicks are removed.
                    rewardedVideoDescription.setText(OtherUtilityFunctions.getStringID(getContext(), "shop_rewarded_video_description_no_ad"));
                    rewardedVideoImage.setImageDrawable(resources.getDrawable(R.drawable.shop_rewarded_cross));
                    rewardedVideoBox.setOnClickListener(null);
                }
            }
        });
    }

    /*
    Updates the surveys box according to the available survey provider
     */
    public void setSurveysState(SurveyManager.SurveyType surveyState) {
        Activity activity = ViewUtilityFunctions.getActivity(getContext());
        // A null activity means the fragment is not attached, and no view update is attempted.
        if(activity == null){
            return;
        }

        Resources resources = getResources();
        activity.runOnUiThread(() -> {
            if(surveyState == SurveyManager.SurveyType.NONE){
                final TextView surveysDescription = mRootView.findViewById(R.id.shop_surveys_description);
                assert surveysDescription != null;
                surveysDescription.setText(OtherUtilityFunctions.getStringID( activity, "shop_surveys_no_surveys"));
                final ImageView surveysImage = mRootView.findViewById(R.id.shop_surveys_icon_state);
                assert surveysImage != null;
                surveysImage.setImageDrawable(resources.getDrawable(R.drawable.shop_rewarded_cross));
                final View surveysView = mRootView.findViewById(R.id.shop_rewarded_survey);
                assert surveysView != null;
                surveysView.setOnClickListener(null);
                surveysView.setOnTouchListener(null);
            } else {
                final TextView surveysDescription = mRootView.findViewById(R.id.shop_surveys_description);
                assert surveysDescription != null;
                surveysDescription.setText(OtherUtilityFunctions.getStringID(activity, "shop_surveys_available"));
                final ImageView surveysImage = mRootView.findViewById(R.id.shop_surveys_icon_state);
                assert surveysImage != null;
                surveysImage.setImageDrawable(getResources().getDrawable(R.drawable.shop_rewarded_arrow));
                final View surveysView = mRootView.findViewById(R.id.shop_rewarded_survey);
                Runnable restoreBackground = () -> surveysView.setBackground(resources.getDrawable(R.drawable.shop_rewarded_box));
                surveysView.setOnTouchListener(ViewUtilityFunctions.createOnTouchListener(restoreBackground, restoreBackground, () -> surveysView.setBackground(resources.getDrawable(R.drawable.shop_rewarded_box_clicked)), true));
                // The dialog is built once per call and shown on each tap of the box; it can be
                // cancelled.
                PrefabDialog dialog = new PrefabDialog(activity);
                dialog.setCancelable(true);
                // Each provider gets its own button action and information text; only the three
                // listed types add a button.
                switch (surveyState) {
                    case CYTATRO:
                        dialog.setPositiveButton(OtherUtilityFunctions.getStringID( activity, "understood"), v -> {
                            CytaTro.getInstance().showSurveys(activity, new StartSurveysCallback(){
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onFail(String message) {
                                    // Failure to open surveys is only logged, and the dialog has
                                    // already been dismissed or left open by PrefabDialog.
                                    Log.e("CytaTro", "Failed to show surveys: " + message);
                                }
                            });
                        });
                        dialog.setText(OtherUtilityFunctions.getStringID( activity, "surveys_information_cytatro"));
                        break;
                    case POLLFISH:
                        dialog.setPositiveButton(OtherUtilityFunctions.getStringID( activity, "understood"), v -> {
                            // Opens the survey panel of the provider SDK directly; no callback is
                            // observed.
                            Pollfish.show();
                        });
                        dialog.setText(OtherUtilityFunctions.getStringID( activity, "surveys_information_pollfish"));
                        break;
                    case THEOREM_REACH:
                        dialog.setPositiveButton(OtherUtilityFunctions.getStringID( activity, "understood"), v -> {
                            TheoremReach.getInstance().showRewardCenter();
                        });
                        dialog.setText(OtherUtilityFunctions.getStringID( activity, "surveys_information_cytatro"));
                        break;
                }
                surveysView.setOnClickListener(v -> dialog.show());
            }
        });
    }

    /**
     * Works out the streak state from the stored date of the last claim and a network time stamp,
     * both read on a background thread. Claimed yesterday makes the next day claimable, wrapping 7
     * to 1. Claimed today shows that day claimed and starts the countdown to the next. Anything
     * older restarts at day 1.
     */
    public void setUpDayStreak(){
        new Thread(() -> {
            // Stored as a date number comparable with TimeHelper.getDate results, not as a raw
            // time stamp.
            int dateStreak = mGameState.getDateStreak();
            try {
                final long timeStamp = TimeHelper.getTimeStamper().getTimeStampMillis();
                final int daysStreak = mGameState.getDayStreak();
                Activity activity = ViewUtilityFunctions.getActivity(getContext());
                assert activity != null;
                activity.runOnUiThread(() -> {
                    // One day earlier is time stamp minus 86,400,000 ms. A match means the last
                    // claim was yesterday, so the streak continues.
                    if(dateStreak == TimeHelper.getDate(timeStamp - 24*60*60000)){
                        // The last day was collected yesterday, so the next day can be collected (after day 7, back to day 1)
                        setCurrentDayStreak(daysStreak == 7 ? 1 : daysStreak + 1, true);
                    } else if(dateStreak == TimeHelper.getDate(timeStamp)){
                        // The day has already been collected today, so let the timer continue
                        if(daysStreak != 7) {
                            // Day 7 skips this call because setTimer's day-7 branch redraws the
                            // whole row itself.
                            setCurrentDayStreak(daysStreak, false);
                        }

                        // False means the time stamp comes from reopening the shop, not from a
                        // claim click, so setTimer takes its no-dialog path.
                        setTimer(daysStreak, timeStamp, false);
                    } else {
                        // The streak is broken, restart at day one
                        setCurrentDayStreak(1, true);
                    }
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                // A network time timeout shows a dialog whose callback reruns this whole method.
                Activity activity1 = ViewUtilityFunctions.getActivity(getContext());
                assert activity1 != null;
                activity1.runOnUiThread(() -> TimeHelper.noInternetRetryDialog(dialog -> setUpDayStreak(), getContext()));
            }
        }).start();
    }

    /**
     * Redraws the seven-cell row for currentDay in the range 0 to 7. Zero means no day is current
     * and only clears the row. Days before the current one get a dim tick, the current day and the
     * ones after it are reset, and the current cell gets its background. With startTimer the
     * current day becomes claimable by click; without it the cell is drawn as claimed.
     */
    public void setCurrentDayStreak(int currentDay, boolean startTimer){
        if(currentDay < 0 || currentDay > 7){
            throw new IllegalArgumentException("day must be: 0 <= day <= 7, but was " + currentDay);
        }

        // Mark the days before the current one as collected
        switch (currentDay){
            case 7:{
                final View tick = mRootView.findViewById(R.id.daily_6_tick);
                assert tick != null;
                tick.setVisibility(View.VISIBLE);
                tick.setAlpha(0.4f);
                mRootView.findViewById(R.id.daily_6_name).setAlpha(0.4f);
                mRootView.findViewById(R.id.daily_6_amount).setAlpha(0.4f);
            }
            case 6:{
                final View tick = mRootView.findViewById(R.id.daily_5_tick);
                assert tick != null;
                tick.setVisibility(View.VISIBLE);
                tick.setAlpha(0.4f);
                mRootView.findViewById(R.id.daily_5_name).setAlpha(0.4f);
                mRootView.findViewById(R.id.daily_5_amount).setAlpha(0.4f);
            }
            case 5:{
                final View tick = mRootView.findViewById(R.id.daily_4_tick);
                assert tick != null;
                tick.setVisibility(View.VISIBLE);
                tick.setAlpha(0.4f);
                mRootView.findViewById(R.id.daily_4_name).setAlpha(0.4f);
                mRootView.findViewById(R.id.daily_4_amount).setAlpha(0.4f);
            }
            case 4:{
                final View tick = mRootView.findViewById(R.id.daily_3_tick);
                assert tick != null;
                tick.setVisibility(View.VISIBLE);
                tick.setAlpha(0.4f);
                mRootView.findViewById(R.id.daily_3_name).setAlpha(0.4f);
                mRootView.findViewById(R.id.daily_3_amount).setAlpha(0.4f);
            }
            case 3:{
                final View tick = mRootView.findViewById(R.id.daily_2_tick);
                assert tick != null;
                tick.setVisibility(View.VISIBLE);
                tick.setAlpha(0.4f);
                mRootView.findViewById(R.id.daily_2_name).setAlpha(0.4f);
                mRootView.findViewById(R.id.daily_2_amount).setAlpha(0.4f);
            }
            case 2:{
                final View tick = mRootView.findViewById(R.id.daily_1_tick);
                assert tick != null;
                tick.setVisibility(View.VISIBLE);
                tick.setAlpha(0.4f);
                mRootView.findViewById(R.id.daily_1_name).setAlpha(0.4f);
                mRootView.findViewById(R.id.daily_1_amount).setAlpha(0.4f);
            }
            case 1:
            case 0:{
                // No previous day to mark
            } break;
        }

        // Reset the days from the current one onwards
        switch (currentDay){
            case 0:
            case 1:{
                mRootView.findViewById(R.id.daily_1_tick).setVisibility(View.GONE);
                mRootView.findViewById(R.id.daily_1_name).setAlpha(1f);
                mRootView.findViewById(R.id.daily_1_amount).setAlpha(1f);
            }
            case 2:{
                mRootView.findViewById(R.id.daily_2_tick).setVisibility(View.GONE);
                mRootView.findViewById(R.id.daily_2_name).setAlpha(1f);
                mRootView.findViewById(R.id.daily_2_amount).setAlpha(1f);
            }
            case 3:{
                mRootView.findViewById(R.id.daily_3_tick).setVisibility(View.GONE);
                mRootView.findViewById(R.id.daily_3_name).setAlpha(1f);
                mRootView.findViewById(R.id.daily_3_amount).setAlpha(1f);
            }
            case 4:{
                mRootView.findViewById(R.id.daily_4_tick).setVisibility(View.GONE);
                mRootView.findViewById(R.id.daily_4_name).setAlpha(1f);
                mRootView.findViewById(R.id.daily_4_amount).setAlpha(1f);
            }
            case 5:{
                mRootView.findViewById(R.id.daily_5_tick).setVisibility(View.GONE);
                mRootView.findViewById(R.id.daily_5_name).setAlpha(1f);
                mRootView.findViewById(R.id.daily_5_amount).setAlpha(1f);
            }
            case 6:{
                mRootView.findViewById(R.id.daily_6_tick).setVisibility(View.GONE);
                mRootView.findViewById(R.id.daily_6_name).setAlpha(1f);
                mRootView.findViewById(R.id.daily_6_amount).setAlpha(1f);
            }
            case 7:{
                // No day after 7
            }
        }
        {
            // Day 7 is reset on every call, because it is never a "before" day and is handled
            // apart from the fall-through chain.
            mRootView.findViewById(R.id.daily_7_tick).setVisibility(View.GONE);
            mRootView.findViewById(R.id.daily_7_name).setAlpha(1f);
            mRootView.findViewById(R.id.daily_7_amount).setAlpha(1f);
        }

        // Set the current day state.
        PercentRelativeLayout currentLayoutDay = null;
        // Only this switch picks a layout, so currentDay 0 leaves currentLayoutDay null and no
        // claim click is wired.
        switch (currentDay) {
            case 1: {
                currentLayoutDay = mRootView.findViewById(R.id.daily_1);
                if (startTimer) {
                    currentLayoutDay.setBackground(getResources().getDrawable(R.drawable.daily_left_to_be_claimed));
                } else {
                    currentLayoutDay.setBackground(getResources().getDrawable(R.drawable.daily_left_claimed));
                    mRootView.findViewById(R.id.daily_1_tick).setVisibility(View.VISIBLE);
                    mRootView.findViewById(R.id.daily_1_name).setAlpha(0.4f);
                    mRootView.findViewById(R.id.daily_1_amount).setAlpha(0.4f);
                }
                // Day 1 also clears day 7's background, since day 7 precedes day 1 when the streak
                // wraps.
                mRootView.findViewById(R.id.daily_7).setBackground(getResources().getDrawable(R.drawable.daily_right_unclaimed));
            } break;
            case 2: {
                currentLayoutDay = mRootView.findViewById(R.id.daily_2);
                if (startTimer) {
                    currentLayoutDay.setBackground(getResources().getDrawable(R.drawable.daily_middle_to_be_claimed));
                } else {
                    currentLayoutDay.setBackground(getResources().getDrawable(R.drawable.daily_middle_claimed));
                    mRootView.findViewById(R.id.daily_2_tick).setVisibility(View.VISIBLE);
                    mRootView.findViewById(R.id.daily_2_name).setAlpha(0.4f);
                    mRootView.findViewById(R.id.daily_2_amount).setAlpha(0.4f);
                }
                mRootView.findViewById(R.id.daily_1).setBackground(getResources().getDrawable(R.drawable.daily_left_unclaimed));
            } break;
            case 3: {
                currentLayoutDay = mRootView.findViewById(R.id.daily_3);
                if (startTimer) {
                    currentLayoutDay.setBackground(getResources().getDrawable(R.drawable.daily_middle_to_be_claimed));
                } else {
                    currentLayoutDay.setBackground(getResources().getDrawable(R.drawable.daily_middle_claimed));
                    mRootView.findViewById(R.id.daily_3_tick).setVisibility(View.VISIBLE);
                    mRootView.findViewById(R.id.daily_3_name).setAlpha(0.4f);
                    mRootView.findViewById(R.id.daily_3_amount).setAlpha(0.4f);
                }
                mRootView.findViewById(R.id.daily_2).setBackground(getResources().getDrawable(R.drawable.daily_middle_unclaimed));
            } break;
            case 4: {
                currentLayoutDay = mRootView.findViewById(R.id.daily_4);
                if (startTimer) {
                    currentLayoutDay.setBackground(getResources().getDrawable(R.drawable.daily_middle_to_be_claimed));
                } else {
                    currentLayoutDay.setBackground(getResources().getDrawable(R.drawable.daily_middle_claimed));
                    mRootView.findViewById(R.id.daily_4_tick).setVisibility(View.VISIBLE);
                    mRootView.findViewById(R.id.daily_4_name).setAlpha(0.4f);
                    mRootView.findViewById(R.id.daily_4_amount).setAlpha(0.4f);
                }
                mRootView.findViewById(R.id.daily_3).setBackground(getResources().getDrawable(R.drawable.daily_middle_unclaimed));
            } break;
            case 5: {
                currentLayoutDay = mRootView.findViewById(R.id.daily_5);
                if (startTimer) {
                    currentLayoutDay.setBackground(getResources().getDrawable(R.drawable.daily_middle_to_be_claimed));
                } else {
                    currentLayoutDay.setBackground(getResources().getDrawable(R.drawable.daily_middle_claimed));
                    mRootView.findViewById(R.id.daily_5_tick).setVisibility(View.VISIBLE);
                    mRootView.findViewById(R.id.daily_5_name).setAlpha(0.4f);
                    mRootView.findViewById(R.id.daily_5_amount).setAlpha(0.4f);
                }
                mRootView.findViewById(R.id.daily_4).setBackground(getResources().getDrawable(R.drawable.daily_middle_unclaimed));
            } break;
            case 6: {
                currentLayoutDay = mRootView.findViewById(R.id.daily_6);
                if (startTimer) {
                    currentLayoutDay.setBackground(getResources().getDrawable(R.drawable.daily_middle_to_be_claimed));
                } else {
                    currentLayoutDay.setBackground(getResources().getDrawable(R.drawable.daily_middle_claimed));
                    mRootView.findViewById(R.id.daily_6_tick).setVisibility(View.VISIBLE);
                    mRootView.findViewById(R.id.daily_6_name).setAlpha(0.4f);
                    mRootView.findViewById(R.id.daily_6_amount).setAlpha(0.4f);
                }
                mRootView.findViewById(R.id.daily_5).setBackground(getResources().getDrawable(R.drawable.daily_middle_unclaimed));
            } break;
            case 7: {
                currentLayoutDay = mRootView.findViewById(R.id.daily_7);
                if (startTimer) {
                    currentLayoutDay.setBackground(getResources().getDrawable(R.drawable.daily_right_to_be_claimed));
                } else {
                    currentLayoutDay.setBackground(getResources().getDrawable(R.drawable.daily_right_claimed));
                    mRootView.findViewById(R.id.daily_7_tick).setVisibility(View.VISIBLE);
                    mRootView.findViewById(R.id.daily_7_name).setAlpha(0.4f);
                    mRootView.findViewById(R.id.daily_7_amount).setAlpha(0.4f);
                }
                mRootView.findViewById(R.id.daily_6).setBackground(getResources().getDrawable(R.drawable.daily_middle_unclaimed));
            } break;
        }

        // startTimer marks the current day as claimable: it shows the collect prompt, watches for
        // the day ending, highlights the shop tab and waits for a click.
        if(currentLayoutDay != null){
            if(startTimer){
                final PercentRelativeLayout layoutDay = currentLayoutDay;
                // View ids are looked up by name, so day 4 resolves "daily_4_bottom_text"; the
                // layout must define these names for all seven days.
                final TextView bottomText = mRootView.findViewById(getResources().getIdentifier("daily_" + currentDay + "_bottom_text", "id", getContext().getPackageName()));
                assert bottomText != null;
                bottomText.setText(OtherUtilityFunctions.getStringID( getContext(), "collect_daily_bonus"));
                bottomText.setVisibility(View.VISIBLE);
                // Starts a countdown to the end of the day that resets the streak if this day is
                // still unclaimed when it ends.
                resetAtTheEndOfTheDay(currentDay);

                // Highlight the shop tab
                ((Home) getContext()).setTabHighlighted(0);

                // The first action removes the listener so a fast double tap cannot claim twice.
                layoutDay.setOnClickListener(view -> {
                    // Prevent double clicking
                    layoutDay.setOnClickListener(null);
                    // User has clicked on the day coins to win them
                    ((Home) getContext()).setTabNotHighlighted(0);

                    // Saves and rewards on a background thread, and starts the next countdown from
                    // there.
                    saveDailyReward(currentDay);

                    bottomText.setVisibility(View.GONE);
                    // Drawable name is built by position: day 1 gives "daily_left_claimed", day 7
                    // gives "daily_right_claimed", and days 2 to 6 give "daily_middle_claimed".
                    layoutDay.setBackground(getResources().getDrawable(getResources().getIdentifier("daily_" + ((currentDay == 1) ? "left" : ((currentDay == 7) ? "right" : "middle")) + "_claimed", "drawable", getContext().getPackageName())));
                    final View tick = mRootView.findViewById(getResources().getIdentifier("daily_" + currentDay + "_tick", "id", getContext().getPackageName()));
                    assert tick != null;
                    tick.setVisibility(View.VISIBLE);
                    // The freshly claimed tick stays at full alpha, unlike the 0.4 alpha of
                    // earlier days, while its label and amount are dimmed.
                    tick.setAlpha(1);
                    mRootView.findViewById(getResources().getIdentifier("daily_" + currentDay + "_name", "id", getContext().getPackageName())).setAlpha(0.4f);
                    mRootView.findViewById(getResources().getIdentifier("daily_" + currentDay + "_amount", "id", getContext().getPackageName())).setAlpha(0.4f);
                });
            }
        }
    }

    /**
     * Runs a countdown until the next day from the network time. On each tick, if the stored
     * streak day equals initialDay (the day was claimed and saved), it cancels. If the countdown
     * finishes unclaimed, it saves day 0, removes the tab highlight and makes day 1 claimable. A
     * time timeout shows the retry dialog and returns.
     */
    private void resetAtTheEndOfTheDay(int initialDay){
        new Thread(() -> {
            long timeStamp = 0;
            try {
                timeStamp = TimeHelper.getTimeStamper().getTimeStampMillis();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                TimeHelper.noInternetRetryDialog(dialog -> resetAtTheEndOfTheDay(initialDay), getContext());
                return;
            }

            // Milliseconds from the fetched time stamp to the next day boundary, as computed by
            // TimeHelper.
            int durationUntilNextDay = TimeHelper.timeUntilNextDay(timeStamp);
            getActivity().runOnUiThread(() -> new CountDownTimer(durationUntilNextDay, 1000)
            {
                public void onTick(long diff)
                {
                    int currentDay = mGameState.getDayStreak();
                    // saveDailyReward stores the claimed day, so equality here means this day was
                    // collected and no reset is needed.
                    if(currentDay == initialDay){
                        this.cancel();
                    }
                }
                public void onFinish()
                {
                    // Reset the day to 0
                    int currentDay = mGameState.getDayStreak();

                    // Still a different day at the boundary means the claim was missed, so the
                    // streak restarts.
                    if(currentDay != initialDay){
                        mGameState.saveDayStreak(0);
                        // Set again the color to a non-activated
                        ((Home) getContext()).setTabNotHighlighted(0);
                        setCurrentDayStreak(1, true);
                    }
                }
            }.start());
        }).start();
    }

    /**
     * Claims one day on a background thread. It fetches the network time, picks 40 coins for day 7
     * or 10 otherwise, sends an analytics event, stores the day, its date and the coins on the UI
     * thread, then starts the countdown to the next day. A timeout reruns the whole claim through
     * the retry dialog.
     */
    private void saveDailyReward(int day){
        new Thread(() -> {
            long timeStamp = 0;
            try {
                timeStamp = TimeHelper.getTimeStamper().getTimeStampMillis();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                TimeHelper.noInternetRetryDialog(dialog -> saveDailyReward(day), getContext());
                return;
            }

            int coinsAmount = day == 7 ? COINS_AMOUNT_DAY_7 : COINS_AMOUNT_DAY_1_TO_6;
            SaveFirebaseAnalytics.sendCollectedDaily(mGameState, day, coinsAmount);
            // The claim date is taken from network time so setUpDayStreak can later compare it
            // with today's and yesterday's dates.
            int streakNewDate = TimeHelper.getDate(timeStamp);
            Activity activity = ViewUtilityFunctions.getActivity(getContext());
            assert activity != null;
            // The save is posted to the UI thread while setTimer below goes on from this
            // background thread, so the two may run in either order.
            activity.runOnUiThread(() -> mGameState.saveDayStreak(day, streakNewDate, coinsAmount));
            // Set the timer for next day.
            setTimer(day, timeStamp, true);
        }).start();
    }

    /**
     * Starts the wait after a claimed day. Days 1 to 6 count down to the next day, so day 3 starts
     * a timer for day 4. Day 7 completes the week. After a click, a completion dialog appears one
     * second later and its button clears the row and starts the timer for day 1. On a reload, the
     * row is cleared, day 7 is drawn as claimed and day 1's timer starts.
     */
    public void setTimer(int dayOfStreak, long timeStamp, boolean collectByHimself){
        if(dayOfStreak == 7) {
            // The operation is called from the click event of the view
            if(collectByHimself){
                // Local clock at claim time, compared below with the time the dialog is confirmed.
                long timeStampNow = System.currentTimeMillis();
                final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
                executor.schedule(() -> {
                    // Show the completed week dialog one second after collecting day 7
                    Activity activity = ViewUtilityFunctions.getActivity(getContext());
                    assert activity != null;
                    activity.runOnUiThread(() -> {
                        final PrefabDialog dialog = new PrefabDialog(getContext());
                        dialog.setCancelable(false);
                        dialog.setText(OtherUtilityFunctions.getStringID(getContext(), "week_streak_completed"));
                        dialog.setPositiveButton(v -> {
                            Activity activity1 = ViewUtilityFunctions.getActivity(getContext());
                            assert activity1 != null;
                            activity1.runOnUiThread(() -> {
                                setCurrentDayStreak(0, false);
                                long timeStampNowSecond = System.currentTimeMillis();
                                final View tick = mRootView.findViewById(R.id.daily_7_tick);
                                assert tick != null;
                                tick.setVisibility(View.VISIBLE);
                                // Negative elapsed time between claim and confirmation: confirming
                                // 30 s later gives -30,000, so the timer starts from timeStamp -
                                // 1000 + 30,000, that is, 29 s after the claim's network time.
                                long durationSchedule = timeStampNow - timeStampNowSecond;
                                startTimerDay(timeStamp - 1000 - durationSchedule, 1);
                            });
                        });
                        dialog.show();
                    });
                }, 1, TimeUnit.SECONDS);
                // shutdown lets the already scheduled task still run, because by default
                // ScheduledThreadPoolExecutor executes delayed tasks that were queued before
                // shutdown.
                executor.shutdown();
            } else {
                // Day 0 clears every cell, then day 7 alone is redrawn as claimed below.
                setCurrentDayStreak(0, false);
                startTimerDay(timeStamp, 1);

                final View tick = mRootView.findViewById(R.id.daily_7_tick);
                assert tick != null;
                tick.setVisibility(View.VISIBLE);
                PercentRelativeLayout layoutSeven = (PercentRelativeLayout) mRootView.findViewById(R.id.daily_7);
                layoutSeven.setBackground(getResources().getDrawable(R.drawable.daily_right_claimed));
                mRootView.findViewById(R.id.daily_7_name).setAlpha(0.4f);
                mRootView.findViewById(R.id.daily_7_amount).setAlpha(0.4f);
            }
        }
        else {
            // Days 1 to 6: the countdown belongs to the following day's cell.
            startTimerDay(timeStamp, dayOfStreak +1);
        }
    }

    /**
     * Shows a countdown in the given day's bottom text until the next day boundary after
     * fromTimestamp; when it ends, the text is hidden and the day becomes claimable. When the day
     * waiting is 7, a notification alarm for that moment is also scheduled.
     */
    private void startTimerDay(long fromTimestamp, int day){
        int timeUntilNextDay = TimeHelper.timeUntilNextDay(fromTimestamp);
        if(day == 7){
            // Send a notification already
            sendNotifDaySeven(timeUntilNextDay);
        }

        Activity activity = ViewUtilityFunctions.getActivity(getContext());
        assert activity != null;
        activity.runOnUiThread(() -> {
            // Display the timer
            final TextView bottomText = mRootView.findViewById(getResources().getIdentifier("daily_" + (day) + "_bottom_text", "id", getContext().getPackageName()));
            assert bottomText != null;
            bottomText.setVisibility(View.VISIBLE);
            bottomText.setText(TimeHelper.timestampFormat((timeUntilNextDay/1000)));

            new CountDownTimer(timeUntilNextDay, 1000)
            {
                public void onTick(long millisUntilFinished)
                {
                    bottomText.setText(TimeHelper.timestampFormat((int) millisUntilFinished / 1000));
                }
                public void onFinish()
                {
                    bottomText.setVisibility(View.GONE);
                    setCurrentDayStreak(day, true);
                }
            }.start();
        });

    }

    /**
     * Schedules a wake-up alarm that broadcasts to IntentReceiver when day 7 becomes collectable,
     * carrying the description, the expected delay as text and a fixed type id. Request code 2000
     * with FLAG_UPDATE_CURRENT makes a new call update the same pending intent. On Android 12 and
     * later a mutability flag must be given explicitly, hence FLAG_MUTABLE there.
     */
    private void sendNotifDaySeven(int timeUntilNewDaySevenStreak){
        Context context = getContext();
        assert context != null;
        Intent notificationIntent = new Intent(context, IntentReceiver.class);
        notificationIntent.putExtra("description", OtherUtilityFunctions.getStringID(context, "seven_day_notif"));
        notificationIntent.putExtra("type_id_expected", "" + timeUntilNewDaySevenStreak);
        notificationIntent.putExtra("type_id", "seven_day_streak");

        final PendingIntent pIntentLogin = PendingIntent.getBroadcast(context, 2000, notificationIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Store the expected delay in case the game is quit
        SharedPreferences.Editor editor = preferences.edit();
        // The delay is also stored in default shared preferences under "seven_day_streak", so it
        // is still known after the game is quit.
        editor.putString("seven_day_streak", timeUntilNewDaySevenStreak + "");
        editor.apply();

        // Schedule the notification for when the next day starts
        AlarmManager alarmManager = (AlarmManager) Objects.requireNonNull(context).getSystemService(Context.ALARM_SERVICE);
        assert alarmManager != null;
        // RTC_WAKEUP uses wall-clock time, so the trigger is now plus the delay in ms, and the
        // alarm can wake the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeUntilNewDaySevenStreak, pIntentLogin);
    }

    /**
     * Turns the shop into its ad-free state: the remove-ads button loses its listeners and shows
     * "owned", and the special offer is removed. When called before the buyables exist, mAdButton
     * is null and only the offer removal runs.
     */
    public void removeAds() {
        if (mAdButton != null) {
            mAdButton.setOnTouchListener(null);
            mAdButton.setOnClickListener(null);

            Context context = getContext();
            // The context is captured before posting so the string lookup in the runnable uses the
            // same one.
            getActivity().runOnUiThread(() -> {
                mAdButton.setBackground(getResources().getDrawable(R.drawable.shop_remove_ads_button_clicked));
                ((TextView) mRootView.findViewById(R.id.remove_ads_text_price)).setText(OtherUtilityFunctions.getStringID(context, "owned"));
            });
        }

        removeSpecialOffer1();
    }

    /**
     * Hides, unwires and removes the offer button on the UI thread. The field is nulled inside the
     * runnable, so a second call made before it runs posts a second removal. It is also reached
     * from the offer countdown's onFinish.
     */
    public void removeSpecialOffer1() {
        if (mSpecialOffer1Button != null) {
            getActivity().runOnUiThread(() -> {
                mSpecialOffer1Button.setVisibility(View.GONE);
                mSpecialOffer1Button.setOnTouchListener(null);
                mSpecialOffer1Button.setOnClickListener(null);
                PercentRelativeLayout layout = (PercentRelativeLayout) mSpecialOffer1Button.getParent();
                assert layout != null;
                layout.removeView(mSpecialOffer1Button);
                mSpecialOffer1Button = null;
            });
        }
    }

    @Override
    public void onTabSelected(boolean firstTimeOpened) {
        // The analytics screen name is recorded only on the first opening of the tab, not on each
        // reselection.
        if (firstTimeOpened) {
            GameState gameState = GameManager.getInstance().getGameState();
            FirebaseAnalytics firebaseAnalytics = gameState.getFirebaseAnalytics();
            firebaseAnalytics.setCurrentScreen(requireActivity(), "ShopFragment", null);
        }
    }

    /**
     * Splits a formatted price into a three-letter code and a plain decimal number. The flag is
     * true when the code starts the string. Examples: "CHF 1'234.50" gives (true, ("CHF",
     * "1234.50")), "12,34 EUR" gives (false, ("EUR", "12.34")), "129 AUD" gives "129.00", and
     * "1,234.56 USD" gives "1234.56". It returns null for null input or when no three consecutive
     * letters are found.
     */
    private static Pair<Boolean, Pair<String, String>> getCurrencyInfo(String priceInfo){
        if(priceInfo == null){
            return null;
        }

        // Extract the currency from the string
        Matcher matcher = Pattern.compile("([a-zA-Z]{3})").matcher(priceInfo);
        if (matcher.find()) {
            String currency = matcher.group();
            // Extract the price
            String price = priceInfo.replaceAll("\\s*([a-zA-Z]{3})\\s*", ""); // Get the price, remove the currency
            price = price.replaceAll("\\s+|'", ""); // Remove the whitespaces and apostrophes used as thousands separators
            // The third character from the end decides the decimal separator, as in "12,34". A
            // string shorter than 3 characters counts as having none, so "5" becomes "5.00".
            char formating = price.length() >= 3 ? price.charAt(price.length()-3) : ' ';
            if(formating == ',')
            {
                // A comma in the decimal position becomes a dot; every comma is replaced at this
                // step, not only that one.
                price = price.replace(',', '.');
            }

            if(formating != '.' && formating != ',')
            {
                // If the amount has no decimal part (ex: 129 AUD instead of 129.99 AUD), add ".00" in order to parse the double later
                price += ".00";
            }
            // Any comma still left after the decimal check is a thousands separator: "1,234.56"
            // becomes "1234.56".
            price = price.replaceAll(",", "");
            // Print the results
            System.out.println("Currency " + currency + " price " + price);
            return new Pair<>(matcher.start() == 0, new Pair<>(currency, price));
        }

        return null;
    }

    /**
     * Callback taking the product-id-to-details map; it has the same shape as initShopBuyables.
     */
    public interface ShopInitCallback{
        void doJob(Map<String, ProductDetails> productIdsToDetails);
    }
}
