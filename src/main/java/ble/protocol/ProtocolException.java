package ble.protocol;

/**
 * Base Exception to handle error signaled on the communications with the Lock
 *
 */

public class ProtocolException extends Exception{

    private static final long serialVersionUID = 904045792722645067L;

    /**
     * Checked exception, so callers of Operation.perform must catch or declare it.
     */
    public ProtocolException(String msg) {
        super(msg);
    }
}
