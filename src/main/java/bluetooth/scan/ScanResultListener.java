package bluetooth.scan;

import app.ble.ScannedDevice;

/**
 * Receives each device that a scan callback found.
 */
public interface ScanResultListener {
    void onDeviceFound(ScannedDevice device);
}
