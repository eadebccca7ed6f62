/*
 * Packs game data into compact binary forms: int and long arrays become big-endian bytes, and
 * per-achievement status flags take two bits each. The private writers fill a caller-sized array
 * at a given offset and return how many bytes they wrote. The public loops add that count to their
 * position to step through the output. The outputs carry no length header, so a reader must
 * already know the counts that were packed.
 */
package xyz.aldelix.longestgameever2.online_related;

import java.util.Iterator;
import java.util.List;

import xyz.aldelix.longestgameever2.stats.AchievementBuilder;

public class Serializer {
    public final static int SIZE_OF_INT = 4;
    public final static int SIZE_OF_BYTE = 1;
    public final static int SIZE_OF_LONG = 8;

    /**
     * Writes the most significant byte first; for example, 0x01020304 becomes 01 02 03 04. The
     * array must have room up to start + 3.
     */
    private static int intToByte(int what, byte[] where, int start) {
        where[start    ] = (byte) (what >>> 24);
        where[start + 1] = (byte) (what >>> 16);
        where[start + 2] = (byte) (what >>> 8);
        where[start + 3] = (byte) (what);
        return 4;
    }
    /**
     * Same big-endian layout over eight bytes; the array must have room up to start + 7.
     */
    private static int longToByte(long what, byte[] where, int start) {
        where[start    ] = (byte) (what >>> 56);
        where[start + 1] = (byte) (what >>> 48);
        where[start + 2] = (byte) (what >>> 40);
        where[start + 3] = (byte) (what >>> 32);
        where[start + 4] = (byte) (what >>> 24);
        where[start + 5] = (byte) (what >>> 16);
        where[start + 6] = (byte) (what >>> 8);
        where[start + 7] = (byte) (what);
        return 8;
    }

    /**
     * Ints fill the first 4 * of.length bytes and longs follow at 8 bytes each. For example, one
     * int and one long give 12 bytes, with the long starting at index 4.
     */
    public static byte[] toBytes(int[] of, long[] of2) {
        byte[] out = new byte[of.length * 4 + of2.length * 8];
        int i = 0, j;

        while (i < of.length * 4) {
            j = i / 4;
            i += intToByte(of[j], out, i);
        }
        i = 4 * of.length;

        while (i < 4 * of.length + of2.length * 8) {
            // Subtracting the int section maps the byte offset back to an index into of2.
            j = (i - 4 * of.length) / 8;
            i += longToByte(of2[j], out, i);
        }

        return out;
    }

    public static byte[] toBytes(int[] of) {
        byte[] out = new byte[of.length * 4];
        int i = 0, j;

        while (i < of.length * 4) {
            j = i / 4;
            i += intToByte(of[j], out, i);
        }

        return out;
    }

    //For achievements
    public static byte[] achievementsToBytes(List<AchievementBuilder> achievementBuilders) {
        // Two bits per achievement (done = 2, ack = 1), four per byte, with the earliest
        // achievement in the highest bits. Five entries give 5/4+1 = 2 bytes: the first holds
        // four, and the fifth is shifted left by (4-1)*2 = 6 bits to sit at the top of the second.
        // When the count is a multiple of 4, the extra last byte stays 0.
        byte[] outputs = new byte[achievementBuilders.size() / 4 + 1];
        int j = 0,i = 0;

        byte lastValue = 0;

        for (AchievementBuilder ab: achievementBuilders) {
            // lastValue is not cleared after a byte is stored, because four 2-bit shifts plus the
            // byte cast push the old bits out.
            lastValue = (byte) ((lastValue << 2) + (ab.isDone() ? 2 : 0)  + (ab.isAck() ? 1 : 0));
            j++;
            j %= 4;

            if (j == 0) {
                outputs[i] = lastValue;
                i++;
            }
        }

        if (j != 0) {
            outputs[i] = (byte) (lastValue << (4 - j) * 2);
        }

        return outputs;
    }

    public static int[] achievementsToIntegers(List<AchievementBuilder> achievementBuilders) {
        // Same layout as achievementsToBytes, with sixteen entries per int; 32 bits of shifting
        // push the previous word out, and a partial last word is left-aligned.
        int[] outputs = new int[achievementBuilders.size() / 16 + 1];
        int j = 0,i = 0;

        int lastValue = 0;

        for (AchievementBuilder ab: achievementBuilders) {
            lastValue = (lastValue << 2) + (ab.isDone() ? 2 : 0)  + (ab.isAck() ? 1 : 0);
            j++;
            j %= 16;

            if (j == 0) {
                outputs[i] = lastValue;
                i++;
            }
        }

        if (j != 0) {
            outputs[i] = lastValue << (16 - j) * 2;
        }

        return outputs;
    }
}
