/*
 * Declares an empty public Game class in the server package, with no members.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.server;

public class Game {}
