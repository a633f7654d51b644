/*
 * Holds one scan result: the platform device, its RSSI and an optional parsed advertisement. From
 * the advertisement it derives whether the device speaks this protocol and whether it may be used.
 */
package ble.protocol;

import android.bluetooth.BluetoothDevice;

public class BleDevice {

    private final BluetoothDevice device;
    private final Integer rssi;
    private AdvertisementFrame advertisement;

    public BleDevice(BluetoothDevice device, int rssi, AdvertisementFrame advertisement) {
        this.device = device;
        this.rssi = rssi;
        this.advertisement = advertisement;
    }

    public Integer getRssi() {
        return rssi;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public AdvertisementFrame getAdvertisement() {
        return advertisement;
    }

    /**
     * A missing advertisement, or one whose header fails validation, counts as not bluenet.
     */
    public boolean isBluenet() {
        return advertisement != null && advertisement.isValidHeader();
    }

    public String getName() {
        return device.getName();
    }

    /**
     * Devices that are not bluenet are always usable. Bluenet devices are usable only when the
     * command is 1 or 2 and the near flag is set. isBluenet being true guarantees the
     * advertisement is non-null.
     */
    public boolean isUsable() {
        return !isBluenet() ||
                ((advertisement.getCommand() == 1 || advertisement.getCommand() == 2) && advertisement.getFlags().isNear());
    }

}
