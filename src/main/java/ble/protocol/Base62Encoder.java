/*
 * Converts a byte array to a string over a 62-character alphabet by reading six bits at a time
 * from a BitStream. The code treats the six bits as the top bits of an 8-bit value, so shifting
 * right by 2 gives a symbol index. Groups whose top five bits are 11110 or 11111 emit index 60 or
 * 61 and give back their last bit to the next group. A shorter final group is right-aligned before
 * lookup.
 */
package ble.protocol;

import math.unsigned.UnsignedInteger;

/**
 * Base62 string encoder helper class.
 */
public class Base62Encoder {
    private static String alphabet = "0123456789" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "abcdefghijklmnopqrstuvwxyz";

    /**
     * Encode a byte array to Base62 String
     */
    public static String encode(byte[] buf) {

        UnsignedInteger[] bytes = new UnsignedInteger[1];
        StringBuffer result = new StringBuffer();

        int readBit = 0;
        BitStream bbuf = new BitStream(buf);

        bytes[0] = UnsignedInteger.valueOf(0);
        // The loop stops at the first read that returns fewer than 6 bits, so an empty array
        // leaves readBit at 0 and returns an empty string.
        while ((readBit = bbuf.read(bytes, 0, 6)) == 6) {
            // Top five bits 11110 or 11111: emit a single symbol and step back one bit
            char seek = 0x00;
            if ((UnsignedInteger.valueOf((bytes[0].intValue()) >> 3)).byteValue() == (byte) 0x1f) {
                seek = alphabet.charAt(61);
            } else if ((UnsignedInteger.valueOf((bytes[0].intValue()) >> 3)).byteValue() == (byte) 0x1e) {
                seek = alphabet.charAt(60);
            }

            if (seek != 0x00) {
                result.append(seek);
                // Stepping back one bit makes the last bit of this group the first bit of the next
                // group. For example, 111101 emits alphabet[60] and its final 1 is read again.
                bbuf.seek(-1, BitStream.SeekMode.CUR);
            } else {
                // Values 60 to 63 are caught above, so this index is always 0 to 59.
                result.append(alphabet.charAt(UnsignedInteger.valueOf((bytes[0].intValue()) >> 2).intValue()));
            }
            bytes[0] = UnsignedInteger.valueOf(0);
        }
        if (readBit != 0) {
            // Shifting by 8 minus the bits read right-aligns the leftover bits. For example, 2
            // leftover bits are shifted right by 6, giving an index from 0 to 3.
            result.append(alphabet.charAt(UnsignedInteger.valueOf((bytes[0].intValue()) >> UnsignedInteger.valueOf(8-readBit).byteValue()).intValue()));
        }

        return result.toString();
    }
}
