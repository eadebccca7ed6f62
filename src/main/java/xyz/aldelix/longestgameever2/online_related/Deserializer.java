/*
 * Static helpers that read big-endian values from byte arrays and single bits from int arrays.
 * Callers pass the start offset, and no bounds are checked, so an offset too close to the end
 * throws ArrayIndexOutOfBoundsException.
 */
package xyz.aldelix.longestgameever2.online_related;

public final class Deserializer {
    public static boolean getBoolean(int[] in, int pos){
        // Bit pos is read from element pos/32, counting from its most significant bit. For
        // example, pos 33 reads the second-highest bit of in[1].
        return getBoolean(in[pos/32],pos%32);
    }
    public static boolean byteToBoolean(byte[] in,int startAt){
        // Reads a 4-byte field but looks only at its last byte. For example, {0,0,0,1} gives true.
        return in[startAt+3] != 0;
    }
    public static int byteToInt(byte[] in,int startAt){
        // Example: {0x00,0x00,0x01,0x02} gives 258.
        int all_together = (signedToUnsigned(in[startAt]) << 24) | (signedToUnsigned(in[startAt + 1]) << 16) | (signedToUnsigned(in[startAt + 2]) << 8) | signedToUnsigned(in[startAt + 3]);
        return all_together;
    }
    public static long byteToLong(byte[] in,int startAt){
        long all_together = (signedToUnsignedL(in[startAt]) << 56) |
                (signedToUnsignedL(in[startAt + 1]) << 48) |
                (signedToUnsignedL(in[startAt + 2]) << 40) |
                (signedToUnsignedL(in[startAt + 3]) << 32) |
                (signedToUnsignedL(in[startAt + 4]) << 24) |
                (signedToUnsignedL(in[startAt + 5]) << 16) |
                (signedToUnsignedL(in[startAt + 6]) << 8) |
                (signedToUnsignedL(in[startAt + 7]));

        return all_together;
    }


    public static boolean getBoolean(int in_, int pos){
        // The left shift moves the wanted bit into the sign position, and the arithmetic shift by
        // 31 spreads it, giving -1 when the bit is set and 0 when it is clear. For example,
        // 0x40000000 with pos 1 becomes 0x80000000 and then -1, so the result is true.
        return ((in_ << pos) >> 31) == -1;
    }


    /**
     * Maps bytes -128..-1 to 128..255 so that the OR in byteToInt does not fill the high bits with
     * sign copies. For example, (byte)0xFF becomes 255.
     */
    private static int signedToUnsigned(byte in){
        int signed = in;
        return signed < 0 ? signed+256:signed;
    }
    /**
     * Does the same mapping as a long, so that the shift by 56 in byteToLong works on 64 bits.
     */
    private static long signedToUnsignedL(byte in){
        int signed = in;
        return signed < 0 ? signed+256:signed;
    }
}
