package keystore;

import java.util.Map;
import java.util.Set;

import ble.protocol.CharacteristicUuid;
import ble.protocol.GattCharacteristic;
import ble.protocol.TagCodec;
import exception.StatusException;

/**
 * A mobile key: its tags by {@link CharacteristicUuid}, read from and written back to TLV hex by
 * {@link TagCodec}.
 */
public class TagKeyStore {

    private final Map<CharacteristicUuid, GattCharacteristic> tags;

    /**
     * Reads a key from its TLV hex; a key without serial number, IDD or nonce throws 402.
     */
    public TagKeyStore(String hex) throws StatusException {
        this.tags = TagCodec.decode(util.bytes.ByteUtils.hexToBytes(hex));
    }

    public GattCharacteristic get(CharacteristicUuid tag) {
        return tags.get(tag);
    }

    public void put(GattCharacteristic characteristic) {
        tags.put(characteristic.getOwner(), characteristic);
    }

    public boolean hasCharacteristic(CharacteristicUuid tag) {
        return tags.containsKey(tag);
    }

    /**
     * The live key set: removing from it removes the tag.
     */
    public Set<CharacteristicUuid> keySet() {
        return tags.keySet();
    }

    /**
     * Whether the key still holds what a lock session needs: its serial number, IDD and nonce.
     */
    public boolean isValid() {
        return hasCharacteristic(new CharacteristicUuid(CharacteristicUuid.SERIAL_NUMBER))
                && hasCharacteristic(new CharacteristicUuid(CharacteristicUuid.IDD))
                && hasCharacteristic(new CharacteristicUuid(CharacteristicUuid.NONCE));
    }

    /**
     * The key's TLV hex without its per-session tags; it changes when a reader writes one of the
     * key's tags.
     */
    public String getKeyName() {
        return TagCodec.encode(tags);
    }
}
