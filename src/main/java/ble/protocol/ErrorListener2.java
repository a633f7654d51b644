package ble.protocol;

public interface ErrorListener2 {

    void onError(errors.ErrorReason reason, String detail);

    void onError(keystore.KeystoreError reason, String detail);

}
