/*
 * Base for the scan threads. It gives each thread a process-wide id starting at 1, and the scan
 * and pause lengths are shared by all threads.
 */
package bluetooth.scan;

import android.bluetooth.BluetoothAdapter;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ScanThread extends Thread {

    public final static AtomicInteger nextId = new AtomicInteger(1);
    public final BluetoothAdapter adapter;
    public final int id;

    public static long scanDurationMs = 4000;
    public static long pauseDurationMs = 1000;

    public ScanCompletionListener listener;

    /**
     * Stays set once interrupt is called, whereas the thread's own interrupt status is cleared
     * when InterruptedException is thrown. isInterrupted combines both, so the run loops and
     * ScanManager still see the stop request.
     */
    public final AtomicBoolean interruptRequested = new AtomicBoolean(false);

    public ScanThread(BluetoothAdapter adapter) {
        this.adapter = adapter;
        this.id = ScanThread.nextId.getAndAdd(1);
    }

    public abstract void addCallback(ScanResultListener callback);

    public abstract boolean isRunning();

    public interface ScanCompletionListener {
        void onScanFinished();
    }

    @Override
    public final void interrupt() {
        interruptRequested.set(true);
        super.interrupt();
    }

    @Override
    public final boolean isInterrupted() {
        return super.isInterrupted() || interruptRequested.get();
    }
}
