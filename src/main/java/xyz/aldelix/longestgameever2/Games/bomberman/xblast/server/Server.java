/*
 * Declares an empty Server class with no fields or methods.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.server;

public class Server {
}
