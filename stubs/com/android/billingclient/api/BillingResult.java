// Stand-in for Play Billing's BillingResult.
package com.android.billingclient.api;

public final class BillingResult {

    private final int mResponseCode;

    /**
     * Unlike Play Billing's, holds no debug message.
     */
    BillingResult(int responseCode) {
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
