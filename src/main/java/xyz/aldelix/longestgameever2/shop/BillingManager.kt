/*
 * Handles in-app purchases through the Play Billing client. On construction it connects and loads
 * product details for every entry in IDS_OF_ITEMS into a map, which getProductDetails hands to a
 * shop callback once it is available. purchaseProduct records the chosen item's index in the
 * shared game state and launches the billing flow. Results arrive at purchasesUpdatedListener,
 * which consumes each completed purchase via trySavingOnline; consumePurchase then credits coins
 * or removes ads. fetchAndConsume replays already-owned purchases through the same listener, so
 * purchases left unconsumed earlier are credited later, and Home's loadingImage flag is set during
 * a purchase and cleared on cancel, failure or a non-purchased state.
 */
package xyz.aldelix.longestgameever2.shop

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.annimon.stream.Collectors
import com.annimon.stream.Stream
import java.util.Collections
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import xyz.aldelix.longestgameever2.GameManager
import xyz.aldelix.longestgameever2.home.GameState
import xyz.aldelix.longestgameever2.home.Home
import xyz.aldelix.longestgameever2.online_related.TimeHelper

class BillingManager(context: Context) {
    /**
     * Stays null until the product details query completes, so null also means "not loaded yet" to
     * getProductDetails.
     */
    private var productIdToDetails : Map<String,ProductDetails>? = null
    /**
     * Holds at most one pending callback, served once and then cleared when the details arrive.
     */
    private var shopInitCallback : ShopFragment.ShopInitCallback? = null

    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { result, purchases ->
            val gameState = GameManager.instance.gameState

            // Both fresh purchase results and the results replayed by fetchAndConsume land here.
            if (result.responseCode == BillingClient.BillingResponseCode.OK
                && purchases != null) {

                // runBlocking waits until the launched loop has started a consume for every
                // purchase.
                runBlocking {
                    launch {
                        for (purchase in purchases)
                            trySavingOnline(purchase)
                    }
                }

            } else if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                // A cancelled flow resets the item index that purchaseProduct stored.
                gameState.itemPurchased = -1
                (gameState.context as Home).loadingImage = false
            } else {
                (gameState.context as Home).loadingImage = false
            }
        }

    private val billingClient: BillingClient = BillingClient.newBuilder(context)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases().build()
    init {
        val intent = Intent("com.android.vending.billing.InAppBillingService.BIND")
        intent.setPackage("com.android.vending")

        billingClient.startConnection(object: BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Requests every known id as a one-time (INAPP) product.
                    val params = QueryProductDetailsParams.newBuilder().setProductList(Stream.of(IDS_OF_ITEMS)
                        .map { id: String ->
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(id)
                                .setProductType(BillingClient.ProductType.INAPP).build() }
                        .collect(Collectors.toList())).build()

                    billingClient.queryProductDetailsAsync(params) {
                            result, productDetailsList ->
                        productIdToDetails =
                            Stream.of(productDetailsList)
                                .collect(Collectors.toMap({ details -> details.productId }) { details -> details })
                        if (shopInitCallback != null) {
                            shopInitCallback!!.doJob(productIdToDetails)
                            shopInitCallback = null
                        }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                // Reconnects with this same listener, so a successful reconnect reloads the
                // product details.
                billingClient.startConnection(this)
            }
        })
    }


    fun getProductDetails(callback : ShopFragment.ShopInitCallback) {
        if (productIdToDetails == null)
            // A second call made before loading finishes replaces the earlier callback.
            shopInitCallback = callback
        else
            callback.doJob(productIdToDetails)
    }

    fun purchaseProduct(activity : Activity, productDetails: ProductDetails, productId: String) {
        val gameState = GameManager.instance.gameState
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build())

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        // The index follows IDS_OF_ITEMS order, e.g. "jcoins_500" gives 1; an unknown id gives -1.
        gameState.itemPurchased = IDS_OF_ITEMS.indexOf(productId)
        (gameState.context as Home).loadingImage = true
        val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)

        // If the flow could not even start, no listener result will follow, so the state is reset
        // here.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            gameState.itemPurchased = -1
            (gameState.context as Home).loadingImage = false
        }
    }

    fun fetchAndConsume() {
        // Already-owned INAPP purchases go through the normal listener, so any that were never
        // consumed get credited now.
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        ) { result, mutableList ->
            purchasesUpdatedListener.onPurchasesUpdated(result,mutableList)
        }
    }

    internal fun trySavingOnline(purchase : Purchase) {
        val gameState = GameManager.instance.gameState

        // Purchases in any other state are neither consumed nor credited; only the loading flag is
        // cleared.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            (gameState.context as Home).loadingImage = false
            return
        }

        val consumeParams =
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken).build()

        val listener = object : ConsumeResponseListener {
            override fun onConsumeResponse(result: BillingResult, purchaseToken: String) {
                when (result.responseCode) {
                    BillingClient.BillingResponseCode.OK ->
                    { consumePurchase(purchase, gameState) }

                    // These can be consumed later by fetchAndConsume.
                    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                        // Purchase is left unconsumed
                    }

                    // Any other error: let the user retry the consumption
                    else ->
                        TimeHelper.noInternetRetryDialog({
                            // Retries with this same listener, so a retry that succeeds still
                            // credits the purchase.
                            billingClient.consumeAsync(consumeParams, this)
                        }, gameState.context)
                }
            }
        }
        billingClient.consumeAsync(consumeParams, listener)
    }

    private fun consumePurchase(purchase: Purchase, gameState: GameState) {
        // Only the first product of the purchase is credited.
        val id = purchase.products.first()

        gameState.updateCoinsAndPurchase(whatIsPurchase(id))
        // "remove_ads" credits 0 coins and only removes ads; "special_offer1" credits 500 coins
        // and also removes ads.
        if (id == ID_AD_PURCHASE || id == ID_SPECIAL_OFFER1)
            gameState.adsManager.removeAds()
    }

    companion object {
        const val ID_SPECIAL_OFFER1 = "special_offer1"
        const val JCOINS_1 = "jcoins_80"
        const val JCOINS_2 = "jcoins_500"
        const val JCOINS_3 = "jcoins_1200"
        const val JCOINS_4 = "jcoins_2500"
        const val JCOINS_5 = "jcoins_6500"
        const val JCOINS_6 = "jcoins_14000"
        const val ID_AD_PURCHASE = "remove_ads"

        @JvmStatic
        fun whatIsPurchase(s : String) : Int{
            when(s) {
                JCOINS_1 -> return 80
                JCOINS_2, ID_SPECIAL_OFFER1 -> return 500
                JCOINS_3 -> return 1200
                JCOINS_4 -> return 2500
                JCOINS_5 -> return 6500
                JCOINS_6 -> return 14000
            }
            return 0
        }
        /**
         * Order matters: positions 0–5 are the coin packs, 6 is remove_ads and 7 is
         * special_offer1, matching the itemPurchased index.
         */
        val IDS_OF_ITEMS = ArrayList(Collections.unmodifiableList(listOf(JCOINS_1, JCOINS_2, JCOINS_3, JCOINS_4,JCOINS_5,JCOINS_6, ID_AD_PURCHASE, ID_SPECIAL_OFFER1)))
    }
}
