package app.ble;

/**
 * Checked exception for a GATT operation that could not be carried out. It is separate from
 * BleException, the timeout exception.
 */
public class GattException extends Exception {

    public GattException(String message) {
        super(message);
    }
}
