/*
 * Writes one payload, built by the subclass, to a fixed service and characteristic. It also holds
 * the pieces that other write-based actions build on: error reporting to a CompletionListener, an
 * onWriteComplete hook, the write characteristic in getCharacteristicMap, and a set of progress
 * weights whose sum is getTotalWeight.
 */
package app.action;

import app.ble.GattException;
import app.ble.ScannedDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public abstract class WriteAction extends BluetoothAction {

    /**
     * Last payload built by performAction.
     */
    public byte[] payload;
    public final UUID serviceUuid;
    public final UUID characteristicUuid;

    public WriteAction(ScannedDevice device, UUID serviceUuid, UUID characteristicUuid){
        // Uses the default weight of 40.
        super(device, 40);
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;

    }

    public WriteAction(ScannedDevice device, float weight,UUID serviceUuid, UUID characteristicUuid){
        super(device, weight);
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }

    public abstract byte[] buildPayload();

    public CompletionListener listener;

    /**
     * Result that subclasses return for GATT write errors; this class's own performAction returns
     * FAILED directly.
     */
    public ActionResult getFailedResult() {
        return ActionResult.FAILED;
    }

    /**
     * Notifies the listener, if one is set, before printing the stack trace.
     */
    public void handleError(GattException e){
        if(listener != null) {
            listener.onError();
        }
        e.getMessage();
        e.printStackTrace();
    }

    public void setListener(CompletionListener listener) {
        this.listener = listener;
    }

    public interface CompletionListener {
        public void onError();
    }

    @Override
    public ActionResult performAction() {
        // A null payload skips the write and completes without reporting progress.
        payload = buildPayload();
        if(payload != null) {
            setProgress(50);
            try {
                // Progress is 50 before the write and 100 after it; onWriteComplete runs only
                // after a write that did not throw.
                device.write(this.serviceUuid, this.characteristicUuid, this.payload);
            } catch (GattException e) {
                handleError(e);
                return ActionResult.FAILED;
            }
            setProgress(100);
            onWriteComplete();
        }
        return ActionResult.COMPLETED;
    }

    public void onWriteComplete(){
    }

    @Override
    public HashMap<UUID, List<UUID>> getCharacteristicMap() {
        // Adds the write characteristic to the base map's entry for its service, once only.
        HashMap<UUID,List<UUID>> filter = super.getCharacteristicMap();
        List<UUID> chars = new ArrayList<>();
        if(filter.containsKey(serviceUuid)){
            chars = filter.get(serviceUuid);
        }
        if(!chars.contains(characteristicUuid)) {
            chars.add(characteristicUuid);
        }
        filter.put(serviceUuid,chars);
        return filter;
    }

    public int getExtraWeight()
    {
        return 30;
    }

    public int getHeaderWeight(){
        return 30;
    }
    public int getPayloadWeight(){
        return 66;
    }

    public double getBaseWeight() {
        return getDefaultWeight();
    }

    /**
     * Sum of the base, extra, payload and header weights: 30 + 30 + 66 + 30 = 156 by default.
     * Overriding getDefaultWeight changes both the base weight here and the step
     * AwaitResponseAction adds per response.
     */
    public double getTotalWeight(){
        int headerWeight = getHeaderWeight();
        int weight = getPayloadWeight() + headerWeight;
        double total = getExtraWeight() + weight;
        return getBaseWeight() + total;
    }
    public double getDefaultWeight(){
        return 30;
    }
    public void onStart() {

    };
}
