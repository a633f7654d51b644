package ble.protocol;

import keystore.TagKeyStore;

public interface KeyRetriever {
    /**
     * A null return makes HceStackCoordinator.selectKey throw StackException.
     */
    TagKeyStore retrieveKey(String id);
}
