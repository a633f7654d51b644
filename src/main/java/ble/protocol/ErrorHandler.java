/*
 * Declares a callback contract for handling state machine errors, typed by operation.
 */
package ble.protocol;

public interface ErrorHandler<C extends Operation> extends Lifecycle {

    /**
     * Receives each failure together with its operation context.
     */
    void handle(StateMachineException error, C context);

}
