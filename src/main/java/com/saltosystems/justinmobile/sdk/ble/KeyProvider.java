package com.saltosystems.justinmobile.sdk.ble;

import keystore.TagKeyStore;

/**
 * Gives a lock session its key, or null when there is no valid one.
 */
public interface KeyProvider {

    TagKeyStore getKey();
}
