/*
 * A generic holder of two final values read through getters; it defines no equals or hashCode, so
 * two pairs compare by identity.
 */
package xyz.aldelix.longestgameever2.home;

/**
 * An immutable pair of two values.
 */
public class Pair<L, R> {

    private final L mLeft;
    private final R mRight;

    public Pair(L left, R right) {
        mLeft = left;
        mRight = right;
    }

    public L getLeft() {
        return mLeft;
    }

    public R getRight() {
        return mRight;
    }
}
