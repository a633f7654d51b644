package ble.protocol;

import keystore.TagKeyStore;

public interface KeyRetriever {
    /**
     * A null return makes HceStackCoordinator.openKeyStore throw StackException.
     */
    TagKeyStore retrieveKey(String id);
}
