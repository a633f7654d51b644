package ble.protocol;

/**
 * A {@link StatusOperation} carrying the lock's random and response data
 */
public final class StateHolder extends StatusOperation {
	
	public String random;
	public ResponseFrame data;
	
	
	public void reset() {
		random = null;
		status = null;
		data = null;
	}
	
}
