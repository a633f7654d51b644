package errors;

/**
 * A failure of a lock session, carrying its error code (400-414, 500-504).
 */
public class LockException extends Exception {

    private final int code;

    public LockException(int code) {
        super("Error " + code);
        this.code = code;
    }

    public int getErrorCode() {
        return code;
    }
}
