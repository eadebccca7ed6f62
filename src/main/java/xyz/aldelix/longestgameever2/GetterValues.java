/*
 * Only a static Random, created when the class loads.
 */
package xyz.aldelix.longestgameever2;

import java.util.Random;

public class GetterValues {

    // One shared generator for the whole game.
    public static final Random RANDOM = new Random();
}
