package errors;

/**
 * A failure of the lock protocol, by error code.
 */
public class ProtocolError extends BleException {

    public ProtocolError(int code) {
        super(code);
    }
}
