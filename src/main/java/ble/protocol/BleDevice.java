package ble.protocol;

import android.bluetooth.BluetoothDevice;

public class BleDevice {

    private final BluetoothDevice device;
    private final Integer connectionId;
    private AdvertisementFrame session;

    public BleDevice(BluetoothDevice device, int connectionId, AdvertisementFrame session) {
        this.device = device;
        this.connectionId = connectionId;
        this.session = session;
    }

    public Integer getConnectionId() {
        return connectionId;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public AdvertisementFrame getSession() {
        return session;
    }

    public boolean isSessionOpen() {
        return session != null && session.isValidHeader();
    }

    public String getName() {
        return device.getName();
    }

    public boolean isUsable() {
        return !isSessionOpen() ||
                ((session.getCommand() == 1 || session.getCommand() == 2) && session.getProximity().isNear());
    }

}
