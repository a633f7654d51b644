/*
 * Opens a connection to the device and waits for its connect or disconnect callback, retrying
 * after a disconnect. Both callbacks store into the shared result field and release a semaphore,
 * which the calling thread waits on for connectTimeout milliseconds. setCharacteristics must be
 * called before call() for its map to reach device.connect.
 */
package app.action;

import app.ble.ScannedDevice;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class ConnectAction extends BluetoothAction {

    public final Context context;
    /**
     * How long to wait for a connection callback, 4000 ms unless given.
     */
    public final long connectTimeout;
    public static final TimeUnit timeUnit = TimeUnit.MILLISECONDS;
    /**
     * Written by the callbacks and read after the wait; it is not reset between attempts.
     */
    public ActionResult result = ActionResult.FAILED;

    public final boolean autoConnect;

    public ScannedDevice.Priority priority = ScannedDevice.Priority.HIGH;

    /**
     * Counts retries across calls to performAction and is never reset there, so a reused instance
     * has fewer retries left.
     */
    public int retryCount = 0;

    /**
     * Passed to device.connect as it is; stays null unless setCharacteristics is called.
     */
    public HashMap<UUID, List<UUID>> characteristics;

    public ConnectAction(Context context, ScannedDevice device) {
        super(device, 20);
        this.context = context;
        this.connectTimeout = 4000;
        this.autoConnect =false;
    }

    public ConnectAction(Context context, ScannedDevice device, long connectTimeout) {
        super(device, 20);
        this.context = context;
        this.connectTimeout = connectTimeout;
        this.autoConnect =false;
    }

    public ConnectAction(Context context, ScannedDevice device, boolean autoConnect) {
        super(device, 20);
        this.context = context;
        this.connectTimeout = 4000;
        this.autoConnect =autoConnect;
    }

    public ConnectAction(Context context, ScannedDevice device, long connectTimeout,ScannedDevice.Priority priority) {
        super(device, 20);
        this.context = context;
        this.connectTimeout = connectTimeout;
        this.autoConnect =false;
        this.priority = priority;
    }

    public ConnectAction(Context context, ScannedDevice device, long connectTimeout,boolean autoConnect) {
        super(device, 20);
        this.context = context;
        this.connectTimeout = connectTimeout;
        this.autoConnect =autoConnect;
    }

    public ConnectAction(Context context, ScannedDevice device, long connectTimeout,boolean autoConnect,ScannedDevice.Priority priority) {
        super(device, 20);
        this.context = context;
        this.connectTimeout = connectTimeout;
        this.autoConnect =autoConnect;
        this.priority = priority;
    }

    /**
     * Iterates over the map, so a null argument throws NullPointerException.
     */
    public void setCharacteristics(HashMap<UUID, List<UUID>> characteristics) {
        this.characteristics = characteristics;
        for(UUID uuid : characteristics.keySet()){
            uuid.toString();
            for(UUID char_uuid : characteristics.get(uuid)){
                new StringBuilder("\t").append(char_uuid.toString()).toString();
            }
        }
    }

    @Override
    public final ActionResult performAction(){
        final Semaphore semaphore = new Semaphore(0);

        // Both listeners are set before connect is requested, so a fast callback still finds them.
        device.setConnectListener(new ScannedDevice.ConnectListener() {
            @Override
            public void onConnected(BluetoothGatt gatt) {
                result = ActionResult.COMPLETED;
                semaphore.release();
            }
        });

        device.setDisconnectListener(new ScannedDevice.DisconnectListener() {
            @Override
            public void onDisconnected(BluetoothGatt gatt) {
                result = ActionResult.FAILED;
                semaphore.release();
            }
        });

        device.connect(context, this.autoConnect, priority, characteristics);
        // Reports 10% once the connect request has been made.
        setProgress((float) 10);
        try {
            // An expired wait disconnects the device and gives TIMED_OUT, which is not retried. A
            // released wait reports 100% even when the release came from a disconnect.
            if(!semaphore.tryAcquire(connectTimeout, timeUnit)){
                device.disconnect();
                result = ActionResult.TIMED_OUT;
            }
            else{
                setProgress(100);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            result=ActionResult.FAILED;
            // A cancelled wait is not retried, and the thread stays interrupted.
            Thread.currentThread().interrupt();
            return result;
        }
        // Retries up to three times after FAILED, for at most four attempts. If every attempt
        // disconnects, retryCount goes 1, 2, 3 and the fourth failure is reported as TIMED_OUT.
        // Each retry also calls onCompleted itself, on top of the call from call().
        if(result == ActionResult.FAILED && retryCount < 3) {
            // retry connection
            retryCount++;
            ActionResult retryResult = performAction();
            onCompleted();
            return retryResult;
        } else if(result == ActionResult.FAILED && retryCount >= 3) {
            result = ActionResult.TIMED_OUT;
        }
        return result;
    }
}
