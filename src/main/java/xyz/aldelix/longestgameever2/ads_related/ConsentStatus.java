/*
 * Three consent states, which Gson writes and reads under the lowercase snake_case names given in
 * the annotations.
 */
package xyz.aldelix.longestgameever2.ads_related;

import com.google.gson.annotations.SerializedName;

public enum ConsentStatus {
    @SerializedName("unknown")
    UNKNOWN,
    @SerializedName("non_personalized")
    NON_PERSONALIZED,
    @SerializedName("personalized")
    PERSONALIZED
}
