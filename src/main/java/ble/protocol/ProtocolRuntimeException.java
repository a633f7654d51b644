/*
 * An unchecked exception that carries only a message and no cause.
 */
package ble.protocol;

@SuppressWarnings("serial")
public class ProtocolRuntimeException extends RuntimeException {

	public ProtocolRuntimeException(String message) {
		super(message);
	}

}
