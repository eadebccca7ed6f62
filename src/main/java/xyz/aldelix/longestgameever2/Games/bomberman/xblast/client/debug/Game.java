/*
 * Declares an empty public class with no fields or methods.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.client.debug;

public class Game {
}
