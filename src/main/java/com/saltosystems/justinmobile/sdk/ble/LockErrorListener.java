package com.saltosystems.justinmobile.sdk.ble;

import errors.LockException;

/**
 * Hears how a lock session failed.
 */
public interface LockErrorListener {

    void onError(LockException error);
}
