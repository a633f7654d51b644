/*
 * Checked exception carrying only a message string.
 */
package app.ble;

public class BleException extends Exception {

    public BleException(String message) {
        super(message);
    }
}
