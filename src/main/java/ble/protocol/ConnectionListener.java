package ble.protocol;

/**
 * The transport a {@link ProtocolLayer} serves: the HCE coordinator or a BLE session.
 */
public interface ConnectionListener {
}
