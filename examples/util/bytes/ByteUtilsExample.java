package util.bytes;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** Hex, int packing, AES with zero padding, UTF-8 text and Base64 through ByteUtils. */
public class ByteUtilsExample {
    @Test
    public void run() throws Exception {
        byte[] bytes = ByteUtils.hexToBytes("CAFE01ff");
        System.out.println("hexToBytes(\"CAFE01ff\") = " + Arrays.toString(bytes) + ", bytesToHex = " + ByteUtils.bytesToHex(bytes)
            + ", byteToHex(-1) = " + ByteUtils.byteToHex((byte) -1));
        System.out.println("intToBytesBigEndian(258) = " + Arrays.toString(ByteUtils.intToBytesBigEndian(258))
            + ", intToBytesLittleEndian(258) = " + Arrays.toString(ByteUtils.intToBytesLittleEndian(258)));
        System.out.println("bytesToIntBigEndian(00000102) = " + ByteUtils.bytesToIntBigEndian(ByteUtils.hexToBytes("00000102"))
            + ", bytesToIntLittleEndian = " + ByteUtils.bytesToIntLittleEndian(ByteUtils.hexToBytes("00000102"))
            + ", bytesToLong(0201) = " + ByteUtils.bytesToLong(ByteUtils.hexToBytes("0201"))
            + ", bytesToShort(FF7F) = " + ByteUtils.bytesToShort(ByteUtils.hexToBytes("FF7F")));
        System.out.println("reverseBytes(010203) = " + ByteUtils.bytesToHex(ByteUtils.reverseBytes(ByteUtils.hexToBytes("010203")))
            + ", reverseStrings(a,b,c) = " + Arrays.toString(ByteUtils.reverseStrings(new String[] {"a", "b", "c"})));
        byte[] key = ByteUtils.hexToBytes("000102030405060708090A0B0C0D0E0F");
        byte[] cipher = ByteUtils.encryptAes(key, "open door".getBytes(StandardCharsets.UTF_8));
        System.out.println("encryptAes(key, \"open door\") = " + ByteUtils.bytesToHex(cipher)
            + ", decryptAes = \"" + ByteUtils.toText(ByteUtils.decryptAes(key, cipher)) + "\"");
        String base64 = ByteUtils.encode(cipher);
        System.out.println("encode = " + base64 + ", decode = " + ByteUtils.bytesToHex(ByteUtils.decode(base64)));
    }
}
