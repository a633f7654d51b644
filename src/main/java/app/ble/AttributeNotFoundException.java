package app.ble;

/**
 * Thrown when a service or characteristic is not among the discovered ones.
 */
public class AttributeNotFoundException extends GattException {

    public AttributeNotFoundException(String message) {
        super(message);
    }
}
