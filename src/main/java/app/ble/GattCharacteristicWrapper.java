/*
 * Wraps one GATT characteristic and tracks its notification subscription state. The state starts
 * as NOT_AVAILABLE and is updated either directly through setState or from a client configuration
 * descriptor passed to onDescriptorChanged. The last such descriptor is cached and can be fetched
 * through getNotificationDescriptor.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.Arrays;
import java.util.UUID;

public class GattCharacteristicWrapper {

    /**
     * Standard 16-bit Bluetooth descriptor UUIDs 0x2901 (characteristic user description) and
     * 0x2902 (client characteristic configuration), expressed in the Bluetooth base UUID.
     */
    public static final UUID USER_DESCRIPTION_UUID = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothGattCharacteristic characteristic;
    /**
     * Public and mutable; both onDescriptorChanged and setState write it.
     */
    public GattConnection.SubscriptionState state;

    // cached btGattDescriptor values
    public BluetoothGattDescriptor notificationDescriptor;

    public GattCharacteristicWrapper(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
        this.state = GattConnection.SubscriptionState.NOT_AVAILABLE;

        // Stays null until onDescriptorChanged receives a client configuration descriptor.
        notificationDescriptor = null;

        characteristic.getPermissions();
    }

    public GattConnection.SubscriptionState getState() {
        return state;
    }

    public void onDescriptorChanged(BluetoothGattDescriptor descriptor) {
        if (descriptor.getUuid().equals(USER_DESCRIPTION_UUID)) {
            byte[] value = descriptor.getValue();
        } else if (descriptor.getUuid().equals(CLIENT_CONFIG_DESCRIPTOR_UUID)) {
            // The descriptor is cached before its value is checked, so an unrecognized value still
            // replaces the cached descriptor while the state stays unchanged.
            this.notificationDescriptor = descriptor;

            final GattConnection.SubscriptionState state;

            // A null value or the disable value means not subscribed. Any value other than these
            // and the two enable values leaves the state as it was.
            if (descriptor.getValue() == null) {
                state = GattConnection.SubscriptionState.NOT_SUBSCRIBED;
            } else if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                state = GattConnection.SubscriptionState.NOT_SUBSCRIBED;
            } else if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                state = GattConnection.SubscriptionState.SUBSCRIBED_TO_NOTIFY;
            } else if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                state = GattConnection.SubscriptionState.SUBSCRIBED_TO_INDICATE;
            } else {
                return;
            }

            this.state = state;
        } else {
            // unknown descriptors are ignored
            String message = "UNKNOWN DESCRIPTOR UUID " + descriptor.getUuid().toString();
        }
    }

    /**
     * Bypasses the descriptor mapping; a later client configuration change overwrites whatever is
     * set here.
     */
    public void setState(GattConnection.SubscriptionState state) {
        this.state = state;
    }


    /**
     * Returns a fixed 255 for every characteristic without consulting the wrapped one.
     */
    public int getMaxValueLength() {
        return 255;
    }

    public UUID getUuid() { return characteristic.getUuid(); }

    public BluetoothGattCharacteristic getCharacteristic() { return characteristic; }

    public BluetoothGattDescriptor getNotificationDescriptor() { return notificationDescriptor; }


}
