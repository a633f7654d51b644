package errors;

/**
 * A failure of a lock operation, carrying its error code (400-414, 500-504).
 */
public class BleException extends Exception {

    private final int code;

    public BleException(int code) {
        super("Error " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
