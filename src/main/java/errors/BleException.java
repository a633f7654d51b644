package errors;

/**
 * A failure of a lock operation, carrying its error code (400-414, 500-504).
 */
public class BleException extends LockException {

    public BleException(int code) {
        super(code);
    }
}
