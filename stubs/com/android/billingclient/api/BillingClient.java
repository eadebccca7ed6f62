// Stand-in for Google Play Billing (com.android.billingclient:billing, the 5.x-7.x API). The store
// lists the products asked for with prices from its catalogue below; a billing flow always ends
// unpaid. Only a test's own call (addPurchaseForTests) makes a purchase. Answers come on the main
// looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    /** The store's catalogue: product id to formatted price. */
    private static final Map<String, String> PRICES = new HashMap<>();

    static {
        PRICES.put("jcoins_80", "USD 0.99");
        PRICES.put("jcoins_500", "USD 4.99");
        PRICES.put("jcoins_1200", "USD 9.99");
        PRICES.put("jcoins_2500", "USD 19.99");
        PRICES.put("jcoins_6500", "USD 49.99");
        PRICES.put("jcoins_14000", "USD 99.99");
        PRICES.put("remove_ads", "USD 2.99");
        PRICES.put("special_offer1", "USD 3.99");
    }

    /** Purchases made and not yet consumed. */
    private static final List<Purchase> sPurchases = new ArrayList<>();
    private static BillingClient sLastBuilt;
    private static boolean sNoProducts = false;

    private final PurchasesUpdatedListener mListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        // The context is dropped, while Play Billing's builder needs one to bind to the Play Store
        // service.
        return new Builder();
    }

    public static final class Builder {

        private PurchasesUpdatedListener mListener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * This is a no-op, and build never checks for it, while Play Billing's build throws unless
         * pending purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            BillingClient client = new BillingClient(mListener);
            synchronized (BillingClient.class) {
                sLastBuilt = client;
            }
            return client;
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void startConnection(BillingClientStateListener listener) {
        // Setup always succeeds and onBillingServiceDisconnected is never called, unlike Play
        // Billing, whose connection can fail or drop.
        post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    /** Details of each product asked for that the catalogue holds. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.mProducts) {
                if (!sNoProducts && PRICES.containsKey(product.mProductId)) {
                    details.add(new ProductDetails(product.mProductId, PRICES.get(product.mProductId)));
                }
            }
        }
        post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    /**
     * The product type in params is ignored and every unconsumed purchase is listed, where Play
     * Billing lists only purchases of the type asked for.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = new ArrayList<>(sPurchases);
        }
        post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    /** The flow opens; then the player leaves it without paying. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        post(() -> mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    /** Consuming removes the purchase; a token that is not (or no longer) owned gives ITEM_NOT_OWNED. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean owned = false;
        synchronized (BillingClient.class) {
            for (Iterator<Purchase> it = sPurchases.iterator(); it.hasNext(); ) {
                if (it.next().getPurchaseToken().equals(params.mPurchaseToken)) {
                    it.remove();
                    owned = true;
                }
            }
        }
        int responseCode = owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        post(() -> listener.onConsumeResponse(new BillingResult(responseCode), params.mPurchaseToken));
    }

    /**
     * Test hook: the player completes a payment for productId. The purchase goes to the listener of
     * the client built last, as a finished purchase would, and is listed by queryPurchasesAsync
     * until consumed.
     */
    public static void addPurchaseForTests(String productId) {
        Purchase purchase = new Purchase(productId, UUID.randomUUID().toString());
        BillingClient client;
        synchronized (BillingClient.class) {
            sPurchases.add(purchase);
            client = sLastBuilt;
        }
        if (client != null) {
            post(() -> client.mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase)));
        }
    }

    /** Test hook: with true, product details queries answer an empty list. */
    public static synchronized void setNoProductsForTests(boolean noProducts) {
        sNoProducts = noProducts;
    }

    /** Test hook: no purchases, products listed again, no client built. */
    public static synchronized void resetForTests() {
        sPurchases.clear();
        sLastBuilt = null;
        sNoProducts = false;
    }
}
