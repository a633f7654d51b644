/*
 * Asks the device to disconnect and reports COMPLETED once the disconnect callback releases the
 * semaphore, or at once if the device is already disconnected. It reports TIMED_OUT when the wait
 * expires.
 */
package app.action;

import app.ble.ScannedDevice;

import android.bluetooth.BluetoothGatt;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Requests a disconnect and waits up to disconnectTimeout ms (4000 by default) for the disconnect
 * callback.
 */
public class DisconnectAction extends BluetoothAction {
    public static final TimeUnit timeUnit = TimeUnit.MILLISECONDS;
    public final long disconnectTimeout;
    public DisconnectAction(ScannedDevice device){
        super(device, 40);
        this.disconnectTimeout = 4000;
    }
    /**
     * Unboxes the Long, so a null timeout throws NullPointerException.
     */
    public DisconnectAction(ScannedDevice device, Long timeout){
        super(device, 40);
        this.disconnectTimeout = timeout;
    }

    @Override
    public ActionResult performAction() {
        final Semaphore semaphore = new Semaphore(0);
        // The listener is set before disconnect() is called, so a callback fired during that call
        // still releases the wait.
        device.setDisconnectListener(new ScannedDevice.DisconnectListener() {
            @Override
            public void onDisconnected(BluetoothGatt gatt) {
                semaphore.release();
            }
        });
        // A device already disconnected has no callback to wait for.
        if (device.getState() == ScannedDevice.State.DISCONNECTED) {
            semaphore.release();
        }
        // Called even when the device is already disconnected.
        device.disconnect();
        setProgress((float) 10);
        ActionResult result;
        try {
            // An expired wait only reports TIMED_OUT; no further disconnect is attempted.
            if(!semaphore.tryAcquire(disconnectTimeout, timeUnit)) {
                result = ActionResult.TIMED_OUT;
            }
            else{
                result = ActionResult.COMPLETED;
                setProgress(100);
            }
        } catch (InterruptedException e) {
            // An interrupted wait gives FAILED.
            e.printStackTrace();
            result=ActionResult.FAILED;
        }

        return result;
    }
}
