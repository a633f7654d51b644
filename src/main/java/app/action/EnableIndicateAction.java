/*
 * Walks every service and characteristic the device has discovered. For each one the filter
 * admits, it reads all of its descriptors and then subscribes to its indications. Progress is a
 * running count against a budget of 20, with one share per characteristic whether or not that
 * characteristic matched.
 */
package app.action;

import app.ble.GattCharacteristicWrapper;
import app.ble.ScannedDevice;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class EnableIndicateAction extends BluetoothAction {
    // Reads the descriptors of the matching characteristics and subscribes to them; a null filter matches all of them
    public final HashMap<UUID, List<UUID>> filter;
    private static final TimeUnit timeUnit = TimeUnit.SECONDS;
    /**
     * Progress count out of 20, reset at the start of each run.
     */
    public int count;
    public EnableIndicateAction(ScannedDevice device) {
        super(device, 20);
        filter = null;
    }

    public EnableIndicateAction(ScannedDevice device, HashMap<UUID, List<UUID>> characteristics) {
        super(device, 20);
        this.filter = characteristics;
    }
    /**
     * Builds a filter holding one characteristic of one service.
     */
    public EnableIndicateAction(ScannedDevice device,UUID service, UUID characteristic) {
        super(device, 20);
        this.filter = new HashMap<>();
        ArrayList<UUID> list = new ArrayList<>();
        list.add(characteristic);
        filter.put(service, list);
    }
    @Override
    public ActionResult performAction() {
        int serviceCount = device.getServices().size();
        count = 0;
        for(Map.Entry<UUID, HashMap<UUID, GattCharacteristicWrapper>> service : device.getServices().entrySet()){
            UUID serviceUUID = service.getKey();
            HashMap<UUID, GattCharacteristicWrapper> characteristics = service.getValue();
            float characteristicCount = characteristics.size();
            for(Map.Entry<UUID, GattCharacteristicWrapper> char_ : characteristics.entrySet()){
                UUID char_UUID = char_.getKey();
                // A service missing from a non-null filter matches nothing; a service mapped to a
                // null list throws NullPointerException.
                boolean readable = (filter == null || (filter.containsKey(serviceUUID) && filter.get(serviceUUID).contains(char_UUID)));
                if(readable){
                    GattCharacteristicWrapper wrapper = char_.getValue();
                    for(BluetoothGattDescriptor desc : wrapper.getCharacteristic().getDescriptors()){
                        device.readDescriptor(serviceUUID, wrapper, desc);
                    }
                    device.subscribeIndication(serviceUUID, wrapper);
                }
                // Each characteristic adds round(20 / characteristics in its service / services).
                // Two services of three characteristics add 3 each, 18 in all, so progress ends at
                // 90%. One service of 50 characteristics adds round(0.4) = 0 each, so progress
                // stays at 0.
                float charValue = 20f/characteristicCount/serviceCount;
                count += Math.round(charValue);
                // Rounding up can pass the budget: one service of three characteristics adds 7
                // each, 21 in all, capped to 20.
                if(count > 20)
                    count = 20;
                setProgress(Math.round(((float)count)/20*100f));
            }
        }
        // Returns COMPLETED whenever both loops finish, whatever the reads and subscriptions did.
        return ActionResult.COMPLETED;
    }
}
