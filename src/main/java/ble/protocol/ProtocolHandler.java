package ble.protocol;

public interface ProtocolHandler<C extends Operation> extends Lifecycle {

    void handle(StateMachineException error, C context);

}
