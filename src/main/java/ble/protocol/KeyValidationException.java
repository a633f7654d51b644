package ble.protocol;

/**
 * A key that the stack can't use; StackBleSession reports it as 402.
 */
public class KeyValidationException extends RuntimeException {
}
