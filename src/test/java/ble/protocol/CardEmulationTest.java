/*
 * Robolectric tests of CardEmulationService, driven by a LockReader that plays the lock's side of
 * the APDU exchange: select, open with a key id, a session with the key number, tag reads and
 * writes, close and deactivate. @Before builds a TagKeyStore from encoded tags and registers a key
 * retriever that only knows the id derived from KEY_ID. It also turns read/write off and collects
 * every listener callback into results. The tests cover a full unlock with its audit trail, wrong
 * keys on the lock's side and the phone's side, per-tag permissions and writes, and APDU chaining.
 */
package ble.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.saltosystems.justinmobile.sdk.hce.HceConfig;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import device.LockReader;
import errors.ProtocolError;
import keystore.AuditRecord;
import keystore.TagKeyStore;

import static ble.protocol.GattCharacteristic.Permission.READABLE;
import static ble.protocol.GattCharacteristic.Permission.READ_WITHOUT_SECURITY;
import static ble.protocol.GattCharacteristic.Permission.WRITABLE;

@RunWith(RobolectricTestRunner.class)
public class CardEmulationTest {
    private static final byte[] KN = util.bytes.ByteUtils.hexToBytes("000102030405060708090A0B0C0D0E0F");
    private static final byte[] KEY_ID = util.bytes.ByteUtils.hexToBytes("4B45592D30303031");
    private static final byte[] SERIAL = util.bytes.ByteUtils.hexToBytes("53455249414C3031");

    /**
     * Holds key names from onKeyChanged, error codes from onError and AuditRecords from onResult,
     * in the order they arrive.
     */
    private final List<Object> results = new ArrayList<>();
    private TagKeyStore key;
    private CardEmulationService card;

    @Before
    public void setUp() throws Exception {
        // The serial number, IDD, nonce and key number tags are secured. The doors tag holds doors
        // 7 and 9 and may be read and written; tag 0x02 may be read even outside a session.
        Map<CharacteristicUuid, GattCharacteristic> tags = new HashMap<>();
        put(tags, CharacteristicUuid.SERIAL_NUMBER, SERIAL, true);
        put(tags, CharacteristicUuid.IDD, new byte[]{0x1D}, true);
        put(tags, CharacteristicUuid.NONCE, new byte[]{0x4E}, true);
        put(tags, CharacteristicUuid.KEY_NUMBER, KN, false);
        put(tags, new byte[]{LockReader.DOORS_TAG}, new byte[]{7, 9}, false, READABLE, WRITABLE);
        put(tags, new byte[]{0x02}, new byte[]{0x42}, false, READABLE, READ_WITHOUT_SECURITY);
        key = new TagKeyStore(TagCodec.encode(tags));
        // The retriever answers only for the Base62 form of KEY_ID followed by its CRC-16; any
        // other id gets null.
        final String id = Base62Encoder.encode(ByteUtils.concat(KEY_ID, Crc16.crc16(KEY_ID)));
        HceConfig.setKeyRetriever(new KeyRetriever() {
            @Override
            public TagKeyStore retrieveKey(String requested) {
                return requested.equals(id) ? key : null;
            }
        });
        // HceConfig is set through static setters, so read/write is switched off again here before
        // each test; one test turns it on partway through.
        HceConfig.setRwEnabled(false);
        HceConfig.setResultListener(new HceKeyChangeListener() {
            @Override
            public void onKeyChanged(TagKeyStore changed, String keyId) {
                results.add(changed.getKeyName());
            }

            @Override
            public void onError(ProtocolError reason, String detail) {
                results.add(reason.getErrorCode());
            }

            @Override
            public void onResult(AuditRecord record, String detail) {
                results.add(record);
            }
        });
        // The service is created only after HceConfig is fully set up.
        card = Robolectric.setupService(CardEmulationService.class);
    }

    @Test
    public void openingReportsTheLocksResultAndAudit() throws Exception {
        // Door 9 is in the doors tag, so the unlock is accepted and the audit reports status 2.
        assertEquals(LockReader.ACCEPTED, new LockReader(card, 64).unlock(KEY_ID, KN, (byte) 9));
        AuditRecord record = (AuditRecord) results.get(0);
        assertEquals(2, (int) record.getStatus());
        // The trail is Base64 of a JSON object carrying a version and Base64 data.
        JSONObject trail = new JSONObject(new String(Base64.decode(record.getTrail(), Base64.NO_WRAP), StandardCharsets.UTF_8));
        assertEquals("v1", trail.getString("version"));
        // audit data (door, serial number) followed by result data
        assertArrayEquals(ByteUtils.concat(ByteUtils.prepend((byte) 9, SERIAL), new byte[]{2}),
                Base64.decode(trail.getString("data"), Base64.NO_WRAP));

        // Door 5 is not in the doors tag, so the unlock is rejected and the audit status is 3.
        assertEquals(LockReader.REJECTED, new LockReader(card, 64).unlock(KEY_ID, KN, (byte) 5));
        assertEquals(3, (int) ((AuditRecord) results.get(1)).getStatus());
        // an id without a key: OPEN answers NOT_FOUND and nothing is reported
        assertEquals(2, new LockReader(card, 64).unlock(new byte[8], KN, (byte) 9));
        assertEquals(2, results.size());
    }

    @Test
    public void wrongKeyGivesNoSession() {
        LockReader reader = new LockReader(card, 64);
        assertTrue(reader.select(LockReader.AID));
        // Open returns 0 for the known id, but a session with a wrong 16-byte key throws.
        assertEquals(0, reader.open(KEY_ID));
        assertThrows(IllegalStateException.class, () -> reader.openSession(new byte[16]));
        reader.deactivate();
        // Deactivating after the failed session reports error 400 and nothing else.
        assertEquals(Arrays.asList((Object) 400), results);

        // after a session with a key, an OPEN of an unknown id connects nothing: no tag of that key is read
        assertTrue(reader.select(LockReader.AID));
        assertEquals(0, reader.open(KEY_ID));
        // A read answer starts with a status byte: 0 and the value here, 1 when refused, 2 when
        // not found.
        assertArrayEquals(new byte[]{0, 0x42}, reader.readTag(0x02));
        reader.close((byte) 2);
        assertEquals(2, reader.open(new byte[8]));
        // After closing, an open of an unknown id leaves no key connected, so the same tag is now
        // refused.
        assertArrayEquals(new byte[]{1}, reader.readTag(0x02));
        reader.deactivate();

        // the phone's side: a step 2 made with another key fails its checks
        ProtocolStack stack = new ProtocolStack(new ConnectionListener() { }, new SessionSource() {
            @Override
            public android.util.Pair<TagKeyStore, Boolean> openKeyStore(String id) {
                return null;
            }

            @Override
            public TagKeyStore getKeyStore() {
                return key;
            }
        });
        // The phone's side of the handshake: step 1 answers the bytes 0x01 0x01, and its last 16
        // bytes serve as the IV.
        byte[] step1 = stack.process(new byte[]{0x01, 0x01});
        byte[] iv = Arrays.copyOfRange(step1, step1.length - 16, step1.length);
        // Step 2 is 48 zero bytes encrypted in CBC mode under a 16-byte key other than KN. Sent
        // with the 0x03 prefix, it fails the stack's checks.
        byte[] step2 = AesCipher.encrypt(new byte[48], new byte[16], iv, AesCipher.CipherMode.CBC);
        assertThrows(StackException.class, () -> stack.process(ByteUtils.prepend((byte) 0x03, step2)));
    }

    @Test
    public void permissionsRefuseReadsAndWrites() {
        LockReader reader = new LockReader(card, 64);
        reader.select(LockReader.AID);
        reader.open(KEY_ID);
        // outside the session: a tag without READ_WITHOUT_SECURITY and a secured tag are refused
        assertArrayEquals(new byte[]{1}, reader.readTag(LockReader.DOORS_TAG));
        assertArrayEquals(new byte[]{1}, reader.readTag(CharacteristicUuid.SERIAL_NUMBER[0]));
        assertArrayEquals(new byte[]{0, 0x42}, reader.readTag(0x02));
        reader.openSession(KN);
        // Inside the session, the doors tag reads as status 0 followed by 7 and 9.
        assertArrayEquals(new byte[]{0, 7, 9}, reader.readTag(LockReader.DOORS_TAG));
        // kN is never readable; unknown tags are not found
        assertArrayEquals(new byte[]{2}, reader.readTag(CharacteristicUuid.KEY_NUMBER[0]));
        assertArrayEquals(new byte[]{2}, reader.readTag(0x55));
        // writes need R/W enabled and WRITABLE
        assertEquals(2, reader.writeTag(LockReader.DOORS_TAG, new byte[]{5}));
        HceConfig.setRwEnabled(true);
        // After enabling read/write, a new select, open and session are run before writing.
        reader.select(LockReader.AID);
        reader.open(KEY_ID);
        reader.openSession(KN);
        // Tag 0x02 lacks WRITABLE and answers 2; the secured serial number answers 1; only the
        // doors tag takes the write and answers 0.
        assertEquals(2, reader.writeTag(0x02, new byte[]{5}));
        assertEquals(1, reader.writeTag(CharacteristicUuid.SERIAL_NUMBER[0], new byte[]{5}));
        assertEquals(0, reader.writeTag(LockReader.DOORS_TAG, new byte[]{5}));
        reader.close((byte) 2);
        reader.deactivate();
        // the changed key is handed back for the app to keep
        assertArrayEquals(new byte[]{5}, key.get(new CharacteristicUuid(new byte[]{LockReader.DOORS_TAG})).getValue());
        assertEquals(key.getKeyName(), results.get(0));
    }

    @Test
    public void longPacketsAreChainedBothWays() {
        // A 16-byte packet size forces chaining. Commands go out with class 0x10, the ISO 7816
        // chaining bit, with INS C2 and Lc 0x10. Long replies end in 61xx and are fetched with GET
        // RESPONSE (00C0).
        LockReader chained = new LockReader(card, 16);
        assertEquals(LockReader.ACCEPTED, chained.unlock(KEY_ID, KN, (byte) 7));
        String exchange = String.join("\n", chained.getExchange());
        assertTrue(exchange.contains("> 10C2000010"));
        assertTrue(exchange.contains("> 00C0000010"));
        // Matches a reply line whose status is 61 followed by two hex digits, the number of bytes
        // still waiting.
        assertTrue(exchange.matches("(?s).*< [0-9A-F]*61[0-9A-F]{2}\n.*"));

        // a 170-byte audit in one APDU (Lc >= 0x80)
        LockReader whole = new LockReader(card, 196);
        whole.select(LockReader.AID);
        whole.open(KEY_ID);
        whole.openSession(KN);
        assertEquals(0, whole.writeTag(CharacteristicUuid.AUDIT[0], new byte[150]));
        assertFalse(String.join("\n", whole.getExchange()).contains("> 10C2"));
    }

    /**
     * Wraps the tag bytes in a CharacteristicUuid and copies the permissions into a mutable list;
     * passing no permissions gives an empty list.
     */
    private static void put(Map<CharacteristicUuid, GattCharacteristic> tags, byte[] tag, byte[] value, boolean secured,
                            GattCharacteristic.Permission... permissions) {
        CharacteristicUuid uuid = new CharacteristicUuid(tag);
        tags.put(uuid, new GattCharacteristic(uuid, value, new ArrayList<>(Arrays.asList(permissions)), secured));
    }
}
