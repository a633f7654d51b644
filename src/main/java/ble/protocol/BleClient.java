package ble.protocol;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import errors.LockException;

/**
 * Scans for a lock: reports the first usable one heard, or null once the scan time is over, on the
 * main thread.
 */
public class BleClient {

    public interface Callback {
        void onResult(BleDevice device);
    }

    private final Context context;
    private final Handler handler;
    private BaseScanner scanner;
    private Callback callback;

    public BleClient(Context context) {
        this.context = context;
        this.handler = new Handler(context.getMainLooper());
    }

    /**
     * Scans for at most timeoutMs; throws when the device can't scan.
     */
    public void scan(long timeoutMs, Callback callback) throws LockException {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        scanner = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? new LollipopScanner(context, manager) : new LegacyScanner(context, manager);
        this.callback = callback;
        scanner.callback = new Callback() {
            @Override
            public void onResult(final BleDevice device) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(device);
                    }
                });
            }
        };
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                deliver(null);
            }
        }, timeoutMs);
        scanner.startScan();
    }

    private void deliver(BleDevice device) {
        Callback listener = callback;
        if (listener != null) {
            stopScan();
            listener.onResult(device);
        }
    }

    /**
     * Stops scanning; nothing more is reported.
     */
    public void stopScan() {
        callback = null;
        handler.removeCallbacksAndMessages(null);
        if (scanner != null) {
            scanner.stopScan();
        }
    }

    /**
     * Stops scanning and drops the scanner.
     */
    public void close() {
        stopScan();
        scanner = null;
    }
}
