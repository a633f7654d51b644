/*
 * Owns the single scan thread and the listener list, and picks the Lollipop-and-later thread or
 * the legacy one from the running SDK level. startScan builds and starts a new thread only when
 * none is running, stopScan interrupts it and waits for it to end, and replaceCallback swaps the
 * listener both in the list and on the live thread.
 */
package bluetooth.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Build;

import java.util.ArrayList;

public class ScanManager {
    public static ScanManager instance;

    public final ArrayList<ScanResultListener> callbacks = new ArrayList<>();
    public final BluetoothManager bluetoothManager;
    public ScanThread scanThread = null;
    public ScanThread.ScanCompletionListener completionListener = null;

    public ScanManager(BluetoothManager bluetoothManager, ScanResultListener callback) {
        this.bluetoothManager = bluetoothManager;
        this.callbacks.add(callback);
    }

    /**
     * The arguments are used only on the first call; later calls return the existing instance
     * unchanged.
     */
    synchronized public static ScanManager getInstance(BluetoothManager bluetoothManager, ScanResultListener callback) {
        if (instance == null) {
            instance = new ScanManager(bluetoothManager, callback);
        }
        return instance;
    }

    synchronized public void startScan() {
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        // ScanThread.isInterrupted stays true once interrupt has been called, so a stopped thread
        // is always replaced by a new one.
        if (scanThread == null || !scanThread.isRunning() || scanThread.isInterrupted()) {
            synchronized (callbacks) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Only the last listener is passed, and it must be a ModernScanCallback. The
                    // legacy branch needs every listener to be a LegacyScanCallback.
                    scanThread = new ModernScanThread(adapter, (ModernScanCallback) callbacks.get(callbacks.size() - 1));
                } else {
                    ArrayList<LegacyScanCallback> legCallbacks = new ArrayList<>();
                    for (ScanResultListener callback : callbacks) {
                        legCallbacks.add((LegacyScanCallback)callback);
                    }
                    scanThread = new LegacyScanThread(adapter, legCallbacks);
                }
            }
            new StringBuilder("BluetoothScan[").append(scanThread.id).append("]").toString();
            // The completion listener is copied to the thread here, so a later change to
            // completionListener takes effect only on the next startScan call.
            scanThread.listener = this.completionListener;
            scanThread.start();
        } else {
            new StringBuilder("BluetoothScan[").append(scanThread.id).append("]").toString();
            scanThread.listener = this.completionListener;
        }
    }

    public void replaceCallback(ScanResultListener callback) {
        synchronized (callbacks) {
            callbacks.clear();
            callbacks.add(callback);
        }
        // scanThread must already exist. The thread keeps only this newest callback from its next
        // period on.
        scanThread.addCallback(callback);
    }

    public synchronized void stopScan() {
        if (scanThread != null) {
            // join blocks the caller until run has stopped the scan and cleared results.
            // scanThread is kept, and the next startScan sees it as interrupted.
            scanThread.interrupt();
            try {
                scanThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
