/*
 * Declares a final class with no members, so it has no behavior.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.server;

public final class GameStateSerializer {
}
