package ble.protocol;

public class BitUtils2 {

    /**
     * Position 0 is the lowest bit; negative bytes sign-extend above bit 7.
     */
    public static boolean testBit(byte val, int position) {
        return ((val >> position) & 1) == 1;
    }
}
