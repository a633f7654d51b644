package com.solravex.tesalocklibrary;

import app.action.AwaitResponseAction;
import app.action.BluetoothAction;
import app.action.WriteAction;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Authenticates a firmware update with the lock: writes the site's OTA key followed by the
 * firmware's checksum, encrypted for the session, to the command characteristic, and reads the
 * lock's answer on the status characteristic: 0x00 accepted, 0x01 version refused, 0x02 key
 * refused. When the update's format is already known to be invalid, the lock is not asked.
 */
final class Authenticator extends AwaitResponseAction {

    interface AuthListener {
        enum AuthError {
            INVALID_VERSION,
            AUTHENTICATION_FAILED,
            UNKNOWN
        }

        void onError(AuthError error);
    }

    private final TesaLock lock;
    private final byte[] key;
    private final String secret;
    private boolean invalidFormat = false;
    private AuthListener authListener;

    Authenticator(TesaLock lock, byte[] key, String secret) {
        super(lock.getDevice(), TesaLock.lockService, TesaLock.commandCharacteristic, TesaLock.lockService, TesaLock.statusCharacteristic);
        this.lock = lock;
        this.key = key;
        this.secret = secret;
    }

    void setInvalidFormat(boolean invalidFormat) {
        this.invalidFormat = invalidFormat;
    }

    void setWriteErrorListener(WriteAction.CompletionListener listener) {
        setListener(listener);
    }

    void setAuthListener(AuthListener authListener) {
        this.authListener = authListener;
    }

    @Override
    public BluetoothAction.ActionResult performAction() {
        return invalidFormat ? BluetoothAction.ActionResult.COMPLETED : super.performAction();
    }

    @Override
    public byte[] buildPayload() {
        byte[] checksum = secret != null ? secret.getBytes(StandardCharsets.UTF_8) : new byte[0];
        byte[] payload = Arrays.copyOf(key, key.length + checksum.length);
        System.arraycopy(checksum, 0, payload, key.length, checksum.length);
        return lock.encryptOtaPayload(payload);
    }

    @Override
    public BluetoothAction.ActionResult handleResponse(byte[] data) {
        if (data.length > 0 && data[0] == 0x00) {
            return BluetoothAction.ActionResult.COMPLETED;
        }
        AuthListener.AuthError error = data.length == 0 ? AuthListener.AuthError.UNKNOWN
            : data[0] == 0x01 ? AuthListener.AuthError.INVALID_VERSION
            : data[0] == 0x02 ? AuthListener.AuthError.AUTHENTICATION_FAILED : AuthListener.AuthError.UNKNOWN;
        if (authListener != null) {
            authListener.onError(error);
        }
        return BluetoothAction.ActionResult.FAILED;
    }
}
