package ble.protocol;

/**
 * Unchecked exception carrying a message
 *
 */
public class BleRuntimeException extends RuntimeException {
    /**
     * Serialization UID
     */
    private static final long serialVersionUID = 2660004392130947539L;

    /**
     * Creates a new BleRuntimeException with the given message
     *
     * @param detailMessage
     *            Detailed exception info
     */
    public BleRuntimeException(final String detailMessage) {
        // Keeps only a message; no cause is attached.
        super(detailMessage);
    }
}
