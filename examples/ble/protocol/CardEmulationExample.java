/*
 * Builds a phone key as a tag map, encodes it to TLV hex and loads it into a TagKeyStore.
 * HceConfig then gets a key retriever that hands out that key only for its Base62 id, and a result
 * listener that prints each outcome. A LockReader drives the CardEmulationService created by
 * Robolectric, asking to unlock door 7, door 5, and door 7 again with an id the retriever does not
 * know.
 */
package ble.protocol;

import android.util.Base64;

import com.saltosystems.justinmobile.sdk.hce.HceConfig;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import device.LockReader;
import errors.ProtocolError;
import keystore.AuditRecord;
import keystore.TagKeyStore;

/** A lock's reader opens doors with a phone key through the card-emulation service (HCE). */
@RunWith(RobolectricTestRunner.class)
public class CardEmulationExample {
    @Test
    public void run() throws Exception {
        byte[] kn = util.bytes.ByteUtils.hexToBytes("000102030405060708090A0B0C0D0E0F");
        Map<CharacteristicUuid, GattCharacteristic> tags = new HashMap<>();
        put(tags, CharacteristicUuid.SERIAL_NUMBER, "53455249414C3031", true);
        put(tags, CharacteristicUuid.IDD, "1D1D", true);
        put(tags, CharacteristicUuid.NONCE, "4E4F4E4345", true);
        // The key number tag is stored unsecured, unlike the three tags above it; the same bytes
        // in kn are passed to each unlock call.
        put(tags, CharacteristicUuid.KEY_NUMBER, util.bytes.ByteUtils.bytesToHex(kn), false);
        // The doors tag uses LockReader's own constant and is the only tag given the READABLE
        // permission.
        put(tags, new byte[]{LockReader.DOORS_TAG}, "0709", false, GattCharacteristic.Permission.READABLE);
        String hex = TagCodec.encode(tags);
        System.out.println("key (TLV hex): " + hex);

        final TagKeyStore key = new TagKeyStore(hex);
        byte[] keyId = util.bytes.ByteUtils.hexToBytes("4B45592D30303031");
        // The requested id is the Base62 text of the key id followed by its CRC-16, the same form
        // ProtocolCodecExample prints.
        final String id = Base62Encoder.encode(ByteUtils.concat(keyId, Crc16.crc16(keyId)));
        System.out.println("key id " + util.bytes.ByteUtils.bytesToHex(keyId) + " is asked for as " + id);
        HceConfig.setKeyRetriever(new KeyRetriever() {
            @Override
            public TagKeyStore retrieveKey(String requested) {
                // Any other id yields null, which is the case the last unlock call exercises.
                return requested.equals(id) ? key : null;
            }
        });
        HceConfig.setResultListener(new HceResultListener() {
            @Override
            public void onError(ProtocolError reason, String detail) {
                System.out.println("result for " + detail + ": error " + reason.getErrorCode());
            }

            @Override
            public void onResult(AuditRecord record, String detail) {
                // The audit trail arrives Base64 encoded without line wraps and is printed as
                // UTF-8 text.
                System.out.println("result for " + detail + ": status " + record.getStatus() + ", trail "
                        + new String(Base64.decode(record.getTrail(), Base64.NO_WRAP), StandardCharsets.UTF_8));
            }
        });

        // setupService creates the service and runs its onCreate before the reader uses it.
        CardEmulationService card = Robolectric.setupService(CardEmulationService.class);
        LockReader reader = new LockReader(card, 32);
        System.out.println("door 7: " + reader.unlock(keyId, kn, (byte) 7));
        for (String line : reader.getExchange()) {
            System.out.println("  " + line);
        }
        System.out.println("door 5: " + reader.unlock(keyId, kn, (byte) 5));
        System.out.println("unknown key id, OPEN answers: " + reader.unlock(new byte[8], kn, (byte) 7));
    }

    /**
     * With no permissions given, the varargs array is empty and the characteristic gets an empty
     * permission list.
     */
    private static void put(Map<CharacteristicUuid, GattCharacteristic> tags, byte[] tag, String value,
                            boolean secured, GattCharacteristic.Permission... permissions) {
        CharacteristicUuid uuid = new CharacteristicUuid(tag);
        tags.put(uuid, new GattCharacteristic(uuid, util.bytes.ByteUtils.hexToBytes(value),
                Arrays.asList(permissions), secured));
    }
}
