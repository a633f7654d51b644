/*
 * Wraps javax.crypto to encrypt or decrypt a whole byte array with AES. Each call builds a key
 * from the raw key bytes and a transformation string of the form "AES/<mode>/<padding>", sets up
 * the cipher with the given IV, and runs doFinal over the full input. Any GeneralSecurityException
 * is logged and rethrown as an unchecked IllegalStateException. The enums only supply names for
 * that string, and AES is the only algorithm used.
 */
package ble.protocol;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * One shared 16-byte array, the AES block size. getDefaultIv returns this same instance
     * without copying, so a write to it changes the IV for every later caller.
     */
    private static byte[] defaultIv = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    public enum CipherMode {

        NONE, CBC, CFB, CTR, CTS, ECB, OFB, PCBC

    }

    public enum CipherPadding {

        NoPadding, ISO10126Padding, PKCS1Padding, PKCS5Padding, SSL3Padding

    }

    public enum CipherAlgorithm {

        AES, AESWrap, ARCFOUR, Blowfish, CCM, DES, DESede, DESedeWrap, ECIES, GCM, RC2, RC4, RC5, RSA

    }

    private static Logger getLogger() {
        return LoggerFactory.getLogger(AesCipher.class);
    }

    /**
     * Uses NoPadding. With block modes such as CBC or ECB, the input length must then be a
     * multiple of 16 bytes, or doFinal throws.
     */
    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv, CipherMode mode) {
        return encrypt(data, key, iv, mode, CipherPadding.NoPadding);
    }

    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv, CipherMode mode, CipherPadding padding) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, CipherAlgorithm.AES.toString());

            // For example, mode CBC and padding PKCS5Padding give "AES/CBC/PKCS5Padding".
            Cipher cipher = Cipher.getInstance(String.format("%1$s/%2$s/%3$s", CipherAlgorithm.AES, mode.toString(), padding));
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException ex) {
            getLogger().error("Error encrypting AES 128", ex);
            throw new IllegalStateException(ex);
        }
    }

    /**
     * There is no overload without a padding argument. The mode, padding, key and IV must match
     * the ones used to encrypt.
     */
    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv, CipherMode mode, CipherPadding padding) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, CipherAlgorithm.AES.toString());

            Cipher cipher = Cipher.getInstance(String.format("%1$s/%2$s/%3$s", CipherAlgorithm.AES, mode.toString(), padding));
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException ex) {
            getLogger().error("Error decrypting AES 128", ex);
            throw new IllegalStateException(ex);
        }
    }

    public static byte[] getDefaultIv() {
        return defaultIv;
    }

}
