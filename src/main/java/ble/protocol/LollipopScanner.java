/*
 * Runs BLE scans through the Android 5.0 BluetoothLeScanner API. startScan registers the single
 * scanCallback with low-latency settings and no filters. That callback forwards each result,
 * single or batched, with its RSSI, device and raw advertisement bytes to the inherited
 * onDeviceFound. stopScan passes the same callback instance, so the platform can match it to the
 * running scan.
 */
package ble.protocol;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import exceptions.ScanException;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class LollipopScanner extends BaseScanner{

    private Logger log= LoggerFactory.getLogger(LollipopScanner.class);

    private ScanCallback scanCallback = new ScanCallback() {
        private void processResult(ScanResult res) {
            int rssi = res.getRssi();
            BluetoothDevice device = res.getDevice();
            ScanRecord scanRecord = res.getScanRecord();
            // Results without a scan record or without raw bytes are dropped and never reach
            // onDeviceFound.
            if (scanRecord != null && scanRecord.getBytes() != null) {
                onDeviceFound(rssi, device, scanRecord.getBytes());
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult res : results) {
                processResult(res);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Delegates only to the base ScanCallback, so the failure code goes no further from
            // here.
            super.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            processResult(result);
        }


    };

    LollipopScanner(Context context, BluetoothManager btManager) throws ScanException {
        super(context, btManager);
    }

    @Override
    public void startScan() throws ScanException {
        // The scanner is fetched again from the inherited bluetoothAdapter on every start rather
        // than being cached.
        BluetoothLeScanner scanner=this.bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            // Bluetooth is off: there is no LE scanner to start.
            throw new ScanException(400);
        }
        ScanSettings.Builder builder=new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        ScanSettings settings=builder.build();
        // An empty filter list applies no filtering, so every advertising device is reported.
        ArrayList<ScanFilter> filter=new ArrayList<ScanFilter>();
        log.debug("Starting post Lollipop scanning...");
        scanner.startScan(filter,settings,scanCallback);
    }

    @Override
    public void stopScan() {
        // When no LE scanner is available, stopping is skipped without throwing, unlike startScan.
        BluetoothLeScanner scanner=this.bluetoothAdapter.getBluetoothLeScanner();
        if (scanner!=null){
            scanner.stopScan(this.scanCallback);
        }

    }
}
