package ble.protocol;

import android.util.Pair;

import keystore.TagKeyStore;

/**
 * Gives access to the current session Key Store.
 */
public interface SessionSource {
    Pair<TagKeyStore,Boolean> openKeyStore(String firstSerialNumber);

    TagKeyStore getKeyStore();
}
