/*
 * Writes a fixed one-byte command to one characteristic, built by createStart with 0x00 or by
 * createStop with 0x03. After the write completes, it waits and then notifies an optional
 * completion listener.
 */
package com.solravex.tesalocklibrary;

import app.action.WriteAction;
import app.ble.ScannedDevice;

import java.util.UUID;

final class CommandRequest extends WriteAction
{

    private final byte[] command;
    private static final UUID SERVICE_UUID = UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("f7bf3564-fb6d-4e53-88a4-5e37e0326063");
    private CompletionListener completionListener;

    private CommandRequest(ScannedDevice device, byte[] command)
    {
        super(device, SERVICE_UUID, CHARACTERISTIC_UUID);
        this.command = command;
    }

    static CommandRequest createStart(ScannedDevice device)
    {
        return new CommandRequest(device, new byte[]{0x00});
    }

    static CommandRequest createStop(ScannedDevice device)
    {
        return new CommandRequest(device, new byte[]{0x03});
    }

    void setPaused(boolean paused)
    {
        // The flag is inverted. setPaused(true) clears the skip, so the write goes ahead only when
        // paused is true.
        super.setSkipped(!paused);
    }

    public void setListener(CompletionListener listener)
    {
        this.completionListener = listener;
    }

    @Override
    public void onCompleted()
    {
        // Wait briefly before notifying the listener
        try {
            // The sleep blocks the thread that calls onCompleted. If the sleep is interrupted, the
            // error is printed and the listener is still notified.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (this.completionListener  != null)
            this.completionListener.onCompleted();
    }

    @Override
    public byte[] buildPayload()
    {
        return command;
    }


    interface CompletionListener
    {
        void onCompleted();
    }
}
