/*
 * Encodes bombs and blast arms as explosion image indices, either as a byte or as an "explosions"
 * name; each byte/String pair computes the same number.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.painter;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.Bomb;

public final class ExplosionPainter {
    public static final byte BYTE_FOR_EMPTY = 16;

    private ExplosionPainter() {}

    public static byte byteForBomb(Bomb bomb) {
        // A fuse length with exactly one set bit (a power of two, e.g. 8) gives 17; any other,
        // e.g. 6 or 0, gives BYTE_FOR_EMPTY.
        return (byte) (Integer.bitCount(bomb.fuseLength()) == 1 ? 17 : BYTE_FOR_EMPTY);
    }

    public static String imageForBomb(Bomb bomb) {
        return "explosions" + (Integer.bitCount(bomb.fuseLength()) == 1 ? 17 : BYTE_FOR_EMPTY);
    }

    public static String imageForBlast(boolean N, boolean E, boolean S, boolean W) {
        byte value = 0;

        // Bits are N=8, E=4, S=2, W=1, so N and S give 10; results span 0 to 15, never reaching
        // BYTE_FOR_EMPTY.
        if (N) value |= 1 << 3;
        if (E) value |= 1 << 2;
        if (S) value |= 1 << 1;
        if (W) value |= 1;

        return "explosions" + value;
    }

    public static byte byteForBlast(boolean N, boolean E, boolean S, boolean W) {
        byte value = 0;

        if (N) value |= 1 << 3;
        if (E) value |= 1 << 2;
        if (S) value |= 1 << 1;
        if (W) value |= 1;

        return value;
    }
}
