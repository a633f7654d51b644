package ble.protocol;

/**
 * GenericCallback handler class for state machine step transitions
 *
 */
public interface StateListener<C extends Operation> extends Lifecycle {
    
    /**
     * Listener for Pipeline transitions
     * 
     * @param master
     *            State context
     * @throws ProtocolException
     *             If the listener fails to setup or break the flow
     */
    void onState(C master) throws ProtocolException;
}
