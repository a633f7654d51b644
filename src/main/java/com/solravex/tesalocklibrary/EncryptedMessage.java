/*
 * Writes a message to the lock's data characteristic. The session's client-id encryption is
 * applied when the payload is built, not at construction.
 */
package com.solravex.tesalocklibrary;

import app.action.WriteAction;

final class EncryptedMessage extends WriteAction
{
    private byte[] message;
    private TesaLock session;

    EncryptedMessage(TesaLock session, byte[] message)
    {
        super(session.getDevice(), TesaLock.lockService, TesaLock.dataCharacteristic);
        this.session = session;
        this.message = message;
    }

    @Override
    public byte[] buildPayload()
    {
        return session != null ? session.encryptClientId(this.message) : this.message;
    }
}
