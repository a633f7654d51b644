/*
 * Callback for a session event, its initial and target states, and its operation.
 */
package ble.protocol;

public interface SessionCallback<C extends Operation> extends Lifecycle {
    void onSessionEvent(Event event, Named initial, Named target, C context);
}
