/*
 * Translates a key store map to and from a hex string of BER-TLV items. encode writes secured
 * characteristics as plain items tagged with the owner's bytes. Every other characteristic is
 * wrapped in an ACCESS_FLAGS item: a permission byte followed by the encoded inner item. decode
 * reverses this, seeding two reserved entries, reading SERIAL_NUMBER, IDD and NONCE as secured
 * values and unwrapping ACCESS_FLAGS items. It fails with 402 on unparseable data or when any of
 * those three entries is absent.
 */
package ble.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import exception.StatusException;
import keystore.TagKeyStore;

/**
 * Converts between the key store map and its BER-TLV encoding.
 *
 */
public class TagCodec {
    private static Logger log = LoggerFactory.getLogger(TagCodec.class);


    /*TAG DEL RIESGO de BORRARSE*/
    private static List<byte[]> RESERVED_TAGS = Arrays.asList(
            CharacteristicUuid.RESERVED_FIRST,
            CharacteristicUuid.RESERVED_SECOND,
            CharacteristicUuid.RESERVED_THIRD
    );

    public static String encode(Map<CharacteristicUuid, GattCharacteristic> key) {
        BerCodec berCodec = new BerCodec();
        Set<CharacteristicUuid> keySet = key.keySet();

        List<CharacteristicUuid> keyList = new ArrayList<>(keySet);
        // Sorting by CharacteristicUuid's natural order makes the output independent of map
        // iteration order, so equal maps encode to the same hex.
        Collections.sort(keyList);

        List<TlvItem> tag = new ArrayList<>();
        for (CharacteristicUuid uuid : keyList) {
            GattCharacteristic gattCharacteristic = key.get(uuid);
            // Reserved entries are left out; decode recreates the first two itself.
            if (isReservedTag(gattCharacteristic.getOwner().bytes)) {
                continue;
            }
            TlvItem entry = null;
            // Secured entries carry no permission data, so decode only recognises them under the
            // SERIAL_NUMBER, IDD or NONCE tags.
            if (gattCharacteristic.isSecured()) {
                // Just create an item
                entry = new TlvItem(BitUtils.bytesToLong(gattCharacteristic.getOwner().bytes),
                        gattCharacteristic.getValue());
            } else {
                // Create an item
                TlvItem item = new TlvItem(BitUtils.bytesToLong(gattCharacteristic.getOwner().bytes),
                        gattCharacteristic.getValue());

                // Then create a list
                List<TlvItem> items = new ArrayList<>();
                items.add(item);

                byte[] bsItems = berCodec.encode(items);

                // Permission bits are OR-ed into one flag byte, which decode tests per permission;
                // no permissions gives flag 0.
                byte auxFlags = 0;
                for (GattCharacteristic.Permission permission : gattCharacteristic.getPermissions()) {
                    auxFlags |= permission.bits;
                }

                // Do a packet with it
                byte[] packet = ByteUtils.prepend(auxFlags, bsItems);

                // Every unsecured entry gets its own item under the same ACCESS_FLAGS tag; its
                // real owner tag survives only inside the nested item.
                entry = new TlvItem(
                        BitUtils.bytesToLong(CharacteristicUuid.ACCESS_FLAGS), packet
                );
            }

            tag.add(entry);
        }

        byte[] packed = berCodec.encode(tag);
        return ByteUtils.toHexString(packed);
    }

    public static Map<CharacteristicUuid, GattCharacteristic> decode(byte[] data) throws StatusException {
        Map<CharacteristicUuid, GattCharacteristic> keyStore = new ConcurrentHashMap<>();

        BerCodec berCodec = new BerCodec();
        List<TlvItem> items = null;

        try {
            // Any exception from BerCodec.decode is reported as StatusException 402.
            items = berCodec.decode(data);
        } catch (Exception ex) {
            throw new StatusException(402);
        }

        // Reserved tags are always present and writable without security
            List<GattCharacteristic.Permission> perms = new ArrayList<>();
            // Only RESERVED_SECOND and RESERVED_FIRST are seeded, with empty values; reserved tags
            // in the input are skipped below, so these seeds are what the map holds for them.
            perms.add(GattCharacteristic.Permission.WRITABLE);
            perms.add(GattCharacteristic.Permission.WRITE_WITHOUT_SECURITY);
            CharacteristicUuid uuid = new CharacteristicUuid(CharacteristicUuid.RESERVED_SECOND);
            GattCharacteristic gattCharacteristic = new GattCharacteristic(uuid, new byte[]{}, perms, false);

            keyStore.put(uuid, gattCharacteristic);

            perms = new ArrayList<>();
            perms.add(GattCharacteristic.Permission.WRITABLE);
            perms.add(GattCharacteristic.Permission.WRITE_WITHOUT_SECURITY);
            uuid = new CharacteristicUuid(CharacteristicUuid.RESERVED_FIRST);
            gattCharacteristic = new GattCharacteristic(uuid, new byte[]{}, perms, false);

            keyStore.put(uuid, gattCharacteristic);

        for (int i = 0; i < items.size(); i++) {
            TlvItem item = items.get(i);

            List<GattCharacteristic.Permission> permissions = new ArrayList<>();
            // The tag number becomes bytes with leading zero bytes stripped, so it can be compared
            // by content with the tag constants: bytes 00 00 12 34 become 12 34.
            byte[] tag = ByteUtils.longToBytes(item.getValue());
            tag = stripLeadingZeros(tag);

            if (isReservedTag(tag)) {
                continue;
            } else if (java.util.Arrays.equals(tag, CharacteristicUuid.SERIAL_NUMBER)) {
                uuid = new CharacteristicUuid(CharacteristicUuid.SERIAL_NUMBER);
                gattCharacteristic = new GattCharacteristic(uuid, item.getBytes(), permissions, true);

                keyStore.put(uuid, gattCharacteristic);
            } else if (java.util.Arrays.equals(tag, CharacteristicUuid.IDD)) {
                uuid = new CharacteristicUuid(CharacteristicUuid.IDD);
                gattCharacteristic = new GattCharacteristic(uuid, item.getBytes(), permissions, true);

                keyStore.put(uuid, gattCharacteristic);
            } else if (Arrays.equals(tag, CharacteristicUuid.NONCE)) {
                uuid = new CharacteristicUuid(CharacteristicUuid.NONCE);
                gattCharacteristic = new GattCharacteristic(uuid, item.getBytes(), permissions, true);

                keyStore.put(uuid, gattCharacteristic);
            }
            else if (Arrays.equals(tag, CharacteristicUuid.ACCESS_FLAGS)) {
                try {
                    // An empty value makes the read of the flag byte throw, and the outer catch
                    // logs it and moves on. Each permission is kept only when all of its bits are
                    // set in that byte.
                    byte[] packet = item.getBytes();

                    // GET THE FLAG
                    byte flags = packet[0];
                    GattCharacteristic.Permission permission = GattCharacteristic.Permission.WRITE_WITHOUT_SECURITY;
                    if ((permission.bits & flags) == permission.bits) {
                        permissions.add(permission);
                    }
                    permission = GattCharacteristic.Permission.READ_WITHOUT_SECURITY;
                    if ((permission.bits & flags) == permission.bits) {
                        permissions.add(permission);
                    }
                    permission = GattCharacteristic.Permission.WRITABLE;
                    if ((permission.bits & flags) == permission.bits) {
                        permissions.add(permission);
                    }
                    permission = GattCharacteristic.Permission.READABLE;
                    if ((permission.bits & flags) == permission.bits) {
                        permissions.add(permission);
                    }
                    permission = GattCharacteristic.Permission.REMOVE_IF_ABSENT;
                    if ((permission.bits & flags) == permission.bits) {
                        permissions.add(permission);
                    }
                    permission = GattCharacteristic.Permission.OVERWRITE_IF_PRESENT;
                    if ((permission.bits & flags) == permission.bits) {
                        permissions.add(permission);
                    }

                    // The flag byte is followed by exactly one nested item
                    List<TlvItem> nestedItems;
                    try {
                        // decodeAt starts after the flag byte. The 402 thrown here is caught by
                        // the surrounding catch, so a malformed nested item is logged and skipped
                        // instead of failing decode.
                        nestedItems = berCodec.decodeAt(packet, 1);
                    } catch (Exception ex) {
                        throw new StatusException(402);
                    }

                    // Anything but exactly one nested item drops the whole entry without logging.
                    if (nestedItems.size() != 1) {
                        continue;
                    }
                    item = nestedItems.get(0);

                    uuid = new CharacteristicUuid(stripLeadingZeros(ByteUtils.longToBytes(item.getValue())));

                    if (isReservedTag(stripLeadingZeros(ByteUtils.longToBytes(item.getValue())))) {
                        continue;
                    }

                    // Wrapped entries never replace existing ones: the first entry for a uuid
                    // wins, and wrapped items cannot supply SERIAL_NUMBER, IDD or NONCE.
                    boolean alreadyPresent = false;
                    for (CharacteristicUuid entry : keyStore.keySet()) {
                        if (entry.equals(uuid)) {
                            alreadyPresent = true;
                            break;
                        }
                    }

                    if (
                            !Arrays.equals(uuid.bytes, CharacteristicUuid.SERIAL_NUMBER) &&
                                    !Arrays.equals(uuid.bytes, CharacteristicUuid.IDD) &&
                                    !Arrays.equals(uuid.bytes, CharacteristicUuid.NONCE) &&
                                    !alreadyPresent
                            ) {
                        // Stored as unsecured, carrying the permissions read from the flag byte.
                        gattCharacteristic = new GattCharacteristic(uuid, item.getBytes(), permissions, false);
                        keyStore.put(uuid, gattCharacteristic);
                    }
                } catch (Exception ex) {
                    log.error("Error adding general purpose tags", ex);
                }
            }
        }

        // All three secured entries are required: data with SERIAL_NUMBER and IDD but no NONCE
        // fails with 402 even if everything else parsed.
        if(!keyStore.containsKey(new CharacteristicUuid(CharacteristicUuid.SERIAL_NUMBER)) ||
           !keyStore.containsKey(new CharacteristicUuid(CharacteristicUuid.IDD)) ||
           !keyStore.containsKey(new CharacteristicUuid(CharacteristicUuid.NONCE))
        ) {
            throw new StatusException(402);
        }
        return keyStore;
    }

    public static void removeReservedTags(TagKeyStore tag) {
        // Clean auxiliar tags
        Set<CharacteristicUuid> tagKeySet = tag.keySet();
        // Each key whose bytes equal any reserved tag is removed from the key set obtained from
        // the store.
        for (CharacteristicUuid tagUuids : tagKeySet) {
            for (byte[] reservedTag : RESERVED_TAGS) {
                if (Arrays.equals(reservedTag, tagUuids.bytes)) {
                    tagKeySet.remove(tagUuids);
                    break;
                }
            }
        }
    }

    public static void respond(TagKeyStore tag, int status) {
        // Only status 1 changes the store: it adds a READABLE, unsecured RESERVED_THIRD entry
        // whose value is the single byte 0x01. Since encode skips reserved tags, this entry never
        // appears in encode's output.
        switch (status) {
            case 1:
                List<GattCharacteristic.Permission> flags = new ArrayList<>();
                flags.add(GattCharacteristic.Permission.READABLE);
                CharacteristicUuid uuid = new CharacteristicUuid(CharacteristicUuid.RESERVED_THIRD);
                GattCharacteristic characteristic = new GattCharacteristic(uuid, new byte[]{(byte) status}, flags, false);
                tag.put(characteristic);
                break;
        }
    }

    private static boolean isReservedTag(byte[] bytes) {
        boolean toReturn = false;
        // Compares by array content and stops at the first match; a null argument matches nothing.
        for (int i = 0; i < RESERVED_TAGS.size() && !toReturn; i++) {
            toReturn = java.util.Arrays.equals(RESERVED_TAGS.get(i), bytes);
        }
        return toReturn;
    }

    private static byte[] stripLeadingZeros(byte[] tag) {
        int firstNonZero = -1;
        for (int i = 0; i < tag.length; i++) {
            if (tag[i] != 0) {
                firstNonZero = i;
                break;
            }
        }
        // An empty or all-zero input returns the single byte 0, so tag zero keeps a one-byte form;
        // 00 00 1F becomes 1F.
        if (firstNonZero == -1) {
            /* safeguard */
            return new byte[]{0};
        }
        int newLength = tag.length-firstNonZero;
        byte[] toReturn = new byte[newLength];
        System.arraycopy(tag, firstNonZero, toReturn, 0, toReturn.length);
        return toReturn;
    }
}
