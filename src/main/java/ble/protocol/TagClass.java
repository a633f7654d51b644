/*
 * Maps the four ASN.1 tag classes to the numeric values 0 through 3, read back through getValue.
 */
package ble.protocol;

public enum TagClass {

    Universal((byte) 0x00),
    Application((byte) 0x01),
    ContextSpecific((byte) 0x02),
    Private((byte) 0x03);

    private final byte value;

    private TagClass(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return this.value;
    }

}
