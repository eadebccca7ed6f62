/*
 * Five rank tiers, each mapped to a lowercase resource name.
 */
package xyz.aldelix.longestgameever2.boosts;

import java.util.Locale;

public enum RankColor {
    EMPTY, BRONZE, SILVER, GOLD, DIAMOND;

    public static String getRessourceName(RankColor rankColor){
        // A fixed locale makes lowercasing independent of the device, e.g. DIAMOND gives
        // "diamond".
        return rankColor.name().toLowerCase(Locale.FRANCE);
    }
}
