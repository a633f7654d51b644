package ble.protocol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

import exceptions.ScanException;

/**
 * Base of the LE scanners: each advert heard becomes a {@link BleDevice}, and the usable ones go to
 * the scanner's callback.
 */
abstract class BaseScanner {

    /** The GATT service of the Salto locks, whose characteristics the sessions use. */
    private static final UUID LOCK_SERVICE = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17");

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

    public abstract void startScan() throws ScanException;

    public abstract void stopScan();

    protected void onDeviceFound(int rssi, BluetoothDevice device, byte[] scanRecord) {
        AdvertisementFrame frame = findFrame(scanRecord);
        BleDevice found = new BleDevice(device, rssi, frame);
        // Only locks are reported: a BLUEnet advert carries the Salto frame, a legacy one lists the
        // lock service.
        boolean lock = frame != null && frame.isValidHeader() || listsLockService(scanRecord);
        if (callback != null && lock && found.isUsable()) {
            callback.onResult(found);
        }
    }

    /**
     * Whether a list of 128-bit service UUIDs in the record (AD types 0x06, 0x07) holds the lock
     * service, which goes on the air least significant byte first.
     */
    private static boolean listsLockService(byte[] record) {
        for (int i = 0; i + 1 < record.length && record[i] != 0; i += (record[i] & 0xFF) + 1) {
            int end = Math.min(record.length, i + 1 + (record[i] & 0xFF));
            for (int at = i + 2; (record[i + 1] == 0x06 || record[i + 1] == 0x07) && at + 16 <= end; at += 16) {
                ByteBuffer uuid = ByteBuffer.wrap(record, at, 16).order(ByteOrder.LITTLE_ENDIAN);
                if (uuid.getLong() == LOCK_SERVICE.getLeastSignificantBits() && uuid.getLong() == LOCK_SERVICE.getMostSignificantBits()) {
                    return true;
                }
            }
        }
        return false;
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
