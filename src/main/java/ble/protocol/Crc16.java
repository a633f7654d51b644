/*
 * Computes a 16-bit CRC over a whole byte array, bits least significant first. It uses a 256-entry
 * table built from the reflected polynomial 0x8408 and returns the result as two bytes, low byte
 * first.
 */
package ble.protocol;

import java.nio.ByteBuffer;

public class Crc16 {

    private static int polynomial = 0x8408;
    private static int initialValue = 0x0000;

    public static byte[] crc16(byte[] data) {
        // The table is rebuilt on every call, and the whole array is always processed.
        return computeCrc(buildTable(polynomial), initialValue, data, 0, data.length);
    }

    private static byte[] computeCrc(int[] table, int crc, byte[] data, int i, int l) {

        crc = ~crc & 0xffff;

        for (byte aData : data) {
            // Because & binds tighter than ^, each step is (crc >>> 8) XOR table[(byte XOR crc) &
            // 0xFF].
            crc = (crc & 0xffff)>>>8 & 0x000000ff & 0xffff ^ table[((aData ^ crc) & 0xff & 0xff)] & 0xffff;
        }

        ByteBuffer buf = ByteBuffer.allocate(2);
        crc = crc ^ 0xffff & 0xffff;
        buf.put((byte) (crc & 0xff));
        buf.put((byte) (crc>>>8 & 0xff));

        return buf.array();
    }

    /**
     * Each entry is the index shifted right eight times. The polynomial is XORed in whenever the
     * bit being shifted out is 1.
     */
    private static int[] buildTable(int polynomial) {

        int[] result = new int[256];
        for (int i = 0; i < 256; ++i) {

            int r = i;
            for (int j = 0; j < 8; ++j) {
                if ((r & 1) == 1) {
                    r = (r>>>1 & 0xffff ^ (polynomial & 0xffff) & 0xffff) & 0xffff;
                } else {
                    r = ((r & 0xffff)>>>1 & 0xffff);
                }
            }

            result[i] = (r & 0xffff) & 0xffff;
        }

        return result;
    }

}
