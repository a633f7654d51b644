package device;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ble.protocol.AesCipher;
import ble.protocol.BerCodec;
import ble.protocol.CharacteristicUuid;
import ble.protocol.TlvItem;
import util.bytes.ByteUtils;

/**
 * The lock's side of the key protocol, shared by the lock stand-ins (devices): the SSP handshake
 * with the key's kN, then tag-store commands inside the secure session (READ TAG, WRITE TAG, CLOSE).
 * Each SSP packet goes out and its answer comes back through {@link #transceive(byte[])}, which
 * each stand-in's transport provides.
 */
public abstract class LockProtocol {

    /** The key's tag that lists the doors it opens, one byte each. */
    public static final int DOORS_TAG = 0x01;
    public static final byte ACCEPTED = 0x02;
    public static final byte REJECTED = 0x03;

    private final SecureRandom random = new SecureRandom();
    protected byte[] sessionKey;
    private byte[] iv;

    /** Sends one SSP packet to the key and returns its answer. */
    protected abstract byte[] transceive(byte[] packet);

    /**
     * Opens the door doorId with the key: SSP handshake with kn, reads the key's serial number and
     * doors, writes the audit, CLOSEs with the result.
     *
     * @return ACCEPTED when the key's doors list doorId, else REJECTED
     */
    public byte openDoor(byte[] kn, byte doorId) {
        openSession(kn);
        byte[] serial = readTag(CharacteristicUuid.SERIAL_NUMBER[0]);
        byte[] doors = readTag(DOORS_TAG);
        byte result = REJECTED;
        for (int i = 1; doors[0] == 0 && i < doors.length; i++) {
            if (doors[i] == doorId) {
                result = ACCEPTED;
            }
        }
        List<TlvItem> items = new ArrayList<>();
        items.add(new TlvItem(1, new byte[]{result}));
        items.add(new TlvItem(2, concat(new byte[]{doorId}, Arrays.copyOfRange(serial, 1, serial.length))));
        writeTag(CharacteristicUuid.AUDIT[0], concat(new byte[]{0}, new BerCodec().encode(items)));
        close(result);
        return result;
    }

    /** SSP mutual authentication with kN; throws when the key's answers don't check out. */
    public void openSession(byte[] kn) {
        iv = new byte[16];
        byte[] step1 = decrypt(kn, expectHeader(transceive(new byte[]{0x01, 0x01}), 0x03));
        if (step1[0] != 0x01) {
            throw new IllegalStateException("SSP step 1 refused");
        }
        byte[] rndB = Arrays.copyOfRange(step1, 1, 17);
        byte[] rndA = new byte[16];
        random.nextBytes(rndA);
        byte[] step2 = concat(concat(new byte[]{0x02}, rndA), rotateRight(rndB));
        byte[] answer = decrypt(kn, expectHeader(transceive(concat(new byte[]{0x03}, encrypt(kn, step2))), 0x03));
        if (!Arrays.equals(answer, concat(new byte[]{0x02}, rotateRight(rndA)))) {
            throw new IllegalStateException("SSP step 2: RndA' mismatch");
        }
        sessionKey = concat(concat(Arrays.copyOfRange(rndA, 0, 4), Arrays.copyOfRange(rndB, 0, 4)),
                concat(Arrays.copyOfRange(rndA, 12, 16), Arrays.copyOfRange(rndB, 12, 16)));
    }

    /** READ TAG: the result code, then the value. */
    public byte[] readTag(int tag) {
        return command(new byte[]{0x02, (byte) tag});
    }

    public byte writeTag(int tag, byte[] value) {
        return command(concat(new byte[]{0x03, (byte) tag}, value))[0];
    }

    public byte close(byte result) {
        return command(new byte[]{0x01, result})[0];
    }

    /** A tag-store command: encrypted inside a session, plain before it. */
    protected byte[] command(byte[] command) {
        if (sessionKey == null) {
            return expectHeader(transceive(concat(new byte[]{0x00}, command)), 0x00);
        }
        byte[] packet = concat(new byte[]{0x02}, encrypt(sessionKey, command));
        return decrypt(sessionKey, expectHeader(transceive(packet), 0x02));
    }

    private byte[] expectHeader(byte[] packet, int header) {
        if (packet.length < 2 || packet[0] != header) {
            throw new IllegalStateException("Unexpected SSP packet " + ByteUtils.bytesToHex(packet));
        }
        return Arrays.copyOfRange(packet, 1, packet.length);
    }

    /** Appends CRC_A, pads (0x80 then zeros) and encrypts with AES-CBC, chaining the IV. */
    private byte[] encrypt(byte[] key, byte[] data) {
        byte[] plain = concat(data, crcA(data));
        byte[] padded = Arrays.copyOf(plain, (plain.length / 16 + 1) * 16);
        padded[plain.length] = (byte) 0x80;
        byte[] cipher = AesCipher.encrypt(padded, key, iv, AesCipher.CipherMode.CBC);
        iv = Arrays.copyOfRange(cipher, cipher.length - 16, cipher.length);
        return cipher;
    }

    /** Decrypts, strips the padding and checks and strips the CRC_A. */
    private byte[] decrypt(byte[] key, byte[] cipher) {
        byte[] plain = AesCipher.decrypt(cipher, key, iv, AesCipher.CipherMode.CBC, AesCipher.CipherPadding.NoPadding);
        iv = Arrays.copyOfRange(cipher, cipher.length - 16, cipher.length);
        int end = plain.length - 1;
        while (end > 0 && plain[end] == 0) {
            end--;
        }
        if (plain[end] != (byte) 0x80 || end < 2) {
            throw new IllegalStateException("SSP: bad padding");
        }
        byte[] data = Arrays.copyOf(plain, end - 2);
        if (!Arrays.equals(crcA(data), Arrays.copyOfRange(plain, end - 2, end))) {
            throw new IllegalStateException("SSP: bad CRC");
        }
        return data;
    }

    /** CRC_A of ISO/IEC 14443-3 (initial value 0x6363), low byte first. */
    private static byte[] crcA(byte[] data) {
        int crc = 0x6363;
        for (byte b : data) {
            int ch = (b ^ crc) & 0xFF;
            ch = (ch ^ (ch << 4)) & 0xFF;
            crc = ((crc >> 8) ^ (ch << 8) ^ (ch << 3) ^ (ch >> 4)) & 0xFFFF;
        }
        return new byte[]{(byte) crc, (byte) (crc >> 8)};
    }

    private static byte[] rotateRight(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        System.arraycopy(bytes, 0, result, 1, bytes.length - 1);
        result[0] = bytes[bytes.length - 1];
        return result;
    }

    protected static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
