/*
 * Writes a command to one characteristic and then blocks until the device answers through
 * indications on a response characteristic, which may be the same one. Each indication goes to
 * handleResponse, whose result steers the loop in performAction: SEND_NEXT_CMD writes a fresh
 * payload from buildPayload, PARTIAL_RESULT keeps waiting, and any other value ends the action
 * with that value. The callback thread and the calling thread share a one-element result array and
 * a semaphore. Progress is added in weight steps measured against getTotalWeight. Timeouts must be
 * set before call() marks the action started.
 */
package app.action;

import app.ble.Converter;
import app.ble.GattException;
import app.ble.ScannedDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public abstract class AwaitResponseAction extends WriteAction {
    public static final TimeUnit defaultTimeUnit = TimeUnit.SECONDS;
    /**
     * Running sum of the weights added so far; addProgress turns it into a percentage of
     * getTotalWeight().
     */
    public double progress;
    public final UUID responseServiceUuid;
    public final UUID responseCharacteristicUuid;
    /**
     * Response wait, counted in timeUnit. A value of zero or below makes performAction wait the
     * default 10 seconds instead.
     */
    public long responseTimeout = -1;
    /**
     * The unit for responseTimeout. setTimeout(long) changes only the amount and keeps this unit.
     */
    public TimeUnit timeUnit = TimeUnit.MILLISECONDS;
    /**
     * Starts progress at zero; the response characteristic may differ from the one written to.
     */
    public AwaitResponseAction(ScannedDevice device,float weight,UUID serviceUuid, UUID characteristicUuid,UUID responseServiceUuid, UUID responseCharacteristicUuid){
        super(device, weight,serviceUuid,characteristicUuid);
        progress = 0;
        this.responseServiceUuid = responseServiceUuid;
        this.responseCharacteristicUuid = responseCharacteristicUuid;
    }

    public AwaitResponseAction(ScannedDevice device,UUID serviceUuid, UUID characteristicUuid,UUID responseServiceUuid, UUID responseCharacteristicUuid){
        super(device, serviceUuid, characteristicUuid);
        progress = 0;
        this.responseServiceUuid = responseServiceUuid;
        this.responseCharacteristicUuid = responseCharacteristicUuid;
    }

    /**
     * Listens for responses on the same service and characteristic that it writes to.
     */
    public AwaitResponseAction(ScannedDevice device, float weight, UUID serviceUuid, UUID characteristicUuid) {
        super(device, weight,serviceUuid,characteristicUuid);
        this.responseServiceUuid = serviceUuid;
        this.responseCharacteristicUuid = characteristicUuid;
    }

    public AwaitResponseAction(ScannedDevice device, UUID serviceUuid, UUID characteristicUuid) {
        super(device, serviceUuid, characteristicUuid);
        this.responseServiceUuid = serviceUuid;
        this.responseCharacteristicUuid = characteristicUuid;
    }

    /**
     * Called for each indication on the response characteristic, on the thread that delivers it.
     * The returned value is stored for the waiting thread; null leaves the waiter blocked until
     * another response arrives or the wait expires.
     */
    public abstract ActionResult handleResponse(byte[] payload);

    /**
     * Adds a weight step and reports the running sum as a rounded percentage of getTotalWeight().
     * With the default weights the total is 156, so the header step of 30 gives round(19.2) = 19,
     * and the payload step brings the sum to 96, which gives 62. Sums above the total give values
     * over 100, which setProgress reports as 100.
     */
    public void addProgress(double progress){
        this.progress += progress;
        setProgress((float) (int) Math.round(this.progress / getTotalWeight() * 100.0d));
    }

    /**
     * Negative amounts are rejected and zero is accepted, though zero still means the 10-second
     * default in performAction. Throws IllegalStateException once call() has set started.
     */
    public void setTimeout(long timeoutMS, TimeUnit unit){
        if(timeoutMS < 0) {
            throw new IllegalArgumentException("The amount of milliseconds to" +
                    " timeout bluetoothActions has to be more than 0. Received "+timeoutMS);
        }
        if(started) {
            throw new IllegalStateException("The bluetooth activity has started already, the timeout cannot be changed at this state");
        }
        this.responseTimeout = timeoutMS;
        this.timeUnit = unit;
    }

    public void setTimeout(long timeoutMS){
        if(timeoutMS < 0) {
            throw new IllegalArgumentException("The amount of milliseconds to" +
                    " timeout bluetoothActions has to be more than 0. Received "+timeoutMS);
        }
        if(started) {
            throw new IllegalStateException("The bluetooth activity has started already, the timeout cannot be changed at this state");
        }
        this.responseTimeout = timeoutMS;
    }

    @Override
    public ActionResult performAction() {
        // The semaphore starts with no permits, so each tryAcquire waits for a release from the
        // response callback.
        final Semaphore semaphore = new Semaphore(0);
        // A one-element array lets the anonymous callback replace the result. Starting at
        // SEND_NEXT_CMD makes the loop write the first payload.
        final ActionResult[] result = {ActionResult.SEND_NEXT_CMD};
        onStart();

        addProgress(getHeaderWeight());
        // Registered before the first write, so a response to that write finds the callback
        // already in place.
        this.device.addIndicateCallback(this.responseServiceUuid, this.responseCharacteristicUuid, new Converter<byte[]>() {

            @Override
            public byte[] decode(byte[] encoded) {
                return encoded;
            }

            @Override
            public void encode(byte[] payload) {
                // Each response also adds the default weight of 30 to progress, whatever result it
                // produces.
                result[0] = handleResponse(payload);
                addProgress(getDefaultWeight());
                if(result[0] != null) {
                    semaphore.release();
                }
            }
        });

        addProgress(getPayloadWeight());

        try {
            // Each pass either writes again and waits (SEND_NEXT_CMD) or only waits
            // (PARTIAL_RESULT); a write error returns at once.
            while(result[0] == ActionResult.PARTIAL_RESULT || result[0] == ActionResult.SEND_NEXT_CMD) {
                if(result[0] == ActionResult.SEND_NEXT_CMD) {
                    byte[] payload = buildPayload();
                    try {
                        this.device.write(this.serviceUuid,this.characteristicUuid,payload);
                        onWriteComplete();
                    } catch (GattException e) {
                        handleError(e);
                        return getFailedResult();
                    }
                }
                // The default wait is 10 seconds. A positive responseTimeout replaces it together
                // with its unit; for example, setTimeout(500) waits 500 ms with the default
                // MILLISECONDS unit.
                long timeout = 10;
                TimeUnit timeUnit = defaultTimeUnit;
                if (responseTimeout > 0) {
                    timeout = responseTimeout;
                    timeUnit = this.timeUnit;
                }
                boolean released = false;
                while (!released) {
                    // A wait that expires disconnects the device and ends the action with
                    // TIMED_OUT. The wait restarts in full for every response awaited.
                    if (!semaphore.tryAcquire(timeout, timeUnit)) {
                        device.disconnect();
                        result[0] = ActionResult.TIMED_OUT;
                    } else {
                        // PARTIAL_RESULT waits again without writing; SEND_NEXT_CMD leaves the
                        // inner loop so the outer loop writes the next payload.
                        if (result[0] == ActionResult.PARTIAL_RESULT) {
                            continue;
                        } else if(result[0] == ActionResult.SEND_NEXT_CMD) {
                            break;
                        } else {
                            // Any other answer ends the action with that result.
                            addProgress(getExtraWeight());
                        }
                    }
                    released = true;
                }
            }
        } catch (InterruptedException e) {
            // An interrupted wait ends the action with FAILED.
            e.printStackTrace();
            result[0] = ActionResult.FAILED;
        }
        return result[0];
    }

    @Override
    public HashMap<UUID, List<UUID>> getCharacteristicMap() {
        // Adds the response characteristic to the entry WriteAction builds for the written one, so
        // the map lists both. When the two characteristics are the same, it appears only once.
        HashMap<UUID,List<UUID>> filter = super.getCharacteristicMap();
        List<UUID> chars = new ArrayList<>();
        if(filter.containsKey(responseServiceUuid)){
            chars = filter.get(responseServiceUuid);
        }
        if(!chars.contains(responseCharacteristicUuid)) {
            chars.add(responseCharacteristicUuid);
        }
        filter.put(responseServiceUuid,chars);
        return filter;
    }
}
