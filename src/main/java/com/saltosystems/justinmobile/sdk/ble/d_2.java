package com.saltosystems.justinmobile.sdk.ble;

import keystore.AuditRecord;

/**
 * Hears a lock session's result as well: the lock's status and audit trail.
 */
public interface d_2 extends c_2 {

    void a(AuditRecord record);
}
