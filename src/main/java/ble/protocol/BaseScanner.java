package ble.protocol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.Arrays;

import exceptions.ScanException;

/**
 * Base of the LE scanners: each advert heard becomes a {@link BleDevice}, and the usable ones go to
 * the scanner's callback.
 */
abstract class BaseScanner {

    protected final BluetoothManager bluetoothManager;

    protected final BluetoothAdapter bluetoothAdapter;

    /**
     * Set by {@link BleClient}; called on the thread that delivers the adverts.
     */
    BleClient.Callback callback;

    /**
     * Throws 400 when the device has no Bluetooth adapter.
     */
    BaseScanner(Context context, BluetoothManager manager) throws ScanException {
        this.bluetoothManager = manager;
        this.bluetoothAdapter = manager == null ? null : manager.getAdapter();
        if (bluetoothAdapter == null) {
            throw new ScanException(400);
        }
    }

    public abstract void startScan();

    public abstract void stopScan();

    protected void onDeviceFound(int rssi, BluetoothDevice device, byte[] scanRecord) {
        BleDevice found = new BleDevice(device, rssi, findFrame(scanRecord));
        if (callback != null && found.isUsable()) {
            callback.onResult(found);
        }
    }

    /**
     * The record's manufacturer-specific data (AD type 0xFF), company id included, or null.
     */
    private static AdvertisementFrame findFrame(byte[] record) {
        for (int i = 0; i + 1 < record.length && record[i] != 0; i += (record[i] & 0xFF) + 1) {
            int end = i + 1 + (record[i] & 0xFF);
            if (record[i + 1] == (byte) 0xFF && end - (i + 2) >= 5 && end <= record.length) {
                return new AdvertisementFrame(Arrays.copyOfRange(record, i + 2, end));
            }
        }
        return null;
    }
}
