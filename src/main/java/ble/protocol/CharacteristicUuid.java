package ble.protocol;

import java.util.Arrays;

/**
 * Identifies a tag of the key store by its tag number (big-endian, no leading zeros).
 */
public class CharacteristicUuid implements Comparable<CharacteristicUuid> {

    /**
     * Session key (kN) of the secure channel.
     */
    public static final byte[] KEY_NUMBER = {0x10};

    /**
     * Audit of the last opening: result code, then BER-TLV (1 result data, 2 audit data).
     */
    public static final byte[] AUDIT = {0x11};

    /**
     * Written by a reader with a legacy audit; writable even while R/W is off.
     */
    public static final byte[] RW_ENABLE = {0x12};

    /**
     * Status set by the phone (TagCodec.respond), readable by the lock.
     */
    public static final byte[] RESERVED_THIRD = {0x13};

    public static final byte[] SERIAL_NUMBER = {0x20};

    public static final byte[] IDD = {0x21};

    public static final byte[] NONCE = {0x22};

    /**
     * Wraps a general-purpose tag with its permission flags.
     */
    public static final byte[] ACCESS_FLAGS = {0x30};

    /**
     * The per-session tags that every key store gets and its hex leaves out.
     */
    public static final byte[] RESERVED_FIRST = AUDIT;
    public static final byte[] RESERVED_SECOND = RW_ENABLE;

    /**
     * The opening's result is the audit record.
     */
    public static final byte[] RESULT = AUDIT;
    public static final byte[] RESPONSE = AUDIT;

    public final byte[] bytes;

    public CharacteristicUuid(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CharacteristicUuid && Arrays.equals(bytes, ((CharacteristicUuid) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    /**
     * Orders by tag number.
     */
    @Override
    public int compareTo(CharacteristicUuid other) {
        if (bytes.length != other.bytes.length) {
            return bytes.length - other.bytes.length;
        }
        for (int i = 0; i < bytes.length; i++) {
            int diff = (bytes[i] & 0xFF) - (other.bytes[i] & 0xFF);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return ByteUtils.toHexString(bytes);
    }
}
