package com.saltosystems.justinmobile.sdk.ble;

import errors.LockException;

/**
 * Hears how a lock session failed.
 */
public interface c_2 {

    void a(LockException error);
}
