package ble.protocol;

/**
 * The flags byte of a lock's advertisement; bit 0 is set while the lock sees the phone near.
 */
public class Flags {

    public enum Proximity {
        NEAR,
        FAR
    }

    private final byte flags;

    public Flags(byte flags) {
        this.flags = flags;
    }

    public Proximity getProximity() {
        return (flags & 0x01) != 0 ? Proximity.NEAR : Proximity.FAR;
    }

    public boolean isNear() {
        return getProximity() == Proximity.NEAR;
    }
}
