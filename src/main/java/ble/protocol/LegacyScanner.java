/*
 * Scans for BLE devices through the pre-Lollipop LE scan API and forwards each result to the base
 * class's onDeviceFound. startScan and stopScan pass the same callback object, which the legacy
 * adapter uses to identify which scan to stop.
 */
package ble.protocol;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import errors.BleException;

/**
 * A scanner implementation targeting pre Lollipop devices
 */
@TargetApi(18)
final class LegacyScanner extends BaseScanner {

    private Logger log = LoggerFactory.getLogger(LegacyScanner.class);
    /**
     * Scan callback method
     */
    private android.bluetooth.BluetoothAdapter.LeScanCallback scanCallback = new android.bluetooth.BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(android.bluetooth.BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The platform gives the arguments as device, rssi, record; the base handler takes
            // rssi first.
            onDeviceFound(rssi, device, scanRecord);
        }
    };

    /**
     * Creates a new LegacyScanner object
     */
    LegacyScanner(Context context, BluetoothManager manager) throws BleException {
        super(context, manager);
    }

    @Override
    public void startScan() {
        log.debug("Starting pre Lollipop scanning...");
        // bluetoothAdapter comes from the base constructor, so the super call must have succeeded
        // before scanning.
        bluetoothAdapter.startLeScan(scanCallback);
    }

    @Override
    public void stopScan() {
        bluetoothAdapter.stopLeScan(scanCallback);
    }
}
