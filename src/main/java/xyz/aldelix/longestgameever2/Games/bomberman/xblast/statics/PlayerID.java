/*
 * Four player slots plus NONE; PlayerPainter multiplies the ordinal to find each sprite block.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics;

public enum PlayerID implements EntityID {
    PLAYER_1,
    PLAYER_2,
    PLAYER_3,
    PLAYER_4,
    NONE
}
