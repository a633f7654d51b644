package ble.protocol;

public interface ErrorListener2 {

    void onError(errors.ProtocolError reason, String detail);

    void onError(keystore.AuditRecord reason, String detail);

}
