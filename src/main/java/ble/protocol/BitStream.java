/*
 * Treats a byte array as a stream of bits read most-significant-bit first, with a bit cursor moved
 * by seek and by read. read copies bits from the cursor into an array of UnsignedInteger values,
 * also most-significant-bit first, and leaves the cursor just after the last bit it copied.
 */
package ble.protocol;

import math.unsigned.UnsignedInteger;

public class BitStream {
    public enum SeekMode {
        SET,
        CUR,
        END;
    }

    private int[] bits;
    private int position;

    /**
     * Each byte is widened to int with sign extension, but read only tests bits 0 to 7, so the
     * extension has no effect on results.
     */
    BitStream(byte[] data) {
        bits = new int[data.length];
        for(int i = 0; i < data.length; i++) {
            bits[i] = data[i];
        }
        this.position = 0;
    }

    public int size() {
        return bits.length*8;
    }

    /**
     * The cursor is in bits and is not clamped; for example, END with offset -8 gives size()-8,
     * which is the start of the last byte.
     */
    public int seek(int offset, SeekMode from) {
        switch (from) {
            case SET:
                position = offset;
                break;
            case CUR:
                position += offset;
                break;
            case END:
                position = size() + offset;
                break;
        }
        return position;
    }

    /**
     * Reads up to length bits, starting offset bits past the cursor, and stops early at size().
     * Every out element must already be non-null, because each write reads its old value first.
     * For example, with cursor 0, offset 3 and length 6, bits 3-7 of byte 0 and bit 0 of byte 1
     * land in bits 7-2 of out[0]; it returns 6 and the cursor becomes 9.
     */
    public int read(UnsignedInteger[] out, int offset, int length) {
        int pos = position + offset;
        UnsignedInteger outPos = UnsignedInteger.valueOf(0);
        UnsignedInteger outByPos = UnsignedInteger.valueOf(0);

        UnsignedInteger wPos = UnsignedInteger.valueOf(pos >> 3);
        // This is the bit index within the byte, pos mod 8 for non-negative pos; for example, pos
        // 11 gives byte 1, bit 3.
        UnsignedInteger wByPos = UnsignedInteger.valueOf(pos - (pos >> 3 << 3));

        while(pos < position + offset + length && pos < this.size()) {
            if(((bits[wPos.intValue()]) & (1 << (7-wByPos.byteValue()))) != 0) {
                int temp = ((out[outPos.intValue()]).intValue()) | (1 << (7-outByPos.intValue()));
                out[outPos.intValue()] = UnsignedInteger.valueOf(temp & 0xff);
            } else {
                // Clears the target bit, because 0xffffffff minus that bit is all ones except that
                // bit.
                int temp = (out[outPos.intValue()]).intValue() & (0xffffffff - (1 << (7-outByPos.byteValue())));
                out[outPos.intValue()] = UnsignedInteger.valueOf(temp & 0xff);
            }
            pos++;

            if(wByPos.intValue() == 7) {
                wByPos = UnsignedInteger.valueOf(0);
                wPos = wPos.plus(UnsignedInteger.valueOf(1));
            } else {
                wByPos = wByPos.plus(UnsignedInteger.valueOf(1));
            }

            if(outByPos.intValue() == 7) {
                outByPos = UnsignedInteger.valueOf(0);
                outPos = outPos.plus(UnsignedInteger.valueOf(1));
            } else {
                outByPos = outByPos.plus(UnsignedInteger.valueOf(1));
            }
        }
        int read = pos - position - offset;
        position = pos;
        return read;
    }
}
