/*
 * Gives the boss an EntityID, the interface PlayerID also implements.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics;

public enum BossID implements EntityID {
                BOSS
}
