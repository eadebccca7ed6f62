/*
 * Time constants, implicitly public static final; NS_PER_S, 10^9, still fits in an int.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics;

public interface Time {
    int TIME_PER_TIME_BLOCK = 10;
    int MS_PER_S = 1000;
    int US_PER_S = 1000 * MS_PER_S;
    int NS_PER_S = 1000 * US_PER_S;

    int S_PER_MIN = 60;
    int GAME_TIME_MIN = 10;
}
