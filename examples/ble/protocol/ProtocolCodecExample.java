/*
 * Runs each codec in ble.protocol once on fixed inputs and prints the results. The steps are a BER
 * round trip, decoding a key store's TLV hex into tags, turning a response frame into an
 * AuditRecord, an AES-CBC round trip, a CRC-16 and Base62 ids. Unqualified ByteUtils is the
 * ble.protocol class with toHexString and concat, while util.bytes.ByteUtils supplies hexToBytes
 * and bytesToHex.
 */
package ble.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import keystore.AuditRecord;
import keystore.TagKeyStore;

/** BER-TLV, the key store's TLV hex, audit frames, AES, CRC-16 and Base62 ids of ble.protocol. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolCodecExample {
    @Test
    public void run() throws Exception {
        BerCodec ber = new BerCodec();
        List<TlvItem> items = new ArrayList<>();
        items.add(new TlvItem(5, new byte[]{0x01, 0x02}));
        // Under X.690, a tag number above 30 takes the long form: 300 = 2 × 128 + 44 gives 0x82
        // 0x2C after the leading class and constructed byte, and a length of 200 takes 0x81 0xC8.
        // The first item needs 4 bytes and this header 5, so the 9 bytes printed cover both.
        items.add(new TlvItem(TagClass.Application, TlvType.Constructed, 300, new byte[200]));
        byte[] encoded = ber.encode(items);
        System.out.println("BER: tag 5 + tag 300 with 200 bytes -> " + encoded.length + " bytes, starting "
                + ByteUtils.toHexString(Arrays.copyOf(encoded, 9)));
        for (TlvItem item : ber.decode(encoded)) {
            System.out.println("  decoded tag " + item.getValue() + " " + item.getDataClass() + " "
                    + item.getDataType() + ", " + item.size() + " bytes");
        }

        String hex = "DF300504C1020709DF301300D010000102030405060708090A0B0C0D0E0F"
                + "DF200853455249414C3031DF21021D1DDF22054E4F4E4345";
        Map<CharacteristicUuid, GattCharacteristic> tags = TagCodec.decode(util.bytes.ByteUtils.hexToBytes(hex));
        System.out.println("key store " + hex + ":");
        for (GattCharacteristic tag : tags.values()) {
            System.out.println("  " + tag + (tag.isSecured() ? " (secured)" : ""));
        }
        TagKeyStore key = new TagKeyStore(hex);
        // The next print shows the key name and checks for the RESERVED_THIRD tag after respond.
        TagCodec.respond(key, 1);
        System.out.println("  back to hex: " + key.getKeyName() + ", status tag added: "
                + key.hasCharacteristic(new CharacteristicUuid(CharacteristicUuid.RESERVED_THIRD)));

        ResponseFrame frame = new ResponseFrame(util.bytes.ByteUtils.hexToBytes("02C20403AABBCCC10102"));
        AuditRecord record = frame.toAuditRecord();
        System.out.println("audit frame 02C20403AABBCCC10102: status " + record.getStatus() + ", trail "
                + ByteUtils.toHexString(frame.getAuditTrail()) + ", record " + record.getTrail());

        byte[] aesKey = util.bytes.ByteUtils.hexToBytes("2B96DC16D895EAC5D16AA9E46EF442DD");
        byte[] plain = util.bytes.ByteUtils.hexToBytes("6BC1BEE22E409F96E93D7E117393172A");
        byte[] iv = util.bytes.ByteUtils.hexToBytes("000102030405060708090A0B0C0D0E0F");
        // The plaintext and the IV are each one 16-byte AES block, as CBC with a 128-bit key
        // takes.
        byte[] cipher = AesCipher.encrypt(plain, aesKey, iv, AesCipher.CipherMode.CBC);
        System.out.println("AES-128-CBC " + ByteUtils.toHexString(plain) + " -> " + ByteUtils.toHexString(cipher)
                + " -> " + ByteUtils.toHexString(AesCipher.decrypt(cipher, aesKey, iv,
                AesCipher.CipherMode.CBC, AesCipher.CipherPadding.NoPadding)));

        byte[] digits = "123456789".getBytes("US-ASCII");
        // "123456789" is the usual check input for CRC algorithms, so the printed value shows
        // which CRC-16 variant Crc16 computes.
        System.out.println("CRC-16 of \"123456789\": " + ByteUtils.toHexString(Crc16.crc16(digits)));
        byte[] id = util.bytes.ByteUtils.hexToBytes("4B45592D30303031");
        // The id plus its CRC is the same form CardEmulationExample asks for; the bytes FF FF show
        // the output for an all-ones input.
        System.out.println("Base62 id of " + ByteUtils.toHexString(id) + " + CRC: "
                + Base62Encoder.encode(ByteUtils.concat(id, Crc16.crc16(id))) + ", of FFFF: "
                + Base62Encoder.encode(new byte[]{-1, -1}));
    }
}
