/*
 * Collects the devices reported by the pre-Lollipop LE scan callback during one scan period,
 * reporting each device once when first seen and again when the period ends. The scan thread sets
 * scanning before it starts a scan, and deliverResults clears it before replaying the collected
 * list. results is guarded by its own monitor.
 */
package bluetooth.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.ble.ScannedDevice;

public abstract class LegacyScanCallback implements BluetoothAdapter.LeScanCallback, ScanResultListener {

    public final List<ScannedDevice> results = new ArrayList<>();

    public AtomicBoolean scanning = new AtomicBoolean();

    public void clearResults() {
        synchronized (results) {
            results.clear();
        }
    }

    /**
     * scanning is cleared first so reports arriving after the period are dropped. onDeviceFound
     * runs while the results lock is held.
     */
    public void deliverResults() {
        scanning.set(false);
        synchronized (results) {
            for (ScannedDevice dev : results) {
                onDeviceFound(dev);
            }
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Reports arriving outside an active period are ignored.
        if (!scanning.get()) return;
        // Reduce the scan record to the major elements
        int lengthRequired = 0;
        // Each element starts with its length byte, and the walk stops at a zero length or at the
        // end. For a record starting 02 01 06 followed by zeros, lengthRequired ends at 3.
        while (lengthRequired < scanRecord.length) {
            int b = scanRecord[lengthRequired] & 0xFF;
            if (b == 0) break;
            lengthRequired += (b + 1);
        }
        final byte[] truncatedScanRecord = Arrays.copyOfRange(scanRecord, 0, lengthRequired);

        ScannedDevice foundScannedDevice = null;
        synchronized (results) {
            boolean matched = false;
            for (ScannedDevice dev : results) {
                // A device already seen only has its RSSI smoothed and is not reported again. A
                // new device is stored and then reported after the lock is released.
                if (dev.isSameDevice(device)) {
                    dev.smoothRssi(rssi);
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                foundScannedDevice = new ScannedDevice(device, rssi, truncatedScanRecord);
                results.add(foundScannedDevice);
            }
        }
        if (foundScannedDevice != null) {
            onDeviceFound(foundScannedDevice);
        }
    }
}
