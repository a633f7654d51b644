/*
 * Runs repeated LE scan periods through BluetoothLeScanner in low-latency mode with no filters.
 * Each period starts the scan for the newest callback, sleeps scanDurationMs, stops it, tells the
 * completion listener, replays and clears each callback's devices, then sleeps pauseDurationMs.
 * The scanner is fetched once when the thread starts; if it is null, no scan is started and the
 * thread only sleeps scanDurationMs per loop, never notifying anyone. Callbacks may be added from
 * other threads, but each period keeps only the last one added. An interrupt stops the scan and
 * delivers results, and on exit all results are cleared.
 */
package bluetooth.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ModernScanThread extends ScanThread {

    public final ArrayList<ModernScanCallback> callbacks = new ArrayList<>();
    /**
     * Starts as true, so a thread that is built but not yet started already counts as running for
     * ScanManager.
     */
    public volatile boolean running = true;

    public ModernScanThread(BluetoothAdapter adapter, ModernScanCallback callback) {
        super(adapter);
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    @Override
    public void addCallback(ScanResultListener callback) {
        synchronized (callbacks) {
            callbacks.add((ModernScanCallback)callback);
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public final void run() {
        running = true;
        new StringBuilder("BluetoothScan[").append(id).append("]").toString();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // An empty filter list means the scanner reports every advertisement it sees.
        ArrayList<ScanFilter> filters = new ArrayList<>();
        // Fetched only once, so a scanner that becomes available later is not picked up by this
        // thread.
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        while(!isInterrupted()) {
            new StringBuilder("BluetoothScan[").append(id).append("]").toString();
            String msg = "Starting LE Scan " + scanDurationMs + "ms";
            synchronized (callbacks) {
                // Keeps only the newest callback, so one added through addCallback takes over from
                // the next period on.
                if (callbacks.size() > 1) {
                    ModernScanCallback callback = callbacks.get(callbacks.size() -1);
                    callbacks.clear();
                    callbacks.add(callback);
                }
                for (ModernScanCallback callback : callbacks) {
                    callback.scanning.set(true);
                }
            }

            try {
                try {
                    if (scanner != null) {
                        synchronized (callbacks) {
                            for (ModernScanCallback callback : callbacks) {
                                scanner.startScan(filters, settings, callback);
                            }
                        }
                    } else {
                        String message = "BluetoothScan[" + id + "]";
                    }
                    // The interrupt may have arrived before startScan, so the scan is stopped at
                    // once instead of sleeping through a whole period.
                    if (isInterrupted()) {
                        synchronized (callbacks) {
                            if (scanner != null) {
                                for (ModernScanCallback callback : callbacks) {
                                    scanner.stopScan(callback);
                                }
                            }
                            for (ModernScanCallback callback : callbacks) {
                                callback.deliverResults();
                            }
                        }
                        break;
                    }
                    Thread.sleep(scanDurationMs);
                } catch (InterruptedException e) {
                    String message = "BluetoothScan[" + id + "]";
                    synchronized (callbacks) {
                        if (scanner != null) {
                            for (ModernScanCallback callback : callbacks) {
                                scanner.stopScan(callback);
                            }
                        }
                        for (ModernScanCallback callback : callbacks) {
                            callback.deliverResults();
                        }
                    }
                    break;
                }
                // Without a scanner nothing was started, so stopping, notifying, delivering and
                // the pause are all skipped, and the next loop sleeps scanDurationMs again.
                if (scanner == null) continue;
                String msg2 = "BluetoothScan[" + id + "]";
                String msg3 = "Sleeping LE Scan " + pauseDurationMs + "ms";
                synchronized (callbacks) {
                    try {
                        for (ModernScanCallback callback : callbacks) {
                            scanner.stopScan(callback);
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                if (listener != null) listener.onScanFinished();
                synchronized (callbacks) {
                    for (ModernScanCallback callback : callbacks) {
                        callback.deliverResults();
                        callback.clearResults();
                    }
                }
                if (isInterrupted()) break;
                Thread.sleep(pauseDurationMs);
            } catch (InterruptedException e) {
                String message = "BluetoothScan[" + id + "]";
                break;
            } catch (IllegalStateException | NullPointerException e) {
                e.printStackTrace();
                // e.g. the adapter was switched off: pause as between scan periods before the next try
                try {
                    Thread.sleep(pauseDurationMs);
                } catch (InterruptedException interrupted) {
                    break;
                }
            }
        }
        running = false;
        new StringBuilder("BluetoothScan[").append(id).append("]").toString();
        synchronized (callbacks) {
            for (ModernScanCallback callback : callbacks) {
                callback.clearResults();
            }
        }
    }
}
