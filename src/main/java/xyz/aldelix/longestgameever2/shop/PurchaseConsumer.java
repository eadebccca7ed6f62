/*
 * Defines the shop's product ids, maps each coin pack to its coin amount, and consumes bought
 * purchases through the billing service. consume runs the store call on a new thread. When the
 * store confirms consumption or reports the item not owned, it credits the game state through
 * updateCoinsAndPurchase with the amount from whatIsPurchase. On any other code it shows a retry
 * dialog that calls consume again with the same arguments. The int overload turns an index into
 * IDS_OF_ITEM_TO_CONSUME into an id first.
 */
package xyz.aldelix.longestgameever2.shop;

import android.content.Context;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.online_related.TimeHelper;

public class PurchaseConsumer {

    public static final String JCOINS_1 = "jcoins_80";
    public static final String JCOINS_2 = "jcoins_500";
    public static final String JCOINS_3 = "jcoins_1200";
    public static final String JCOINS_4 = "jcoins_2500";
    public static final String JCOINS_5 = "jcoins_6500";
    public static final String JCOINS_6 = "jcoins_14000";
    public static final String ID_AD_PURCHASE = "remove_ads";
    public static final String ID_SPECIAL_OFFER1 = "special_offer1";
    /**
     * Success code; LoadAsyncTaskPurchase compares store responses against it too.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Ids of the items that get consumed after purchase
     */
    public static final ArrayList<String> IDS_OF_ITEM_TO_CONSUME = new ArrayList<>(Collections
            .unmodifiableList(Arrays.asList(JCOINS_1, JCOINS_2, JCOINS_3, JCOINS_4, JCOINS_5, JCOINS_6, ID_AD_PURCHASE, ID_SPECIAL_OFFER1)));

    /**
     * Ids of the items offered for purchase
     */
    public static final ArrayList<String> IDS_OF_ITEM_TO_PURCHASE = new ArrayList<>(Collections
            .unmodifiableList(Arrays.asList(JCOINS_1, JCOINS_2, JCOINS_3, JCOINS_4, JCOINS_5, JCOINS_6, ID_AD_PURCHASE, ID_SPECIAL_OFFER1)));

    /**
     * Handled like success in consume, so this code still leads to the coins being credited.
     */
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    /**
     * Derived from the purchase list (8 ids) but also bounds indexes into the consume list; both
     * lists hold the same ids in the same order, so one index names the same item in each.
     */
    public static final int NUMBER_OF_ITEMS = IDS_OF_ITEM_TO_PURCHASE.size();

    /**
     * Consume items from the Google Play Store that have been purchased
     *
     * @param id             related to an already bought item
     * @param token          purchase token
     * @param billingService instance of the unique billing service
     */
    public static void consume(final String id, final String token, final IInAppBillingService billingService) {
        // A fresh thread keeps the remote call off the caller's thread; every retry starts another
        // one.
        new Thread(() -> {
            try {
                // Uses billing API version 4 and the package name taken from the game state's
                // context.
                int responseCode = billingService.consumePurchase(4, GameManager.getInstance().getGameState().getContext().getPackageName(), token);
                if (responseCode == PurchaseConsumer.BILLING_RESPONSE_RESULT_OK || responseCode == BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED) {
                    GameManager.getInstance().getGameState().updateCoinsAndPurchase(whatIsPurchase(id));
                } else {
                    Context context = GameManager.getInstance().getGameState().getContext();
                    // The dialog's action re-runs the whole consume, so retries repeat until an
                    // accepted code arrives; a RemoteException is only printed, with neither
                    // credit nor retry.
                    TimeHelper.noInternetRetryDialog((v) -> consume(id, token, billingService), context);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }).start();
    }

    /**
     * Same as above BUT here it's from the statically referenced ids
     *
     * @param id             index to the id in the static array
     * @param token          purchase token
     * @param billingService instance of the unique billing service
     */
    public static void consume(int id, String token, IInAppBillingService billingService) {
        // Only the upper bound is checked: with 8 items, index 8 throws here, while a negative
        // index fails inside ArrayList.get.
        if (id >= NUMBER_OF_ITEMS) {
            throw new IllegalArgumentException("Wrong Id, should be max " + NUMBER_OF_ITEMS + " and was " + id);
        }
        consume(IDS_OF_ITEM_TO_CONSUME.get(id), token, billingService);
    }

    /**
     * Determine which item has been bought to know which bonus to give
     *
     * @param id the id of the item bought
     * @return the number of coins the item gives, 0 if none
     */
    public static int whatIsPurchase(String id) {
        // A null id makes the String switch throw a NullPointerException. The special offer gives
        // 500 coins, the same as jcoins_500. remove_ads and unknown ids fall through to 0.
        switch (id) {
            case JCOINS_1:
                return 80;
            case JCOINS_2:
                return 500;
            case JCOINS_3:
                return 1200;
            case JCOINS_4:
                return 2500;
            case JCOINS_5:
                return 6500;
            case JCOINS_6:
                return 14000;
            case ID_SPECIAL_OFFER1:
                return 500;
        }
        return 0;
    }

}
