/*
 * Sends a credential's plan to the lock's alert characteristic in chunks. getChunkCount replaces
 * the held bytes with the session's encryptClave result before counting, so chunks are cut from
 * encrypted bytes only once it has run. buildChunk is then called per chunk number: chunk 0
 * restarts the timer and byte count, and each chunk reports percent and kbit/s to the progress
 * listener when one is set.
 */
package com.solravex.tesalocklibrary;

import app.action.BluetoothAction;
import app.action.ChunkedWriteAction;

import java.util.Locale;

/**
 * <p>Performs a chunked file transfer</p>
 */

final class ChunkSender extends ChunkedWriteAction
{

    private byte[] data;
    private final TesaLock session;
    private long startTime;
    private int bytesSent;
    private FileTransfer.ProgressListener transferListener;

    ChunkSender(TesaLock client, Credential credential)
    {
        super(client.getDevice(), 4000.0F, TesaLock.lockService, TesaLock.alertCharacteristic);
        this.session = client;
        this.data = credential.getPlan();
    }

    @Override
    public BluetoothAction.ActionResult getFailedResult()
    {
        return BluetoothAction.ActionResult.COMPLETED;
    }

    private int chunkSize(int maxBytes)
    {
        // The usable size is the link maximum minus 3, rounded down to a multiple of 16: a maximum
        // of 20 gives 17, then 16; a maximum of 23 gives 20, then 16.
        int chunkSize = maxBytes - 3;
        return chunkSize - (chunkSize % 16);
    }

    private int paddedLength()
    {
        // Rounds up to the next multiple of 16: 33 bytes give 33 + 15 = 48, and 32 bytes stay 32.
        return data.length + (data.length % 16 == 0 ? 0 : 16 - (data.length % 16));
    }

    @Override
    public int getChunkCount(int maxBytes)
    {
        this.data = session.encryptClave(data);
        return (int) Math.ceil((double)this.paddedLength()/this.chunkSize(maxBytes));
    }

    @Override
    public byte[] buildChunk(int chunkNum, int maxBytes)
    {
        if (chunkNum == 0)
        {
            startTime = System.currentTimeMillis();
            bytesSent = 0;
        }

        int from, len, to;
        float progress;

        int reqChunkSize = chunkSize(maxBytes);
        byte[] chunk;
        from = (reqChunkSize * chunkNum);
        to = from + reqChunkSize;

        if (to >= data.length)
        {
            // The final chunk carries only what is left: 40 bytes in chunks of 16 make chunk 2
            // start at 32 and hold 8 bytes.
            len = data.length - from;
            chunk = new byte[len];
            for (int i = from, j = 0; i < from + len; i++, j++)
                chunk[j] = data[i];
            progress = ((float)(from + len) / (paddedLength()-1)) * 100;
        }
        else
        {
            len = reqChunkSize;
            chunk = new byte[len];
            for (int i = from, j = 0; i < to; i++, j++)
            {
                chunk[j] = data[i];
            }
            progress = ((float)(to) / (paddedLength()-1)) * 100;
            from = to;
        }

        // Bits divided by milliseconds equals kilobits per second.
        float kBitsPerSecond = (((float)(from) * 8) / (float)((System.currentTimeMillis() - startTime)));
        if (transferListener != null)
            transferListener.onProgress(Math.round(progress), kBitsPerSecond);

        bytesSent += chunk.length;
        if (chunkNum > 0)
            String.format(Locale.getDefault(), "%.2fkbit/s", kBitsPerSecond);
        return chunk;
    }
}
