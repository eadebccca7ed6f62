/*
 * An AsyncTask that asks the in-app billing service, off the main thread, for the details of every
 * id in PurchaseConsumer.IDS_OF_ITEM_TO_PURCHASE. It parses each returned JSON entry into a
 * product id to price map and hands that map to the AsyncResponse delegate in onPostExecute.
 * Construct it with a delegate and a context, then execute it with exactly one billing service.
 */
package xyz.aldelix.longestgameever2.shop;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Load from the Google Play Store the price of each in app purchase
 */
public class LoadAsyncTaskPurchase extends AsyncTask<IInAppBillingService, Void, Map<String, String>> {

    /**
     * Receives the result on the main thread once the background query ends.
     */
    private final AsyncResponse delegate;
    /**
     * Used only to supply the package name that the store query needs.
     */
    private final Context mContext;

    /**
     * Query the price of every purchasable item
     *
     * @param billingService the unique billing service used
     * @return map of product id to price, or null if the store answered with an error code
     */
    @Override
    protected Map<String, String> doInBackground(IInAppBillingService... billingService) {
        // The varargs must hold exactly one service; passing none or several throws before any
        // store call.
        if (billingService.length != 1)
            throw new IllegalArgumentException("The unique billing service instance must be provided!");
        Map<String, String> productIdToPrice = new HashMap<>();
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", PurchaseConsumer.IDS_OF_ITEM_TO_PURCHASE);
        Bundle skuDetails;
        try {
            // Queries API version 3 for "inapp" items, restricted to the id list placed in the
            // bundle above.
            skuDetails = billingService[0].getSkuDetails(3, mContext.getPackageName(), "inapp", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");
            // Any non-OK code yields null, so the delegate must tell null (store error) apart from
            // an empty map.
            if (response != PurchaseConsumer.BILLING_RESPONSE_RESULT_OK) {
                return null;
            }
            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
            // Each entry is a JSON string; a repeated productId overwrites the earlier price.
            for (String thisResponse : responseList) {
                JSONObject object = new JSONObject(thisResponse);
                String sku = object.getString("productId");
                String price = object.getString("price");
                productIdToPrice.put(sku, price);
            }
        } catch (RemoteException | JSONException e) {
            // After a remote or JSON failure the prices parsed so far are still returned, so the
            // map may be partial or empty instead of null.
            e.printStackTrace();
        }
        return Collections.unmodifiableMap(productIdToPrice);
    }

    public LoadAsyncTaskPurchase(AsyncResponse delegate, Context context) {
        this.delegate = delegate;
        mContext = context;
    }

    /**
     * Hand the loaded prices to the delegate on the main thread
     *
     * @param result map of product id to price
     */
    @Override
    protected void onPostExecute(Map<String, String> result) {
        delegate.processFinish(result);
    }

    /**
     * Callback that decouples the task from whatever screen shows the prices.
     */
    public interface AsyncResponse {
        void processFinish(Map<String, String> output);
    }
}
