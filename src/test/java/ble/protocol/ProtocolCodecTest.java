/*
 * Checks the byte-level pieces of the lock protocol: BER-TLV encoding and decoding, the tag key
 * format, the response frame turned into an audit record, AES-CBC, CRC-16 and Base62. Inputs and
 * expected outputs are written as hex and compared byte for byte, so any change in tag order,
 * length form or bit layout shows up as a mismatch.
 */
package ble.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import exception.StatusException;
import keystore.AuditRecord;
import keystore.TagKeyStore;

@RunWith(RobolectricTestRunner.class)
public class ProtocolCodecTest {
    /**
     * The final 14 hex characters, 7 bytes, are cut off in keyStoreReadsAndWritesTlvHex to build a
     * key without its nonce.
     */
    private static final String KEY = "DF300504C1020709DF301300D010000102030405060708090A0B0C0D0E0F"
            + "DF200853455249414C3031DF21021D1DDF22054E4F4E4345";

    private static byte[] hex(String hex) {
        return util.bytes.ByteUtils.hexToBytes(hex);
    }

    @Test
    public void berTlvRoundTripsMultiByteTagsAndLengths() {
        List<TlvItem> items = new ArrayList<>();
        items.add(new TlvItem(30, new byte[0]));
        items.add(new TlvItem(TagClass.ContextSpecific, TlvType.Constructed, 31, new byte[127]));
        items.add(new TlvItem(TagClass.Universal, TlvType.Primitive, 20000, new byte[128]));
        items.add(new TlvItem(300, new byte[300]));
        byte[] encoded = new BerCodec().encode(items);
        // DE is private class, primitive, tag 30 in one byte, with length 00. BF is
        // context-specific and constructed, and its low five bits 11111 push the tag number 31
        // into the next byte 1F. Length 127 still fits the short form 7F.
        assertArrayEquals(hex("DE00BF1F7F"), Arrays.copyOf(encoded, 5));
        // Offset 132 is the 5 header bytes plus 127 value bytes. The tag bytes 81 9C 20 give
        // 1·128² + 28·128 + 32 = 20000. The value 128 is the first length that needs the long form
        // 81 80.
        assertArrayEquals(hex("1F819C208180"), Arrays.copyOfRange(encoded, 132, 138));
        // Offset 266 is 132 + 6 + 128. The tag bytes 82 2C give 2·128 + 44 = 300, and the length
        // 82 01 2C uses two bytes for 0x012C = 300.
        assertArrayEquals(hex("DF822C82012C"), Arrays.copyOfRange(encoded, 266, 272));

        List<TlvItem> decoded = new BerCodec().decode(encoded);
        assertEquals(4, decoded.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(items.get(i).getValue(), decoded.get(i).getValue());
            assertEquals(items.get(i).getDataClass(), decoded.get(i).getDataClass());
            assertEquals(items.get(i).getDataType(), decoded.get(i).getDataType());
            assertEquals(items.get(i).size(), decoded.get(i).size());
        }
        // a length running past the input is refused
        assertThrows(IllegalArgumentException.class, () -> new BerCodec().decode(hex("C18201")));
        // C1 05 AA declares five value bytes but carries only one.
        assertThrows(IllegalArgumentException.class, () -> new BerCodec().decode(hex("C105AA")));
    }

    @Test
    public void keyStoreReadsAndWritesTlvHex() throws Exception {
        // Decoding keys each tag by its CharacteristicUuid. Tag 01 holds the doors 7 and 9 and is
        // readable only.
        Map<CharacteristicUuid, GattCharacteristic> tags = TagCodec.decode(hex(KEY));
        GattCharacteristic doors = tags.get(new CharacteristicUuid(new byte[]{0x01}));
        assertArrayEquals(new byte[]{7, 9}, doors.getValue());
        assertEquals(Arrays.asList(GattCharacteristic.Permission.READABLE), doors.getPermissions());
        assertTrue(tags.get(new CharacteristicUuid(CharacteristicUuid.SERIAL_NUMBER)).isSecured());
        // the per-session tags are added, writable without security, and left out of the hex
        assertEquals(2, tags.get(new CharacteristicUuid(CharacteristicUuid.AUDIT)).getPermissions().size());
        // Encoding gives back exactly the input hex, so tag order and bytes survive the round
        // trip.
        assertEquals(KEY, TagCodec.encode(tags));

        TagKeyStore key = new TagKeyStore(KEY);
        // respond writes the given value 1 as a single byte into RESERVED_THIRD.
        TagCodec.respond(key, 1);
        assertArrayEquals(new byte[]{1}, key.get(new CharacteristicUuid(CharacteristicUuid.RESERVED_THIRD)).getValue());
        TagCodec.removeReservedTags(key);
        // After the reserved tags are removed, five tags are left in the store.
        assertEquals(5, key.keySet().size());

        // a key without its nonce is refused with 402
        StatusException e = assertThrows(StatusException.class,
                () -> TagCodec.decode(hex(KEY.substring(0, KEY.length() - 14))));
        assertEquals(402, e.getErrorCode());
    }

    @Test
    public void responseFrameGivesTheAuditRecord() {
        // The frame begins with 02 and then carries C2 with 03AABBCC and C1 with 02.
        AuditRecord record = new ResponseFrame(hex("02C20403AABBCCC10102")).toAuditRecord();
        assertEquals(2, (int) record.getStatus());
        String json = new String(Base64.decode(record.getTrail(), Base64.NO_WRAP), StandardCharsets.UTF_8);
        // The trail is Base64 of a JSON object whose data field is Base64 of the C2 bytes followed
        // by the C1 byte, and whose version is v1.
        assertEquals("{\"data\":\"" + Base64.encodeToString(hex("03AABBCC02"), Base64.NO_WRAP) + "\",\"version\":\"v1\"}", json);
        // without both result and audit data there is no trail
        assertNull(new ResponseFrame(hex("03C10102")).toAuditRecord().getTrail());
        // An empty frame gives neither a status nor a trail.
        assertNull(new ResponseFrame(new byte[0]).toAuditRecord().getStatus());
    }

    @Test
    public void cryptoAndChecksums() throws Exception {
        // NIST SP 800-38A, F.2.1
        byte[] key = hex("2B7E151628AED2A6ABF7158809CF4F3C");
        byte[] iv = hex("000102030405060708090A0B0C0D0E0F");
        // A one-block input comes back as exactly one 16-byte block, so no padding block is added
        // here.
        byte[] cipher = AesCipher.encrypt(hex("6BC1BEE22E409F96E93D7E117393172A"), key, iv, AesCipher.CipherMode.CBC);
        assertArrayEquals(hex("7649ABAC8119B246CEE98E9B12E9197D"), cipher);
        assertArrayEquals(hex("6BC1BEE22E409F96E93D7E117393172A"),
                AesCipher.decrypt(cipher, key, iv, AesCipher.CipherMode.CBC, AesCipher.CipherPadding.NoPadding));
        // CRC-16/X-25 check value 0x906E, low byte first
        assertArrayEquals(hex("6E90"), Crc16.crc16("123456789".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void base62TakesFiveBitsForTheTopSymbols() {
        // Symbols are read six bits at a time: 0x1080 gives 000100=4 and 001000=8, and the four
        // bits left over give 0. The expected values show that a group whose top five bits are all
        // ones is written as z and uses only five bits. Thus FFFF gives z, z, z and then a last
        // single bit 1. F2 gives 111100=60, which is y, and then the leftover bits 10, which give
        // 2.
        assertEquals("480", Base62Encoder.encode(hex("1080")));
        assertEquals("zzz1", Base62Encoder.encode(hex("FFFF")));
        assertEquals("y2", Base62Encoder.encode(hex("F2")));
    }
}
