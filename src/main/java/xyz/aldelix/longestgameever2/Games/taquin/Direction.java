/*
 * randomDir returns one of the four values with equal chance, from one Random shared by all calls.
 */
package xyz.aldelix.longestgameever2.Games.taquin;

import java.util.Random;

/**
 * The ways the blank cell of the taquin can move.
 */
public enum Direction {
    LEFT, RIGHT, TOP, BOTTOM;

    private static final Random RANDOM = new Random();

    public static Direction randomDir() {
        return values()[RANDOM.nextInt(4)];
    }
}
