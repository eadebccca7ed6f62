/*
 * Declares an empty final class with no fields or methods.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.client;

public final class GameStateDeserializer {

}
