/*
 * Turns Lollipop-and-later scan results into ScannedDevice reports while a scan period is active.
 * Each result is reported at once, repeats included. onScanResult does not add to results, so
 * deliverResults replays only what other code puts there.
 */
package bluetooth.scan;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.ble.ScannedDevice;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class ModernScanCallback extends ScanCallback implements ScanResultListener {

    public final List<ScannedDevice> results = new ArrayList<>();

    public AtomicBoolean scanning = new AtomicBoolean();

    public void clearResults() {
        synchronized (results) {
            results.clear();
        }
    }

    public void deliverResults() {
        scanning.set(false);
        synchronized (results) {
            for (ScannedDevice dev : results) {
                onDeviceFound(dev);
            }
        }
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);

        if (!scanning.get()) return;

        // A result without a scan record is reported with an empty byte array.
        ScannedDevice dev = new ScannedDevice(result.getDevice(), result.getRssi(),
                result.getScanRecord() != null ? result.getScanRecord().getBytes() : new byte[0]);
        onDeviceFound(dev);
    }
}
