package ble.protocol;

/**
 * A card-emulation channel that a reader's APDUs go through.
 */
public interface Channel {

    void finishOperation();

    void setDefaultErrorCode(int errorCode);

    void close();

    byte[] transceive(byte[] data);
}
