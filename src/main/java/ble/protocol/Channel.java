package ble.protocol;

/**
 * A card-emulation channel that a reader's APDUs go through.
 */
public interface Channel {

    void open();

    void setMtu(int mtu);

    void close();

    byte[] transceive(byte[] data);
}
