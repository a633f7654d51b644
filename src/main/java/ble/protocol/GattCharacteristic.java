package ble.protocol;

import java.util.Arrays;
import java.util.List;

public class GattCharacteristic {

    public enum Permission {

        // Allows to write without security requirements.
        WRITE_WITHOUT_SECURITY((byte) 0x20),

        // Allows to read without security requirements.
        READ_WITHOUT_SECURITY((byte) 0x10),

        // Allows to write basic.
        WRITABLE((byte) 0x08),

        // Allows to read basic.
        READABLE((byte) 0x04),

        REMOVE_IF_ABSENT((byte) 0x02),

        OVERWRITE_IF_PRESENT((byte) 0x01);

        /**
         * Each constant is a distinct single bit from 0x01 to 0x20, so a set of them can be OR'd
         * into a single mask.
         */
        public byte bits;

        /**
         * Instantiates a new Permission.
         *
         * @param bits the bits
         */
        Permission(byte bits) {
            this.bits = bits;
        }
    }

    private CharacteristicUuid owner;
    private byte[] value;
    private List<Permission> permissions;
    private boolean secured;

    /**
     * Instantiates a new Gatt characteristic.
     *
     * @param owner       the owner
     * @param value       the value
     * @param permissions the permissions
     * @param secured     the secured
     */
    public GattCharacteristic(CharacteristicUuid owner, byte[] value, List<Permission> permissions, boolean secured) {
        this.owner = owner;
        // The array is stored as given, so later changes to it by the caller show here.
        this.value = value;
        this.permissions = permissions;
        this.secured = secured;
    }

    /**
     * Value as hex string.
     *
     * @return the string
     */
    public String valueAsHex() {
        return ByteUtils.toHexString(value);
    }

    /**
     * Gets permissions.
     *
     * @return the permissions
     */
    public List<Permission> getPermissions() {
        return permissions;
    }

    /**
     * Gets owner.
     *
     * @return the owner
     */
    public CharacteristicUuid getOwner() {
        return owner;
    }

    /**
     * Sets value.
     *
     * @param value the value
     */
    public void setValue(byte[] value) {
        this.value = value;
    }

    /**
     * Is secured boolean.
     *
     * @return the boolean
     */
    public boolean isSecured() {
        return secured;
    }

    /**
     * Get value byte [ ].
     *
     * @return the byte [ ]
     */
    public byte[] getValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof GattCharacteristic)) {
            return false;
        }
        // Owners are compared with !=, so they match only when they are the same object.
        if (this.owner != ((GattCharacteristic) o).getOwner()) {
            return false;
        }
        // This compares array contents. Two null values count as equal.
        if (!Arrays.equals(this.value, ((GattCharacteristic) o).getValue())) {
            return false;
        }

        // A null permission list equals only another null list.
        if (this.permissions == null && ((GattCharacteristic) o).getPermissions() != null) {
            return false;
        }

        if (this.permissions != null && ((GattCharacteristic) o).getPermissions() == null) {
            return false;
        }

        if (this.permissions != null && ((GattCharacteristic) o).getPermissions() != null) {
            if (!ListEquality.sameElements(this.permissions, ((GattCharacteristic) o).getPermissions())) {
                return false;
            }
        }

        if (this.secured != ((GattCharacteristic) o).isSecured()) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // owner and permissions must be non-null here. Only value may be null, and it prints as
        // nothing.
        StringBuilder builder = new StringBuilder(this.owner.toString() + "-" + (this.value == null ? "" : ByteUtils.toHexString(this.value)));
        for (Permission perm : this.permissions) {
            builder.append(" (");
            builder.append(perm.name());
            builder.append(")");
        }

        return builder.toString();
    }
}
