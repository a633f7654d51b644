package ble.protocol;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The type Ber codec.
 */
public class BerCodec {

    /**
     * Masks selecting each 7-bit group of a four-byte value.
     */
    private static List<byte[]> SEVEN_BIT_GROUP_MASKS = Arrays.asList(
            new byte[]{0x00, 0x00, 0x00, 0x7f},
            new byte[]{0x00, 0x00, 0x3f, (byte) 0x80},
            new byte[]{0x00, 0x1f, (byte) 0xc0, 0x00},
            new byte[]{0x0f, (byte) 0xe0, 0x00, 0x00}
    );

    /**
     * Tag class bits byte.
     *
     * @param tagClass the tag class
     * @return the byte
     */
    private static byte tagClassBits(TagClass tagClass) {
        // The class goes in bits 7-6. A value of 2 becomes 0x80, and the 192 mask discards
        // anything above two bits.
        return (byte) ((tagClass.getValue() << 6) & 192);
    }

    /**
     * Type bits byte.
     *
     * @param dataType the data type
     * @return the byte
     */
    private static byte typeBits(TlvType dataType) {
        // Only the low bit of the code is used, placed at bit 5. A code of 1 gives 0x20.
        return (byte) ((dataType.getCode() << 5) & 32);
    }

    /**
     * Next power of two int.
     *
     * @param n the n
     * @return the int
     */
    private int nextPowerOfTwo(int n) {
        // Examples: 3 becomes 4, 5 becomes 8, and 4 stays 4.
        return (int) Math.pow(2, Math.ceil(Math.log(n) / Math.log(2)));
    }

    /**
     * To long.
     *
     * @param input the input
     * @return the long
     */
    private long toLong(byte[] input) {
        byte[] dst = input;
        // Zeros are padded on the left so the number keeps its value. For example,
        // {0x01,0x02,0x03} becomes {0x00,0x01,0x02,0x03}.
        int extraBytes = (nextPowerOfTwo(dst.length) - dst.length);
        if (extraBytes > 0) {
            byte[] result = new byte[dst.length + extraBytes];
            System.arraycopy(dst, 0, result, extraBytes, dst.length);
            dst = result;
        }
        return BitUtils.bytesToLong(dst);
    }

    /**
     * Read length integer.
     *
     * @param raw           the raw
     * @param startingIndex the starting index
     * @return the length bytes and the next index
     */
    private Pair<byte[], Integer> readLength(byte[] raw, int startingIndex) {
        int cursor = startingIndex;
        if (cursor >= raw.length) {
            throw new IllegalArgumentException("Missing length at index " + cursor);
        }
        // In the short form the high bit is clear and the byte is the length itself (0-127). In
        // the long form the low 7 bits count the length bytes that follow. For example, 0x82 0x01
        // 0x00 means 256.
        int length = raw[cursor++];
        byte content = (byte) (length & (0b01111111));
        byte lengthType = (byte) ((length & (0b10000000)) >> 7);

        if (lengthType == 0) {
            return new Pair<>(new byte[]{content}, cursor);
        } else {
            int valueLength = content;
            // The bounds are checked before copying, so a truncated frame throws instead of
            // reading past the end.
            if (valueLength > raw.length - cursor) {
                throw new IllegalArgumentException("Length field exceeds input at index " + cursor);
            }
            byte[] value = new byte[valueLength];
            for (int i = 0; i < value.length; i++) {
                value[i] = raw[cursor];
                cursor++;
            }

            return new Pair<>(value, cursor);
        }
    }

    /**
     * Read value byte [ ].
     *
     * @param value       the value
     * @param valueLength the value length
     * @param ptr         the ptr
     * @return the byte [ ]
     */
    private Pair<byte[], Integer> readValue(byte[] value, long valueLength, int ptr) {
        // Negative lengths and overruns are rejected. ptr equal to value.length is allowed only
        // with a zero length.
        if (valueLength < 0 || ptr > value.length || valueLength > value.length - ptr) {
            throw new IllegalArgumentException("Value length " + valueLength + " exceeds input at index " + ptr);
        }
        int newPtr = ptr + (int) valueLength;
        byte[] bytes = Arrays.copyOfRange(value, ptr, newPtr);
        return new Pair<>(bytes, newPtr);
    }

    /**
     * Tag class of tag class.
     *
     * @param input the input
     * @return the tag class
     */
    private TagClass tagClassOf(byte input) {
        // The & 3 removes sign extension, so every byte maps to one of the four cases.
        byte tagClassBits = (byte) ((input >> 6) & 3);

        switch (tagClassBits) {
            case 0:
                return TagClass.Universal;
            case 1:
                return TagClass.Application;
            case 2:
                return TagClass.ContextSpecific;
            case 3:
                return TagClass.Private;
        }
        throw new IllegalArgumentException("this should never happen.");
    }

    /**
     * Spreads a value into 7-bit groups.
     *
     * @param value the value
     * @return the byte [ ]
     */
    private static byte[] toSevenBitGroups(long value) {
        // Group i is shifted left by i bits, leaving 7 value bits in each byte. For example, 200
        // (0xC8) becomes 0x00000148. Only four groups exist, so bits above 28 are dropped.
        byte[] valueAsBytes = BitUtils.intToBytes((int) value);
        byte[] correctlyShifted = zeros(valueAsBytes.length);

        for (int i = 0; i < valueAsBytes.length; i++) {
            // Each output byte stays below 0x80, which encodeTagNumber relies on when it compares
            // signed bytes.
            correctlyShifted = BitUtils.or(BitUtils.shiftLeft(BitUtils.and(valueAsBytes, SEVEN_BIT_GROUP_MASKS.get(i)), i), correctlyShifted);
        }

        return correctlyShifted;
    }

    /**
     * Length bytes byte [ ].
     *
     * @param tlvItem the tlv item
     * @return the byte [ ]
     */
    private byte[] lengthBytes(TlvItem tlvItem) {
        return encodeLength(intToBytes(tlvItem.getBytes().length));
    }

    /**
     * Encodes a length in its short or long form.
     *
     * @param value the value
     * @return the byte [ ]
     */
    private byte[] encodeLength(byte[] value) {
        // Zero or an empty value gives 0x00, and values below 128 use one byte. For example, 300
        // gives {0x01,0x2C}, which is encoded as 0x82 0x01 0x2C.
        byte[] bytes = stripLeadingZeros(value);
        if (bytes.length == 0) {
            return new byte[]{(byte) 0x00};
        } else if (bytes.length == 1 && ((int) bytes[0] & 0xFF) < 128) {
            return new byte[]{bytes[0]};
        } else {
            return ByteUtils.concat(new byte[]{(byte) ((byte) bytes.length | (byte) 0x80)}, bytes);
        }
    }

    /**
     * To long.
     *
     * @param input the input
     * @return the long
     */
    private long toLongUnsigned(byte[] input) {
        byte[] out = new byte[input.length];
        // Pack the 7-bit groups into contiguous bits
        for (int i = 0, b = input.length - 1; i < input.length; i++, b--) {
            byte[] current = new byte[input.length];
            current[b] = input[b];

            out = BitUtils.or(BitUtils.shiftRight(current, i), out);
        }

        int expandBy = (nextPowerOfTwo(out.length) - out.length);
        if (expandBy > 0) {
            byte[] result = new byte[out.length + expandBy];
            System.arraycopy(out, 0, result, expandBy, out.length);
            out = result;
        }

        return BitUtils.bytesToLong(out);
    }

    /**
     * Decode tlv item.
     *
     * @param raw             the raw
     * @param startingAtIndex the starting at index
     * @return the tlv item
     */
    private Pair<TlvItem, Integer> decodeTlv(byte[] raw, int startingAtIndex) {
        byte[] input = raw;
        int ptr = startingAtIndex;

        // The class and constructed bits come from the first byte, before the tag-number bytes are
        // parsed.
        TagClass tagClass = tagClassOf(input[ptr]);
        TlvType type = typeOf(input[ptr]);

        // Get tag number..
        Pair<byte[], Integer> tagNumberPair = readTagNumber(input, ptr);

        ptr = tagNumberPair.second;
        long tagNumber = toLongUnsigned(tagNumberPair.first);

        // Get length..
        Pair<byte[], Integer> lengthBytes = readLength(input, ptr);

        // Get value..
        ptr = lengthBytes.second;
        long lengthNumber = toLong(lengthBytes.first);
        Pair<byte[], Integer> bytes = readValue(input, lengthNumber, ptr);

        byte[] value = bytes.first;

        TlvItem tlvItem = new TlvItem(tagClass, type, tagNumber, value);

        // This returns the number of bytes consumed, not an end index. decode adds it to its
        // cursor.
        int consumedBytes = bytes.second - startingAtIndex;
        return new Pair<>(tlvItem, consumedBytes);
    }

    /**
     * Type of tlv item.
     *
     * @param input the input
     * @return the tlv item
     */
    private TlvType typeOf(byte input) {
        return (((input >> 5) & 1) == 1 ? TlvType.Constructed : TlvType.Primitive);
    }

    /**
     * Zeroes byte [ ].
     *
     * @param length the length
     * @return the byte [ ]
     */
    private static byte[] zeros(int length) {
        byte[] result = new byte[length];
        Arrays.fill(result, (byte) 0);
        return result;
    }


    /**
     * Join chunks byte [ ].
     *
     * @param chunks the chunks
     * @return the byte [ ]
     */
    private byte[] joinChunks(List<byte[]> chunks) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        for (byte[] e : chunks) {
            outputStream.write(e, 0, e.length);
        }
        return outputStream.toByteArray();
    }

    /**
     * Encode tlv item byte [ ].
     *
     * @param tlvItem the tlv item
     * @return the byte [ ]
     */
    private byte[] encodeTlv(TlvItem tlvItem) {
        byte[] bytes = encodeHeader(tlvItem);
        byte[] lengthBytes = lengthBytes(tlvItem);
        byte[] valueBytes = valueBytes(tlvItem);
        // The output layout is header, then length, then value.
        byte[] buf = zeros(bytes.length + lengthBytes.length + valueBytes.length);
        System.arraycopy(bytes, 0, buf, 0, bytes.length);
        System.arraycopy(lengthBytes, 0, buf, bytes.length, lengthBytes.length);
        System.arraycopy(valueBytes, 0, buf, bytes.length + lengthBytes.length, valueBytes.length);
        return buf;
    }

    /**
     * Read tag number integer.
     *
     * @param raw           the raw
     * @param startingIndex the starting index
     * @return the tag number bytes and the next index
     */
    private Pair<byte[], Integer> readTagNumber(byte[] raw, int startingIndex) {
        int ptr = startingIndex;
        // If the low five bits are not 0x1f, they are the tag number itself (0-30). Otherwise
        // 7-bit groups follow, and a set high bit means another group follows.
        byte oldTag = (byte) (raw[ptr++] & 0x1f);
        if (oldTag != (byte) 0x1f) {
            return new Pair<>(new byte[]{oldTag}, ptr);
        }
        List<Byte> tagBytes = new ArrayList<>();
        do {
            // If the input ends while the continuation bit is set, this throws.
            if (ptr >= raw.length) {
                throw new IllegalArgumentException("Tag number exceeds input at index " + ptr);
            }
            tagBytes.add((byte) (raw[ptr] & 0x7f));
        } while (((int) (raw[ptr++] >> 7) & 1) == 1);

        byte[] str = new byte[tagBytes.size()];

        for (int i = 0; i < str.length; i++) {
            str[i] = tagBytes.get(i);
        }

        return new Pair<>(str, ptr);
    }

    /**
     * Int to bytes byte [ ].
     *
     * @param i the value
     * @return the byte [ ]
     */
    private byte[] intToBytes(int i) {
        return BitUtils.intToBytes(i);
    }

    /**
     * Encode tlv header byte [ ].
     *
     * @param tlvItem the tlv item
     * @return the byte [ ]
     */
    private static byte[] encodeHeader(TlvItem tlvItem) {
        byte classBits = tagClassBits(tlvItem.getDataClass());
        byte typeBits = typeBits(tlvItem.getDataType());

        byte tagNumberBytes[] = encodeTagNumber(toSevenBitGroups(tlvItem.getValue()));
        // The class and type bits fit above the five tag bits in both forms.
        tagNumberBytes[0] = (byte) (classBits | tagNumberBytes[0]);
        tagNumberBytes[0] = (byte) (tagNumberBytes[0] | typeBits);
        return tagNumberBytes;
    }

    /**
     * Encode tag number bytes byte [ ].
     *
     * @param tagNumberBytes the tag number bytes
     * @return the byte [ ]
     */
    private static byte[] encodeTagNumber(byte[] tagNumberBytes) {
        byte[] bytes = stripLeadingZeros(tagNumberBytes);
        if (bytes.length == 0) {
            return new byte[]{0x00};
        } else if (bytes.length == 1 && bytes[0] <= 0x1e) {
            return new byte[]{bytes[0]};
        } else {
            for (int i = 0; i < bytes.length - 1; i++) {
                bytes[i] = (byte) (0x80 | bytes[i]);
            }

            bytes[bytes.length - 1] &= 0x7f;

            return ByteUtils.prepend((byte) 0x1f, bytes);
        }
    }

    /**
     * Decodes the item at the index, if any.
     *
     * @param data  the data
     * @param index the index
     * @return whether an item was there, with the item and the bytes it took
     */
    private Pair<Boolean, Pair<TlvItem, Integer>> tryDecodeAt(byte[] data, int index) {
        // Running out of input is the normal way decoding stops, not an error.
        if (index >= data.length) {
            return new Pair<>(false, new Pair<>(null, 0));
        }
        Pair<TlvItem, Integer> item = decodeTlv(data, index);

        return new Pair<>(true, item);
    }

    /**
     * Value bytes byte [ ].
     *
     * @param tlvItem the tlv item
     * @return the byte [ ]
     */
    private byte[] valueBytes(TlvItem tlvItem) {
        return tlvItem.getBytes();
    }

    /**
     * Strip leading zeros byte [ ].
     *
     * @param bytes the bytes
     * @return the byte [ ]
     */
    private static byte[] stripLeadingZeros(byte[] bytes) {
        // An all-zero input returns an empty array. Callers map an empty array to a single 0x00.
        int start = -1;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != 0) {
                start = i;
                break;
            }
        }
        if (start != -1) {
            return Arrays.copyOfRange(bytes, start, bytes.length);
        } else {
            return new byte[0];
        }
    }

    /**
     * Decode list.
     *
     * @param data the data
     * @return the list
     */
    public List<TlvItem> decode(byte[] data) {
        return decode(data, 0, -1);
    }

    /**
     * Decode at list.
     *
     * @param data        the data
     * @param startingAtIndex the starting index
     * @return the list
     */
    public List<TlvItem> decodeAt(byte[] data, int startingAtIndex) {
        return decode(data, startingAtIndex, -1);
    }

    /**
     * Decode list.
     *
     * @param input         the input
     * @param index         the index
     * @param expectedCount the expected count
     * @return the list
     */
    public List<TlvItem> decode(byte[] input, int index, int expectedCount) {
        List<TlvItem> results = new ArrayList<>();
        int cursor = index;
        while (true) {
            // An expectedCount of zero or less means decoding continues until the input runs out.
            if (expectedCount > 0 && expectedCount == results.size()) {
                break;
            }
            Pair<Boolean, Pair<TlvItem, Integer>> pair = tryDecodeAt(input, cursor);
            boolean success = pair.first;

            if (!success) {
                break;
            }

            int consumed = pair.second.second;
            TlvItem tlvItem = pair.second.first;
            cursor += consumed;
            results.add(tlvItem);
        }
        return results;
    }

    /**
     * Encode byte [ ].
     *
     * @param data the data
     * @return the byte [ ]
     */
    public byte[] encode(List<TlvItem> data) {
        // Items are concatenated in list order with no separator.
        List<byte[]> chunks = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            chunks.add(encodeTlv(data.get(i)));
        }
        return joinChunks(chunks);
    }
}
