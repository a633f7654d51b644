package exceptions;

import errors.BleException;

/**
 * A scan for locks that can't start, by error code.
 */
public class ScanException extends BleException {

    public ScanException(int code) {
        super(code);
    }
}
