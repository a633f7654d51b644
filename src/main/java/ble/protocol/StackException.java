package ble.protocol;

/**
 * An exception thrown if an unrecoverable error happens during command processing at ProtocolStack
 *
 */
public class StackException extends RuntimeException {

    /**
     * Unchecked, so no throws clause is needed. handleReceivedData maps it to 413.
     */
    public StackException(String msg){ super(msg); }
}
