/*
 * Runs repeated pre-Lollipop LE scan periods on its own thread. Each period starts the scan for
 * the registered callback, sleeps scanDurationMs, stops it, tells the completion listener, replays
 * and clears each callback's collected devices, then sleeps pauseDurationMs. Callbacks may be
 * added from other threads at any time, but only the most recently added one is kept at the start
 * of each period. An interrupt during the scan stops it and delivers results, and on leaving the
 * loop all results are cleared.
 */
package bluetooth.scan;

import android.bluetooth.BluetoothAdapter;

import java.util.ArrayList;

public class LegacyScanThread extends ScanThread {

    public final ArrayList<LegacyScanCallback> callbacks = new ArrayList<>();
    /**
     * Starts as true, so a thread that is built but not yet started already counts as running.
     */
    public volatile boolean running = true;

    public LegacyScanThread(BluetoothAdapter adapter, ArrayList<LegacyScanCallback> legCallbacks) {
        super(adapter);
        synchronized (callbacks) {
            callbacks.addAll(legCallbacks);
        }
    }

    public void addLegacyCallback(LegacyScanCallback callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    @Override
    public void addCallback(ScanResultListener callback) {
        // Any listener other than a LegacyScanCallback throws ClassCastException.
        addLegacyCallback((LegacyScanCallback)callback);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public final void run() {
        running = true;
        new StringBuilder("BluetoothScan[").append(id).append("]").toString();
        while(!isInterrupted()) {
            new StringBuilder("BluetoothScan[").append(id).append("]").toString();
            try {
                synchronized (callbacks) {
                    // Keeps only the newest callback, so a callback added later replaces the old
                    // one from the next period on.
                    if (callbacks.size() > 1) {
                        LegacyScanCallback callback = callbacks.get(callbacks.size() -1);
                        callbacks.clear();
                        callbacks.add(callback);
                    }
                    for (LegacyScanCallback callback : callbacks) {
                        callback.scanning.set(true);
                    }
                }

                try {
                    synchronized (callbacks) {
                        for (LegacyScanCallback callback : callbacks) {
                            adapter.startLeScan(callback);
                        }
                    }
                    // The interrupt may have arrived before startLeScan, so the scan is stopped at
                    // once instead of sleeping through a whole period.
                    if (isInterrupted()) {
                        synchronized (callbacks) {
                            for (LegacyScanCallback callback : callbacks) {
                                adapter.stopLeScan(callback);
                                callback.deliverResults();
                            }
                        }
                        break;
                    }
                    Thread.sleep(scanDurationMs);
                } catch (InterruptedException e) {
                    synchronized (callbacks) {
                        for (LegacyScanCallback callback : callbacks) {
                            adapter.stopLeScan(callback);
                            callback.deliverResults();
                        }
                    }
                    break;
                }
                String message = "BluetoothScan[" + id + "]";
                synchronized (callbacks) {
                    for (LegacyScanCallback callback : callbacks) {
                        adapter.stopLeScan(callback);
                    }
                }
                // The listener is told before the devices are replayed to the callbacks.
                if (listener != null) listener.onScanFinished();
                synchronized (callbacks) {
                    for (LegacyScanCallback callback : callbacks) {
                        callback.deliverResults();
                        callback.clearResults();
                    }
                }
                if (isInterrupted()) break;
                Thread.sleep(pauseDurationMs);
            } catch (InterruptedException e) {
                break;
            } catch (IllegalStateException | NullPointerException e) {
                e.printStackTrace();
            }
        }
        running = false;
        new StringBuilder("BluetoothScan[").append(id).append("]").toString();
        synchronized (callbacks) {
            for (LegacyScanCallback callback : callbacks) {
                callback.clearResults();
            }
        }
    }
}
