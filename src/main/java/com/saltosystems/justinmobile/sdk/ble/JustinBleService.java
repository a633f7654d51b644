/*
 * A client binds to reach the service through LocalBinder, calls initialize to fetch the adapter,
 * then connect with a lock's address. Every later GATT outcome comes back through gattCallback as
 * a broadcast intent, not as a return value. On connection the callback starts service discovery
 * itself, so a client waits for the services-discovered broadcast before it reads, writes or
 * subscribes. The single bluetoothGatt field holds at most one connection: connect and close
 * replace or clear it, and while it is null the read, write and subscribe calls return false and
 * getSupportedGattServices returns null.
 */
package com.saltosystems.justinmobile.sdk.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.UUID;

import util.bytes.ByteUtils;

/**
 * Bound service doing a lock session's GATT work: connects to the lock, discovers its services,
 * reads, writes and subscribes to characteristics, and broadcasts each GATT event as a
 * com.saltosystems.bluetooth.ACTION_* intent, values as hex in EXTRA_DATA.
 */
public class JustinBleService extends Service {

    /**
     * Only ACTION_DATA_AVAILABLE intents carry EXTRA_DATA; every other broadcast passes a null
     * value.
     */
    private static final String ACTION_GATT_CONNECTED = "com.saltosystems.bluetooth.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.saltosystems.bluetooth.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_GATT_WROTE_DESCRIPTOR = "com.saltosystems.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR";
    private static final String ACTION_DATA_AVAILABLE = "com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE";
    private static final String ACTION_DATA_WRITE_FINISHED = "com.saltosystems.bluetooth.ACTION_DATA_WRITE_FINISHED";
    private static final String EXTRA_DATA = "com.saltosystems.bluetooth.EXTRA_DATA";
    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor (0x2902), which subscribe
     * writes to turn the lock's notifications or indications on or off.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Created once, so every bind returns this same binder.
     */
    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The current connection: null before connect and after close, replaced on each connect.
     */
    private BluetoothGatt bluetoothGatt;

    /**
     * The binder handed to clients; gives the service itself.
     */
    public class LocalBinder extends Binder {
        public JustinBleService getService() {
            return JustinBleService.this;
        }
    }

    /**
     * Turns GATT callbacks into broadcasts. Discovery and reads broadcast only on success;
     * characteristic and descriptor writes broadcast whatever their status.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // newState alone decides, and status is not checked; states such as connecting
            // broadcast nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED, null);
                // Discovery starts here rather than in a client; its outcome arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery broadcasts nothing, so a client waiting for it hears no answer.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Reads and notifications share ACTION_DATA_AVAILABLE, so a receiver can't tell
                // them apart from the intent.
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // No status here: every change the lock sends goes out.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Sent for every status and without the value, so a receiver only learns that the
            // write ended.
            broadcastUpdate(ACTION_DATA_WRITE_FINISHED, null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Also sent for every status, whether enabling or disabling.
            broadcastUpdate(ACTION_GATT_WROTE_DESCRIPTOR, null);
        }
    };

    /**
     * A null value leaves EXTRA_DATA out of the intent entirely.
     */
    private void broadcastUpdate(String action, byte[] value) {
        Intent intent = new Intent(action);
        if (value != null) {
            intent.putExtra(EXTRA_DATA, ByteUtils.bytesToHex(value));
        }
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Initializes the service; false when the device has no Bluetooth adapter.
     */
    public boolean initialize() {
        // When getSystemService gives null the adapter is null too, so initialize returns false
        // and connect returns false afterwards.
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * Ends the session's connection and releases it.
     */
    public void release() {
        // Disconnect must come first: close nulls the field, and a disconnect after it would do
        // nothing.
        disconnect();
        close();
    }

    /**
     * Connects to the lock at that address; the outcome comes as a broadcast.
     */
    public boolean connect(String address) {
        // Needs a prior initialize that returned true, since the adapter stays null until then.
        if (bluetoothAdapter == null || address == null) {
            return false;
        }
        // An earlier connection is closed and dropped first, keeping at most one GATT client.
        close();
        // autoConnect false asks for a direct attempt. A non-null result only means the attempt
        // started; the link is confirmed by ACTION_GATT_CONNECTED.
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        return bluetoothGatt != null;
    }

    /**
     * Keeps bluetoothGatt set so close can still release it; ACTION_GATT_DISCONNECTED follows.
     */
    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null, not an empty list, when there is no connection.
        return bluetoothGatt == null ? null : bluetoothGatt.getServices();
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Short-circuit order reaches the GATT call only with both a connection and a
        // characteristic; the value arrives later in ACTION_DATA_AVAILABLE.
        return bluetoothGatt != null && characteristic != null && bluetoothGatt.readCharacteristic(characteristic);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The characteristic must already hold the bytes to send; the end arrives as
        // ACTION_DATA_WRITE_FINISHED.
        return bluetoothGatt != null && characteristic != null && bluetoothGatt.writeCharacteristic(characteristic);
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        return subscribe(characteristic, enabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public boolean setCharacteristicIndication(BluetoothGattCharacteristic characteristic, boolean enabled) {
        return subscribe(characteristic, enabled, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    /**
     * Turns the characteristic's notifications or indications on or off, locally and in the lock's
     * client configuration descriptor.
     */
    private boolean subscribe(BluetoothGattCharacteristic characteristic, boolean enabled, byte[] value) {
        // Local registration comes first; if it fails, nothing is written to the lock.
        if (bluetoothGatt == null || characteristic == null
                || !bluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        // Without the descriptor nothing is written, though the local registration above stays in
        // place.
        if (descriptor == null) {
            return false;
        }
        // Turning off always writes the disable value: setCharacteristicIndication(c, false)
        // writes DISABLE_NOTIFICATION_VALUE, just as the notification path does.
        descriptor.setValue(enabled ? value : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // True only means the write started; ACTION_GATT_WROTE_DESCRIPTOR marks its end.
        return bluetoothGatt.writeDescriptor(descriptor);
    }
}
