/*
 * Holds one decoded TLV element: its tag class, its type, the tag number in value, and its content
 * bytes. The short constructor assumes a private primitive tag.
 */
package ble.protocol;

public class TlvItem {

    private TagClass dataClass;
    private TlvType dataType;
    /**
     * Tag number, not content; ResponseFrame compares it with 1 and 2.
     */
    private long value;
    private byte[] bytes;

    public TlvItem(long value, byte[] bytes) {
        this(TagClass.Private, TlvType.Primitive, value, bytes);
    }

    public TlvItem(TagClass dataClass, TlvType dataType, long value, byte[] bytes) {
        this.dataClass = dataClass;
        this.dataType = dataType;
        this.value = value;
        this.bytes = bytes;
    }

    public int size() {
        return bytes.length;
    }

    public long getValue() {
        return value;
    }

    public TagClass getDataClass() {
        return dataClass;
    }

    public TlvType getDataType() {
        return dataType;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
