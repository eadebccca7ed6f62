/*
 * Callback contract that receives either a refreshed consent status or an error text.
 */
package xyz.aldelix.longestgameever2.ads_related;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);
    void onFailedToUpdateConsentInfo(String errorDescription);
}
