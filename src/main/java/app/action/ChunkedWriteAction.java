/*
 * Writes a payload as a series of chunks sized for the device's MTU, one write per chunk with a
 * timeout of 10000. Progress is reported before each chunk. Subclasses supply only the chunk count
 * and the bytes of each chunk; buildPayload is fixed to null and performAction cannot be
 * overridden.
 */
package app.action;

import app.ble.BleException;
import app.ble.GattException;
import app.ble.ScannedDevice;

import java.util.UUID;

public abstract class ChunkedWriteAction extends WriteAction {

    public ChunkedWriteAction(ScannedDevice device, float weight, UUID serviceUuid, UUID characteristicUuid) {
        super(device, weight, serviceUuid, characteristicUuid);
    }

    public ChunkedWriteAction(ScannedDevice device, UUID serviceUuid, UUID characteristicUuid) {
        super(device, serviceUuid, characteristicUuid);
    }

    public abstract int getChunkCount(int mtu);

    public abstract byte[] buildChunk(int index, int mtu);

    @Override
    public final ActionResult performAction() {
        final int mtu = device.getMtu();
        final int numChunks = getChunkCount(mtu);
        // Progress before chunk i is floor(i / numChunks * 100): with 4 chunks it reports 0, 25,
        // 50 and 75, then 100 after the loop. A count of zero makes this value Infinity, skips the
        // loop and completes at once.
        double weightDecrease = getTotalWeight() / numChunks;

        for (int i = 0; i < numChunks; i++) {
            double progress = (i * weightDecrease);

            setProgress((float) (int) Math.floor(progress / getTotalWeight() * 100.0d));

            try {
                device.writeWithTimeout(serviceUuid,characteristicUuid,buildChunk(i, mtu), 10000);
            } catch (GattException e) {
                handleError(e);
                return getFailedResult();
            } catch (BleException e) {
                device.disconnect();
                return ActionResult.TIMED_OUT;
            }
        }
        setProgress(100);

        return ActionResult.COMPLETED;
    }

    @Override
    public int getDefaultTimeout() {
        // Returns the largest int in place of the 30000 default.
        return Integer.MAX_VALUE;
    }

    @Override
    public final byte[] buildPayload() {
        return null;
    }
}
