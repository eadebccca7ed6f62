package xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics;

/**
 * Integer division helpers that round toward negative infinity. A divisor of zero throws
 * ArithmeticException.
 */
public class Math2 {
    /**
     * For example, floorMod(-7, 3) takes -7 % 3 = -1, and the signs differ, so it returns 2.
     */
    public static int floorMod(int a, int b) {
        final int mod = a % b;
        // Shift a non-zero remainder to the sign of the divisor
        if (mod != 0 && (mod < 0) != (b < 0)) {
            return mod + b;
        }
        return mod;
    }

    /**
     * For example, floorDiv(-7, 3) has a truncated result of -2, and the division is inexact with
     * mixed signs, so it returns -3.
     */
    public static int floorDiv(int a, int b) {
        final int div = a / b;
        // Round towards negative infinity when the division is inexact and negative
        return a % b != 0 && (a < 0) != (b < 0) ? div - 1 : div;
    }
}
