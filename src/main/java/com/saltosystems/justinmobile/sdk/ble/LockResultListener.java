package com.saltosystems.justinmobile.sdk.ble;

import keystore.AuditRecord;

/**
 * Hears a lock session's result as well: the lock's status and audit trail.
 */
public interface LockResultListener extends LockErrorListener {

    void onResult(AuditRecord record);
}
