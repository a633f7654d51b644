/*
 * Base for one step of a Bluetooth job, run through Callable.call(). call() marks the action
 * started, calls performAction unless the action was skipped, and then runs the onCompleted hook.
 * Subclasses report progress from 0 to 100 to an optional listener and may add
 * service-to-characteristic entries through getCharacteristicMap.
 */
package app.action;

import app.ble.ScannedDevice;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public abstract class BluetoothAction implements Callable<BluetoothAction.ActionResult> {
    public final ScannedDevice device;
    public final float weight;
    public ProgressListener progressListener;
    /**
     * Set by call() before performAction runs; subclasses read it to refuse changes once the
     * action is running.
     */
    public boolean started = false;
    /**
     * When true, call() returns COMPLETED without running performAction or onCompleted.
     */
    public boolean skipped = false;

    /**
     * Set during field initialization, so an override of getDefaultTimeout runs before the
     * subclass constructor and must not rely on subclass fields. The default is 2000 * 15 = 30000.
     */
    public int timeout = getDefaultTimeout();

    public final int getTimeout() {
        return timeout;
    }

    public BluetoothAction(ScannedDevice device, float weight) {
        this.weight = weight;
        this.device = device;

    }
    // Out-of-range values are reported as 100
    public final void setProgress(float currentProgress) {
        float progress = currentProgress;
        if(progress < 0 || progress > 100) {
            String message = "progress "+progress+" is not valid, it can only be between 0 and 100";
            progress = 100;
        }
        // Nothing is reported when no listener is set.
        if(progressListener != null)
            progressListener.onProgress(progress);
    }
    public void setProgressListener(ProgressListener listener){
        this.progressListener = listener;
    }
    public void setSkipped(boolean skipped){
        this.skipped = skipped;
    }
    public enum ActionResult {
        COMPLETED,
        TIMED_OUT,
        FAILED,
        PARTIAL_RESULT,
        SEND_NEXT_CMD,
        FAILED_NOT_DISCONNECT
    }
    public abstract ActionResult performAction();

    @Override
    public final ActionResult call() {
        started = true;
        ActionResult result = ActionResult.COMPLETED;
        if(!skipped){
            result = performAction();
            onCompleted();
        }
        else
        {
            new StringBuilder("Skipped action ").append(this.getClass().getName()).toString();
        }
        return result;
    }

    public float getWeight() {
        return weight;
    }
    public interface ProgressListener {
        void onProgress(float progress);
    }
    public int getDefaultTimeout(){
        return 2000 * 15;
    }

    public void onCompleted(){

    }
    /**
     * Returns a new map on each call, so overrides can add to it without touching shared state.
     */
    public HashMap<UUID, List<UUID>> getCharacteristicMap() {
        return new HashMap<>();
    }

    public boolean isSkipped() {
        return skipped;
    }
}
