// Stand-in for Play Billing's Purchase.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {

    public interface PurchaseState {
        /**
         * Play Billing also has PENDING and UNSPECIFIED_STATE.
         */
        int PURCHASED = 1;
    }

    private final String mProductId;
    private final String mPurchaseToken;

    Purchase(String productId, String purchaseToken) {
        mProductId = productId;
        mPurchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return Collections.singletonList(mProductId);
    }

    /** Only completed purchases exist in the stand-in. */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }
}
