/*
 * Reads an advertisement of five or more bytes at fixed offsets: header bytes 0 and 1 must be 0x99
 * 0x01, byte 2 is the command and byte 4 holds the flags behind isNear.
 */
package ble.protocol;

public class AdvertisementFrame {

    private byte[] frameBytes;

    public AdvertisementFrame(byte[] frameBytes) {

        if(frameBytes == null) {
            throw new IllegalArgumentException("Null argument");
        }

        // Five bytes cover index 4, the highest offset any getter reads.
        if(frameBytes.length < 5) {
            throw new IllegalArgumentException("Invalid data length");
        }

        this.frameBytes = frameBytes;
    }

    public byte getCommand() {
        return frameBytes[2];
    }

    public Flags getFlags() {
        return new Flags(frameBytes[4]);
    }

    public boolean isValidHeader() {
        return frameBytes[0] == (byte) 0x99 && frameBytes[1] == (byte) 0x01;
    }

    public boolean isNear() {
        return getFlags().getProximity() == Flags.Proximity.NEAR;
    }
}
