/*
 * A process-wide singleton holds the personalized-ads consent status; callers read or set it, and
 * an update request posts the current value back to the listener through the main looper.
 */
package xyz.aldelix.longestgameever2.ads_related;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The consent status for personalized ads. The consent server is an ad service, so this side
 * decides alone: the status lives for the process (UNKNOWN until set, OnlineData sets the saved
 * one), an update request always answers onConsentInfoUpdated with it on the main thread, and the
 * location is never known, so it counts as in the EEA (the user is asked).
 */
public class ConsentInformation {

    /**
     * Created lazily under the class lock; the context passed to getInstance is not used.
     */
    private static ConsentInformation sInstance = null;

    private ConsentStatus mConsentStatus = ConsentStatus.UNKNOWN;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (sInstance == null) sInstance = new ConsentInformation();
        return sInstance;
    }

    public ConsentStatus getConsentStatus() {
        return mConsentStatus;
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        mConsentStatus = consentStatus;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        // The status is read when the post runs, not when the request is made, so a set in between
        // is what the listener gets; publisherIds are not used.
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(mConsentStatus));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
