/*
 * Control surface of a session: starting it, cancelling it and choosing its device.
 */
package ble.protocol;

import keystore.TagKeyStore;

public interface SessionCallbacks {
    void cancel();

    void start(TagKeyStore keystore, int result, OperationListener listener);

    void setDevice(BleDevice device);
}
