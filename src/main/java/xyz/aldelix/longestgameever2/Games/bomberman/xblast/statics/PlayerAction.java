/*
 * Commands a player can issue; NONE stands for no action.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics;

public enum PlayerAction {
    JOIN_GAME,
    MOVE_N,
    MOVE_E,
    MOVE_S,
    MOVE_W,
    STOP,
    DROP_BOMB,
    DROP_PORTAL,
    DROP_NUC,
    NONE
}
