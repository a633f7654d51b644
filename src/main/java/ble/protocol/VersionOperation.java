package ble.protocol;

/**
 * Represents a read version operation with the lock
 *
 */

public final class VersionOperation extends StatusOperation {
    public String lockVersion;

    /**
     * Clears results for reuse; the identifier stays the same.
     */
    public void reset() {
        lockVersion = null;
        status = null;
    }
}
