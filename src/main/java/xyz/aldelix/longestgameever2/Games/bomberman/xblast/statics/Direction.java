/*
 * Turns and opposites rest on the order of declaration: isMainDirection tests ordinal < 4, and
 * left and right step through blocks of four ordinals, so adding or reordering constants changes
 * their results.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics;

/**
 * The four main directions come first, in the order N, E, S, W: PlayerPainter picks a player's
 * images from the ordinal, and several loops take the first four values. The diagonals are used
 * by the Dragon's attacks. STOP stops a player, while NONE means no new direction this tick.
 */
public enum Direction {
    N, E, S, W,
    NE, SE, SW, NW,
    STOP, NONE;

    /**
     * The four main directions, in ordinal order.
     */
    public static final Direction[] VALUES = {N, E, S, W};

    public boolean isMainDirection() {
        return ordinal() < 4;
    }

    /**
     * STOP and NONE are their own opposites.
     */
    public Direction opposite() {
        switch (this) {
            case N: return S;
            case E: return W;
            case S: return N;
            case W: return E;
            case NE: return SW;
            case SE: return NW;
            case SW: return NE;
            case NW: return SE;
            default: return this;
        }
    }

    public boolean isParallelTo(Direction that) {
        // True for the same direction or its reverse, so STOP is parallel only to itself.
        return that == this || that == opposite();
    }

    public boolean isHorizontal() {
        return this == E || this == W;
    }

    /**
     * A quarter turn counter-clockwise, within the main directions or within the diagonals: N gives
     * W and NE gives NW. STOP and NONE stay as they are.
     */
    public Direction left() {
        // ordinal & 4 picks the block (0 for main, 4 for diagonals) and (ordinal + 3) % 4 steps
        // one back inside it: SW, ordinal 6, gives 4 + 1 = 5, SE.
        return ordinal() > 7 ? this : values()[(ordinal() & 4) + (ordinal() + 3) % 4];
    }

    /**
     * A quarter turn clockwise: N gives E and NE gives SE.
     */
    public Direction right() {
        // Same block, one step forward: W, ordinal 3, gives 0 + 0 = 0, N.
        return ordinal() > 7 ? this : values()[(ordinal() & 4) + (ordinal() + 1) % 4];
    }
}
