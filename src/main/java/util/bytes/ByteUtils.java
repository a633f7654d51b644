/*
 * Static helpers that convert bytes to and from ints, longs, shorts, hex and Base64 text, reverse
 * arrays in place, and run AES in ECB mode without cipher padding. Encrypt zero-pads to the block
 * size and decrypt strips trailing zero bytes, so the pair round-trips only data that does not end
 * in zero. Nothing here keeps state.
 */
package util.bytes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class ByteUtils {
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Reads the first four bytes as a big-endian int; fewer than four throw
     * BufferUnderflowException.
     */
    public static int bytesToIntBigEndian(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getInt();
    }
    private static final int BYTE_LENGTH = Integer.SIZE / Byte.SIZE;

    public static String byteToHex(byte b) {
        char[] chars = new char[2];
        // Masking with 255 stops sign extension. 0xAF gives v = 175, high nibble 10 ('A') and low
        // nibble 15 ('F'), so "AF".
        int v = b & 255;
        chars[0] = HEX_DIGITS[v >>> 4];
        chars[1] = HEX_DIGITS[v & 15];
        return new String(chars);
    }
    public static byte[] intToBytesBigEndian(int i) {
        return ByteBuffer.allocate(BYTE_LENGTH).order(ByteOrder.BIG_ENDIAN).putInt(i).array();
    }

    public static byte[] hexToBytes(String s) {
        // A leading "0x" is skipped: "0x1A2B" gives start 2 and (6 - 2) / 2 = 2 bytes, 0x1A then
        // 0x2B. An odd trailing digit falls outside the loop bound and is dropped.
        int start = s.startsWith("0x") ? 2 : 0;
        byte[] bytes = new byte[(s.length() - start) / 2];
        int i = start;
        while (i + 1 < s.length()) {
            String ch = s.substring(i, i + 2);
            if (!ch.equals("0x"))
                bytes[(i - start) / 2] = Integer.decode("0x" + ch).byteValue();
            i += 2;
        }
        return bytes;
    }

    /** Whether s is hex text of whole bytes (two digits each, either case). */
    public static boolean isHex(String s) {
        return s != null && s.length() % 2 == 0 && s.matches("[0-9A-Fa-f]*");
    }

    /** The byte of a two-digit hex text. */
    public static byte hexToByte(String s) {
        // Parses with radix 16 and keeps the low eight bits, so "FF" gives -1.
        return (byte) Integer.parseInt(s, 16);
    }

    public static byte[] decryptAes(byte[] key, byte[] bytes) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        // NoPadding needs the input to be a whole number of 16-byte blocks, else doFinal throws
        // IllegalBlockSizeException. The key must be 16, 24 or 32 bytes.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        byte[] newBuf = cipher.doFinal(bytes);
        // strip the trailing zero padding
        int i = newBuf.length-1;
        // Every trailing zero goes, including any that belonged to the data; an all-zero result
        // comes back empty.
        while (i >= 0 && newBuf[i] == 0)
            --i;
        newBuf = Arrays.copyOf(newBuf, i+1);
        return newBuf;
    }

    /**
     * Reverses in place and returns the same array, so the caller's array changes.
     */
    public static String [] reverseStrings(String [] bytes) {
        for (int i = 0; i < bytes.length / 2; i++) {
            String tmp = bytes[i];
            bytes[i] = bytes[bytes.length - i - 1];
            bytes[bytes.length - i - 1] = tmp;
        }
        return bytes;
    }

    public static String bytesToHex (byte[] bytes) {
        // Null gives null; each byte becomes two uppercase digits, e.g. {0x0F, 0xA0} gives "0FA0".
        if ( bytes == null ) return null;
        char[] hexChars = new char[ bytes.length * 2 ];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String( hexChars );
    }
    public static byte[] intToBytesLittleEndian(int i) {
        return ByteBuffer.allocate(BYTE_LENGTH).order(ByteOrder.LITTLE_ENDIAN).putInt(i).array();
    }

    public static byte[] encryptAes(byte[] key, byte[] bytes) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        if (bytes.length % cipher.getBlockSize() != 0) {
            // zero-pad the input up to a multiple of the block size
            byte[] newBuf = Arrays.copyOf(bytes, cipher.getBlockSize() - (bytes.length % cipher.getBlockSize()) + bytes.length);
            return cipher.doFinal(newBuf);
        }
        return cipher.doFinal(bytes);
    }

    public static byte[] reverseBytes(byte[] bytes) {
        for (int i = 0; i < bytes.length / 2; i++) {
            byte tmp = bytes[i];
            bytes[i] = bytes[bytes.length - i - 1];
            bytes[bytes.length - i - 1] = tmp;
        }
        return bytes;
    }

    public static int bytesToIntLittleEndian(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public static long bytesToLong(byte[] bytes) {
        // Copies into an eight-byte buffer so shorter input reads as a little-endian long with
        // zero high bytes, e.g. {1, 2} gives 0x0201 = 513. More than eight bytes throws
        // ArrayIndexOutOfBoundsException.
        byte[] temp = new byte[8];
        for ( int i = 0; i < bytes.length; i++) {
            temp[i] = bytes[i];
        }
        ByteBuffer buffer = ByteBuffer.wrap(temp);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getLong();
    }
    /** Decodes UTF-8 text. */
    public static String toText(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Base64 text of the bytes, on one line. */
    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** The bytes of Base64 text; text that isn't Base64 throws IllegalArgumentException. */
    public static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }

    public static short bytesToShort(byte[] bytes) {
        // Only the first two bytes are read, little-endian; input over eight bytes throws
        // ArrayIndexOutOfBoundsException from the copy.
        byte[] temp = new byte[8];
        for ( int i = 0; i < bytes.length; i++) {
            temp[i] = bytes[i];
        }
        ByteBuffer buffer = ByteBuffer.wrap(temp);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getShort();
    }

}
