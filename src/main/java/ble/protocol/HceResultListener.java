package ble.protocol;

public interface HceResultListener {

    void onError(errors.ProtocolError error, String keyId);

    void onResult(keystore.AuditRecord record, String keyId);

}
