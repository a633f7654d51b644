/*
 * Goes through each discovered service and characteristic. For those the filter admits, it reads
 * every descriptor first and then subscribes to notifications. Progress counts toward a fixed
 * budget of 20, and every characteristic takes one share, matched or not.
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

public class EnableNotifyAction extends BluetoothAction {
    // Reads the descriptors of the matching characteristics and subscribes to them; a null filter matches all of them
    public final HashMap<UUID, List<UUID>> filter;
    private static final TimeUnit timeUnit = TimeUnit.SECONDS;
    /**
     * Running progress count out of 20, set back to zero whenever performAction starts.
     */
    public int count;
    public EnableNotifyAction(ScannedDevice device) {
        super(device, 20);
        filter = null;
    }

    public EnableNotifyAction(ScannedDevice device, HashMap<UUID, List<UUID>> characteristics) {
        super(device, 20);
        filter = characteristics;
    }
    /**
     * Creates a filter that admits a single characteristic of a single service.
     */
    public EnableNotifyAction(ScannedDevice device,UUID service, UUID characteristic) {
        super(device, 20);
        filter = new HashMap<>();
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
                // With a non-null filter, an absent service admits nothing, and a service key
                // holding a null list throws NullPointerException.
                boolean readable = (filter == null || (filter.containsKey(serviceUUID) && filter.get(serviceUUID).contains(char_UUID)));
                if(readable){
                    GattCharacteristicWrapper wrapper = char_.getValue();
                    for(BluetoothGattDescriptor desc : wrapper.getCharacteristic().getDescriptors()){
                        device.readDescriptor(serviceUUID, wrapper, desc);
                    }
                    device.subscribeNotification(serviceUUID, wrapper);
                }
                // Each characteristic adds round(20 / characteristics in its service / services).
                // One service of four characteristics adds 5 each and reaches 20, or 100%. Three
                // services of two characteristics add round(3.33) = 3 each, 18 in all, or 90%.
                float charValue = 20f/characteristicCount/serviceCount;
                count += Math.round(charValue);
                // Rounding up can overshoot the budget: one service of six characteristics adds
                // round(3.33) = 3 each, 18 in all, but one service of three adds 7 each, 21, which
                // is held at 20.
                if(count > 20)
                    count = 20;
                setProgress(Math.round(((float)count)/20*100f));
            }
        }
        // COMPLETED is returned once the loops end, regardless of what the reads and subscriptions
        // returned.
        return ActionResult.COMPLETED;
    }

}
