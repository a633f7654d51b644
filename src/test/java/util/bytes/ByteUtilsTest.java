/*
 * Pins down ByteUtils' conversions: hex text to bytes and back, packing int, long and short in
 * either byte order, AES on single blocks with padding, UTF-8 text and Base64.
 */
package util.bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ByteUtilsTest {
    @Test
    public void hexIsUpperCaseOddLengthDropsTheLastNibbleAndThePrefixIsNoByte() {
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, ByteUtils.hexToBytes("0aFF"));
        assertEquals("0AFF", ByteUtils.bytesToHex(new byte[] {0x0a, (byte) 0xff}));
        assertEquals("80", ByteUtils.byteToHex((byte) -128));
        // An odd-length string keeps only whole pairs, so "ABC" gives the single byte 0xAB and the
        // trailing C is dropped.
        assertArrayEquals(new byte[] {(byte) 0xab}, ByteUtils.hexToBytes("ABC"));
        // A leading 0x prefix is skipped rather than read as a byte.
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, ByteUtils.hexToBytes("0x0aFF"));
    }

    @Test
    public void intPackingFollowsByteOrder() {
        assertArrayEquals(new byte[] {1, 2, 3, 4}, ByteUtils.intToBytesBigEndian(0x01020304));
        assertArrayEquals(new byte[] {4, 3, 2, 1}, ByteUtils.intToBytesLittleEndian(0x01020304));
        assertEquals(0x01020304, ByteUtils.bytesToIntBigEndian(new byte[] {1, 2, 3, 4}));
        assertEquals(0x04030201, ByteUtils.bytesToIntLittleEndian(new byte[] {1, 2, 3, 4}));
        // bytesToLong reads little-endian: 2 + 1 * 256 = 258.
        assertEquals(258L, ByteUtils.bytesToLong(new byte[] {2, 1}));
        // bytesToShort is little-endian too: 0xfe then 0xff gives 0xfffe, which is -2 as a signed
        // short.
        assertEquals((short) -2, ByteUtils.bytesToShort(new byte[] {(byte) 0xfe, (byte) 0xff}));
    }

    @Test
    public void aesIsPlainEcbAndZeroPaddingToTheBlockIsStrippedOnDecrypt() throws Exception {
        byte[] key = ByteUtils.hexToBytes("000102030405060708090A0B0C0D0E0F");
        // FIPS-197, appendix C.1
        assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A",
            ByteUtils.bytesToHex(ByteUtils.encryptAes(key, ByteUtils.hexToBytes("00112233445566778899AABBCCDDEEFF"))));
        // Five bytes encrypt to one 16-byte block, and decryptAes strips the fill to return
        // exactly the five bytes. The vector above shows that a full 16-byte input gets no extra
        // padding block.
        byte[] cipher = ByteUtils.encryptAes(key, new byte[] {1, 2, 3, 4, 5});
        assertEquals(16, cipher.length);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, ByteUtils.decryptAes(key, cipher));
        // A 24-byte key selects AES-192; the ten-byte message below likewise fits in one block.
        byte[] key192 = ByteUtils.hexToBytes("000102030405060708090A0B0C0D0E0F1011121314151617");
        // FIPS-197, appendix C.2
        assertEquals("DDA97CA4864CDFE06EAF70A0EC0D7191",
            ByteUtils.bytesToHex(ByteUtils.encryptAes(key192, ByteUtils.hexToBytes("00112233445566778899AABBCCDDEEFF"))));
        cipher = ByteUtils.encryptAes(key192, new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        assertEquals(16, cipher.length);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, ByteUtils.decryptAes(key192, cipher));
    }

    @Test
    public void textIsUtf8AndEncodeIsBase64() {
        assertEquals("Türe", ByteUtils.toText("Türe".getBytes(StandardCharsets.UTF_8)));
        assertEquals("AQID/w==", ByteUtils.encode(new byte[] {1, 2, 3, -1}));
        assertArrayEquals(new byte[] {1, 2, 3, -1}, ByteUtils.decode("AQID/w=="));
        // The space and the '!' are outside the Base64 alphabet, so decode throws.
        assertThrows(IllegalArgumentException.class, () -> ByteUtils.decode("not base64!"));
    }
}
