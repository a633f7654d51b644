package ble.protocol;

/**
 * Whether a BER-TLV item holds a plain value or nested items; the code is the header's bit 5.
 */
public enum TlvType {

    Primitive(0),
    Constructed(1);

    private final int code;

    TlvType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
