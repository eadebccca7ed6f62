/*
 * Two constants identifying leaderboards: one for XP, one for level.
 */
package xyz.aldelix.longestgameever2.online_related;

public enum Leaderboards {
    leaderboard_xp, leaderboard_level
}
