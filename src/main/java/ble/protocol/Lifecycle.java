package ble.protocol;

/**
 * Marker for the handlers a {@link StateMachine} calls.
 */
public interface Lifecycle {
}
