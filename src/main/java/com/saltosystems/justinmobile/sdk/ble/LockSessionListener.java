package com.saltosystems.justinmobile.sdk.ble;

/**
 * Hears as well that a lock was found in range.
 */
public interface LockSessionListener extends LockResultListener {

    void onLockFound();
}
