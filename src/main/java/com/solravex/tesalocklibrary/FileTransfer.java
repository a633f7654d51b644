package com.solravex.tesalocklibrary;

import app.action.ChunkedWriteAction;
import app.ble.ScannedDevice;

import java.io.File;
import java.io.FileInputStream;
import java.util.UUID;

/**
 * <p>Sends a file or a byte array to the lock in chunks</p>
 */

final class FileTransfer extends ChunkedWriteAction
{

    private byte[] data;
    private final String filePath;
    /**
     * This is the same service UUID as CommandRequest, but with a different characteristic.
     */
    static final UUID SERVICE_UUID = UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0");
    static final UUID CHARACTERISTIC_UUID = UUID.fromString("984227f3-34fc-4045-a5d0-2c581f81a153");
    private ProgressListener transferListener;
    private long startTime = 0;
    private TransferState state = TransferState.STARTING;

    FileTransfer(ScannedDevice device, String filePath)
    {
        super(device, 4000.0F, SERVICE_UUID, CHARACTERISTIC_UUID);
        this.filePath = filePath;
    }

    FileTransfer(ScannedDevice device, byte[] data)
    {
        super(device, 4000.0F, SERVICE_UUID, CHARACTERISTIC_UUID);
        this.filePath =  null;
        this.data = data;
    }

    /**
     * Returns the largest value not greater than size - 3
     * that is evenly divisible by 4.
     *
     */
    private int blockSize(int size)
    {
        // m is the largest multiple of 4 not above size - 3; the loop runs at most four times. For
        // example, 23 gives 20, 24 gives 20, and 20 gives 16.
        int offset = 0, m = size;
        do
        {
            m = size - 3 - offset;
            offset++;
        } while (m % 4 != 0);
        return m;
    }

    private void loadFile()
    {
        // The file is loaded only once, on the first call. A file that cannot be read fails the
        // transfer with the read error, and state stays STARTING.
        if (state == TransferState.STARTING)
        {
            byte[] data = null;
            File file;

            if (filePath != null)
            {
                try {
                    file = new File(filePath);
                    FileInputStream in = new FileInputStream(file);
                    // The whole file is read into a single in-memory buffer.
                    byte[] buffer = new byte[in.available()];
                    in.read(buffer);
                    in.close();
                    data = buffer;
                }
                catch (Exception e)
                {
                    throw new IllegalStateException("Could not read " + filePath, e);
                }

                this.data = data;
            }
            state = TransferState.SENDING;
        }
    }

    @Override
    public int getChunkCount(int chunkSize)
    {
        loadFile();
        // For example, 90 bytes in blocks of 20 give 5 chunks, and 80 bytes give 4.
        return (int) Math.ceil((double) data.length / this.blockSize(chunkSize));
    }

    public void setListener(ProgressListener listener)
    {
        transferListener = listener;
    }

    @Override
    public byte[] buildChunk(int chunkNum, int chunkSize)
    {
        loadFile();

        int from, to, len;
        byte[] chunk;
        float progress;
        if (chunkNum == 0)
            startTime = System.currentTimeMillis();

        // The parameter is replaced by the aligned block size, so offsets match the size used in
        // getChunkCount.
        chunkSize = blockSize(chunkSize);
        from = (chunkSize * chunkNum);
        to = from + chunkSize;
        if (to > data.length-1)
        {
            // A whole block, whose rest is padded below
            len = chunkSize;
            chunk = new byte[len];
            for (int i = from, j = 0; i < from + len; i++, j++)
            {
                // If the file does not pack neatly into blocks, pad the rest of the block with 0xff
                if ((data.length-1) < i)
                    chunk[j] = (byte) 0xFF;
                else chunk[j] = data[i];
            }
            progress = 100;
            from += len;
            // ENDING is set after the final chunk. Since state is no longer STARTING, loadFile
            // will not reload the data.
            state = TransferState.ENDING;
        }
        else
        {
            chunk = new byte[chunkSize];
            for (int i = from, j = 0; i < to; i++, j++)
                chunk[j] = data[i];

            progress = ((float)(to) / data.length) * 100;
            from = to;
        }

        // from is the number of bytes sent so far, and bits per millisecond equals kbit/s.
        float kBitsPerSecond = (((float)(from) * 8) / (float)((System.currentTimeMillis() - startTime)));
        if (transferListener != null)
            transferListener.onProgress(Math.round(progress), kBitsPerSecond);

        String.format("%.2fkbit/s", kBitsPerSecond);
        return chunk;
    }

    interface ProgressListener
    {
        void onProgress(int percent, float kiloBitsPerSecond);
    }

    private enum TransferState
    {
        STARTING, SENDING, ENDING
    }
}
