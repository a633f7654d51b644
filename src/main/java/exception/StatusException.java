package exception;

import errors.BleException;

/**
 * A failure given by a key's or a lock's status, by error code.
 */
public class StatusException extends BleException {

    public StatusException(int code) {
        super(code);
    }
}
