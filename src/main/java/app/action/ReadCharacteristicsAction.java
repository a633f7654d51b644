/*
 * Goes over every discovered service and characteristic the filter admits. For each one it reads
 * all descriptors and, when the characteristic is readable, its value, handing each value to an
 * optional listener on the calling thread. Progress counts against a budget of 40.
 * getCharacteristicMap adds the filter's entries to the map the base class builds.
 */
package app.action;

import app.ble.GattCharacteristicWrapper;
import app.ble.ScannedDevice;
import util.bytes.ByteUtils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class ReadCharacteristicsAction extends BluetoothAction {
    // Reads the descriptors and readable characteristics; a null filter matches all of them

    public final HashMap<UUID, List<UUID>> filter;
    private static final TimeUnit timeUnit = TimeUnit.SECONDS;

    /**
     * Receives each value right after it is read; may be null, in which case values are not passed
     * on.
     */
    public ReadListener readListener;
    /**
     * Progress count out of 40, reset at the start of each run.
     */
    public int readCount;


    public ReadCharacteristicsAction(ScannedDevice device, UUID service, UUID characteristic) {
        super(device, 40);
        filter = new HashMap<>();
        ArrayList<UUID> list = new ArrayList<>();
        list.add(characteristic);
        filter.put(service, list);
    }

    public ReadCharacteristicsAction(ScannedDevice device, HashMap<UUID, List<UUID>> characteristics) {
        super(device, 40);
        filter = characteristics;
    }

    public ReadCharacteristicsAction(ScannedDevice device) {
        super(device, 40);
        filter = null;
    }

    public void setReadListener(ReadListener readListener) {
        this.readListener = readListener;
    }

    public interface ReadListener {
        /**
         * Receives the service UUID, the wrapper's UUID and the value the characteristic holds
         * just after readCharacteristic returns.
         */
        void onValueRead(UUID service, UUID characteristic, byte[] value);
    }

    @Override
    public ActionResult performAction() {
        int serviceCount = device.getServices().size();
        readCount = 0;
        for (Map.Entry<UUID, HashMap<UUID, GattCharacteristicWrapper>> service : device.getServices().entrySet()) {
            UUID serviceUuid = service.getKey();
            final HashMap<UUID, GattCharacteristicWrapper> characteristics = service.getValue();
            float characteristicCount = characteristics.size();
            for (Map.Entry<UUID, GattCharacteristicWrapper> characteristic : characteristics.entrySet()) {
                UUID charUuid = characteristic.getKey();
                GattCharacteristicWrapper wrapper = characteristic.getValue();
                // With a non-null filter, a service not listed matches nothing, and a service
                // mapped to a null list throws NullPointerException.
                boolean readable = (filter == null || (filter.containsKey(serviceUuid) && filter.get(serviceUuid).contains(charUuid)));
                if(readable){
                    for (BluetoothGattDescriptor descriptor : wrapper.getCharacteristic().getDescriptors()) {
                        device.readDescriptor(serviceUuid, wrapper, descriptor);
                    }
                    // The value is read only when the characteristic has the read property.
                    if ((wrapper.getCharacteristic().getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                        // The listener gets getValue() as it stands once readCharacteristic has
                        // returned.
                        device.readCharacteristic(serviceUuid, wrapper);
                        String message = "Characteristic " + charUuid.toString() + "=>" + ByteUtils.bytesToHex(wrapper.getCharacteristic().getValue());
                        if(readListener != null) {
                            readListener.onValueRead(serviceUuid, wrapper.getUuid(), wrapper.getCharacteristic().getValue());
                        }
                    }
                    else
                    {
                        new StringBuilder("Characteristic ").append(charUuid.toString()).append(" is not readable").toString();
                    }
                }


                // Each characteristic, matched or not, adds round(40 / characteristics in its
                // service / services). One service of three characteristics adds 13 each, 39 in
                // all, reported as round(97.5) = 98%.
                float charValue = 40f / characteristicCount / serviceCount;
                readCount += Math.round(charValue);
                // Caps overshoot from rounding up: one service of six characteristics adds
                // round(6.67) = 7 each, 42 in all, held at 40.
                if (readCount > 40) {
                    readCount = 40;
                }
                setProgress(Math.round(readCount / 40f * 100f));
            }
        }
        // Returns COMPLETED whenever the loops finish, whatever the reads returned.
        return ActionResult.COMPLETED;
    }

    @Override
    public HashMap<UUID, List<UUID>> getCharacteristicMap() {
        // Merges this action's filter into the base map, adding each characteristic once per
        // service. A null filter (every characteristic) adds nothing.
        HashMap<UUID,List<UUID>> filter = super.getCharacteristicMap();
        if (this.filter == null) {
            return filter;
        }
        // Lists already present in the base map are extended in place.
        for(UUID service : this.filter.keySet()) {
            List<UUID> chars = new ArrayList<>();
            if(filter.containsKey(service)){
                chars = filter.get(service);
            }
            for(UUID uuid : this.filter.get(service)) {
                // Skips duplicates, including repeats within the filter's own list.
                if(!chars.contains(uuid)) {
                    chars.add(uuid);
                }
            }
            filter.put(service,chars);
        }
        return filter;
    }
}
