package ble.protocol;

import keystore.TagKeyStore;

public interface SessionCallbacks {
    void onCompleted();

    void onResult(TagKeyStore keystore, int result, OperationListener listener);

    void onEvent(BleDevice device);
}
