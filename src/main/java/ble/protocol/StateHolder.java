package ble.protocol;

/**
 * A {@link StatusOperation} carrying a name and response data
 */
public final class StateHolder extends StatusOperation {
	
	public String name;
	public ResponseFrame data;
	
	
	public void reset() {
		name = null;
		status = null;
		data = null;
	}
	
}
