package app.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import util.bytes.ByteUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gatt callback that keeps the discovered services and dispatches characteristic
 * and descriptor events to the registered listeners and waiters.
 */
public class GattConnection extends BluetoothGattCallback {

    /**
     * Standard 16-bit UUID 0x2902 of the Client Characteristic Configuration Descriptor, written
     * out on the Bluetooth base UUID.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString(
            "00002902-0000-1000-8000-00805f9b34fb");

    /**
     * ORs the two CCCD values byte by byte: {0x01,0x00} | {0x02,0x00} = {0x03,0x00}, which turns
     * on both notifications and indications.
     */
    public static final byte[] NOTIFY_AND_INDICATE_VALUE = new byte[] {
            (byte) (BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0] | BluetoothGattDescriptor.ENABLE_INDICATION_VALUE[0]),
            (byte) (BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[1] | BluetoothGattDescriptor.ENABLE_INDICATION_VALUE[1])
    };

    public static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Each instance takes the next counter value, so tags read BLEConnection[0], BLEConnection[1],
     * and so on.
     */
    public final String tag = "BLEConnection[" + instanceCounter.getAndIncrement() + "]";

    /**
     * Map for Characteristics and Descriptor read waiters.
     * Map of Service UUID's, which contain a map of Characteristic UUID's, which contain a read waiter
     */
    public final HashMap<UUID,HashMap<UUID,ReadWaiter>> characteristicWaiters = new HashMap<>();

    /**
     * Map for subscription listeners. (Descriptors changing value)
     * Map of Service UUID's, which contain a map of Characteristic UUID's, which contain a subscription listener
     */
    public final HashMap<UUID, HashMap<UUID, SubscriptionListener>> subscriptionListeners = new HashMap<>();


    /**
     * Map for Characteristic write waiters
     * Map of Service UUID's, which contain a map of Characteristic UUID's, which conatin a write waiter.
     */
    public final HashMap<UUID,HashMap<UUID,WriteWaiter>> writeWaiters = new HashMap<>();


    /**
     * Listener which will be called when services are discovered.
     */
    public ServicesDiscoveredListener servicesListener = null;

    /**
     * Listener which will be called when mtu is changed (LOLLIPOP onwards)
     */
    public MtuListener mtuListener = null;

    /**
     * Listener which will be called if we disconnect.
     */
    public DisconnectListener disconnectListener = null;

    /**
     * Notification listener
     */
    public NotificationListener notificationListener;

    /**
     * Time the connection was established.
     */
    public long connectStartTime;

    /**
     * Auto-connect flag the connection was asked for.
     */
    public boolean autoConnect;

    /**
     * Priority requested once connected
     */
    public ScannedDevice.Priority connectionPriority;

    /**
     * Map of services in the gatt connection
     */
    public HashMap<UUID, HashMap<UUID, GattCharacteristicWrapper>> services = null;

    /**
     * Bluetooth services we expect to have available.
     */
    public HashMap<UUID, List<UUID>> expectedServices;

    /**
     * Number of discover attempts.
     */
    public int discoverRetries = 0;

    /**
     * MTU, defaults to 23 (included Header/ Protocol bytes) unless it changes in the onMtuChanged callback.
     */
    public int mtu = 23;

    /**
     * Flag for connections pending a Gatt refresh action.
     */
    public boolean refreshPending = false;

    /**
     * Gatt LE link.
     */
    public BluetoothGatt gatt = null;

    /**
     * Waits with no timeout, so the only BleException in writeCharacteristicTimed, the timeout
     * one, is never thrown here. Blocks until onCharacteristicWrite arrives for this
     * characteristic, unless the stack refuses the write (GattException).
     */
    public final int writeCharacteristic(UUID sUUID, UUID cUUID, byte[] value) throws GattException {
        try {
            return writeCharacteristicTimed(sUUID, cUUID, value, null);
        } catch (BleException e) {  // never happens :)
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * Blocks until onCharacteristicWrite releases the waiter and returns the reported status,
     * where GATT_SUCCESS is 0. Returns -1 if interrupted before a status arrives. The timeout is
     * in milliseconds, and null waits forever; a write the stack refuses throws GattException.
     * Precondition: services was filled by onServicesDiscovered; while it is still null the
     * lookup throws NullPointerException.
     */
    public final int writeCharacteristicTimed(UUID sUUID, UUID cUUID, byte[] value, Integer timeout) throws GattException, BleException {

        // Starts with no permits, so acquiring waits for the release from onCharacteristicWrite.
        final Semaphore semaphore = new Semaphore(0);
        // A one-element array lets the anonymous waiter store the status. -1 remains if nothing
        // was stored.
        final int[] writeStatus = new int[]{-1};


        boolean serviceFound = services.containsKey(sUUID);
        boolean characteristicFound = false;
        if(serviceFound) {
            HashMap<UUID, GattCharacteristicWrapper> cMap = services.get(sUUID);
            if (cMap != null) {
                characteristicFound = cMap.containsKey(cUUID);
            }
            if (characteristicFound) {
                GattCharacteristicWrapper w = cMap.get(cUUID);

                // Keep our reference
                final BluetoothGattCharacteristic characteristic = w.getCharacteristic();

                /*
                 * Set the Write Type so if it's write no response or write request, a non-permitted event doesn't happen.
                 * The property bit is taken at the enum's ordinal.
                 */
                if (((characteristic.getProperties() >> CharacteristicProperty.WRITE.ordinal()) & 0x1) != 0) {
                    // WRITE.ordinal() is 3, so this tests bit 0x8. WRITE_NO_RESPONSE.ordinal() is
                    // 2, so the next test checks 0x4. Write with response wins when both bits are
                    // set. With neither bit set, the write type is left as it was.
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                } else if (((characteristic.getProperties() >> CharacteristicProperty.WRITE_NO_RESPONSE.ordinal()) & 0x1) != 0) {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                }

                // Set the new value
                characteristic.setValue(value);


                /*
                 * Create a write waiter so we can keep a reference to the semaphore and write status.
                 * We must put it in the map before we do the write, as the event can be called before the write functions returns.
                 */
                GattConnection.WriteWaiter waiter = new GattConnection.WriteWaiter() {
                    @Override
                    public void setStatus(int status) {
                        writeStatus[0] = status;
                    }

                    @Override
                    public void release() {
                        semaphore.release();
                    }
                };

                HashMap<UUID,WriteWaiter> waitersByCharacteristic = null;

                if(writeWaiters.containsKey(sUUID)) {
                    waitersByCharacteristic = writeWaiters.get(sUUID);
                }

                if(waitersByCharacteristic == null) {
                    waitersByCharacteristic = new HashMap<>();
                    writeWaiters.put(sUUID, waitersByCharacteristic);
                }

                // Replaces any waiter already registered for this characteristic, so only the
                // latest write's waiter gets released.
                waitersByCharacteristic.put(cUUID,waiter);

                // Trigger the write to the remote peripheral. A write the stack refuses gets no
                // callback, so it fails here instead of waiting.
                if (!gatt.writeCharacteristic(characteristic)) {
                    throw new GattException("Writing characteristic " + sUUID.toString() + "/" + cUUID.toString() + " refused");
                }

                try {
                    if (timeout == null) { // Wait forever
                        semaphore.acquire();
                    } else {
                        if (!semaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                            semaphore.release();
                            throw new BleException("Writing characteristic " + sUUID.toString() + "/" + cUUID.toString() + " timeout");
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }   // end characteristic found
        } // end service found
        // Also reached after a completed write. It throws only when a lookup failed, and the
        // service failure is reported first.
        if (!serviceFound || !characteristicFound) {
            String reason = "";
            if(!serviceFound) {
                reason = "Service " + sUUID + " could not be found on device";
            } else if(!characteristicFound) {
                reason = "Characteristic " + cUUID + " could not be found on service " + sUUID;
            }
            throw new AttributeNotFoundException(reason);
        }
        return writeStatus[0];
    }

    /**
     * Triggers a Gatt Refresh (async) this clears the cache and rebuilds the Gatt table, pausing here would cause synchronization issues
     */
    public final void refreshGatt() {
        // Does nothing before the first onServicesDiscovered has stored gatt.
        if (gatt != null && gatt.getDevice() != null) {
            refreshDeviceCache(gatt);
            // The discovery that follows reaches onServicesDiscovered with the same gatt, so it is
            // not taken as a first connection and does not refresh again.
            gatt.discoverServices();
        }

    }

    /**
     * Invoked when a characteristic value has been read, or a notification has been received.
     */
    public final void dispatchCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        // Matches on exact service and characteristic UUID. The waiter stays registered and
        // receives every later value as well.
        if(characteristicWaiters.containsKey(characteristic.getService().getUuid())) {
            HashMap<UUID,ReadWaiter> m = characteristicWaiters.get(characteristic.getService().getUuid());
            if(m.containsKey(characteristic.getUuid())) {
                ReadWaiter w = m.get(characteristic.getUuid());
                byte[] value = characteristic.getValue();
                w.dispatch(value);
            }
        }

        // Gets every read result and notification, whether or not a waiter matched.
        if(notificationListener != null) {
            notificationListener.onNotification(
                    characteristic.getService().getUuid(),
                    characteristic.getUuid(),
                    characteristic.getValue());
        }
    }

    /**
     * Invoked when a descriptor value has been read or written.
     */

    public void dispatchDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        // Triggers the subscriptionChanged event
        BluetoothGattCharacteristic c = descriptor.getCharacteristic();
        // Null, the disable value {0x00,0x00} and any unrecognised value all end up as
        // NOT_SUBSCRIBED.
        SubscriptionState state = SubscriptionState.NOT_SUBSCRIBED;
        // Nothing happens, including the wrapper state update, unless a listener is registered for
        // this characteristic.
        if (subscriptionListeners.containsKey(c.getService().getUuid())) {
            HashMap<UUID, SubscriptionListener> subscriptionListenerHashMap = subscriptionListeners.get(c.getService().getUuid());


            if (subscriptionListenerHashMap.containsKey(c.getUuid())) {


                if (descriptor.getValue() == null) {
                    state = SubscriptionState.NOT_SUBSCRIBED;
                } else if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    state = SubscriptionState.SUBSCRIBED_TO_NOTIFY;
                } else if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                    state = SubscriptionState.SUBSCRIBED_TO_INDICATE;
                } else if (descriptor.getValue().length > 0 && descriptor.getValue()[0] == (BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0] | BluetoothGattDescriptor.ENABLE_INDICATION_VALUE[0])) {
                    state = SubscriptionState.SUBSCRIBED_TO_NOTIFY_AND_INDICATE;
                }
                // Keeps the cached wrapper state the same as the state reported to the listener.
                if(services.containsKey(c.getService().getUuid())) {
                    HashMap<UUID,GattCharacteristicWrapper> service = services.get(c.getService().getUuid());
                    if(service.containsKey(c.getUuid())) {
                        GattCharacteristicWrapper wrapper = service.get(c.getUuid());
                        wrapper.setState(state);
                    }
                }
                subscriptionListenerHashMap.get(c.getUuid()).onSubscriptionChanged(gatt, state);
            }
        }
    }

    /**
     * Creates the per-service map on first use. A second listener for the same characteristic
     * replaces the first.
     */
    public final void putSubscriptionListener(UUID sUUID, UUID characteristicUUID, SubscriptionListener subscriptionListener) {
        HashMap<UUID, SubscriptionListener> m = null;
        if(subscriptionListeners.containsKey(sUUID)) {
            m = subscriptionListeners.get(sUUID);
        } else {
            m = new HashMap<>();
            subscriptionListeners.put(sUUID, m);
        }
        m.put(characteristicUUID, subscriptionListener);
    }

    /**
     * Creates the per-service map on first use. A second waiter for the same characteristic
     * replaces the first.
     */
    public final void putReadWaiter(UUID sUUID, UUID characteristicUUID, ReadWaiter waiter) {
        HashMap<UUID,ReadWaiter> m = null;
        if(characteristicWaiters.containsKey(sUUID)) {
            m = characteristicWaiters.get(sUUID);
        } else {
            m = new HashMap<>();
            characteristicWaiters.put(sUUID, m);
        }

        m.put(characteristicUUID, waiter);
    }

    /**
     * Set Notify to on or off.
     * @param enabled
     */
    public void setNotify(UUID sUUID, UUID cUUID, boolean enabled) {
        // Turning it off writes {0x00,0x00}, which clears indications too.
        writeCccd(sUUID, cUUID,
                enabled
                        ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    /**
     * Request MTU change.
     * @param mtu
     * @return false if action is not available.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean requestMtu(int mtu) {
        // Returns false below API 21 without calling into the stack.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        return gatt.requestMtu(mtu);
    }

    /**
     * Forces a refresh of the device's Gatt cache through the hidden refresh method.
     */
    public final boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // Looked up by name through reflection. Any exception, such as a missing method or a
            // failed invoke, gives false.
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                boolean bool = (Boolean) refresh.invoke(gatt);
                "bool: ".concat(String.valueOf(bool));
                return bool;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Set Notify AND Indicate to on or off.
     * @param enabled
     */
    public void setNotifyEnabled(UUID sUUID, UUID cUUID, boolean enabled) {
        writeCccd(sUUID, cUUID,
                enabled
                        ? NOTIFY_AND_INDICATE_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    /**
     * Does nothing when the service or characteristic is unknown. The descriptor write finishes
     * asynchronously and is reported through onDescriptorWrite.
     */
    public final void writeCccd(UUID sUUID, UUID cUUID, byte[] value) {
        boolean serviceFound = services.containsKey(sUUID);

        if(serviceFound) {
            HashMap<UUID, GattCharacteristicWrapper> cMap = services.get(sUUID);
            if (cMap != null) {
                if(cMap.containsKey(cUUID)) {
                    GattCharacteristicWrapper c = cMap.get(cUUID);
                    BluetoothGattCharacteristic characteristic = c.getCharacteristic();
                    // Local delivery is on for any value other than the disable value, so notify,
                    // indicate and both all turn it on.
                    gatt.setCharacteristicNotification(characteristic,!Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE));
                    BluetoothGattDescriptor descriptor =
                            characteristic.getDescriptor(CLIENT_CONFIG_UUID);
                    descriptor.setValue(value);
                    gatt.writeDescriptor(descriptor);
                }
            }
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        "onCharacteristicChanged ".concat(characteristic.getUuid().toString()).concat("=>").concat(ByteUtils.bytesToHex(characteristic.getValue()));
        dispatchCharacteristic(gatt, characteristic);
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        dispatchCharacteristic(gatt, characteristic);
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if(status != BluetoothGatt.GATT_SUCCESS) {
            "ERROR WRITING CHARACTERISTIC ".concat(String.valueOf(status));
        }

        // The written value also goes to any read waiter registered for this characteristic.
        if(characteristicWaiters.containsKey(characteristic.getService().getUuid())) {
            HashMap<UUID,ReadWaiter> m = characteristicWaiters.get(characteristic.getService().getUuid());
            if(m.containsKey(characteristic.getUuid())) {
                ReadWaiter w = m.get(characteristic.getUuid());
                byte[] value = characteristic.getValue();
                w.dispatch(value);
            }
        }

        if(writeWaiters.containsKey(characteristic.getService().getUuid())) {
            HashMap<UUID,WriteWaiter> m = writeWaiters.get(characteristic.getService().getUuid());
            if(m.containsKey(characteristic.getUuid())) {
                WriteWaiter w = m.get(characteristic.getUuid());
                // The status is stored before the release, so the woken writer returns it rather
                // than -1.
                w.setStatus(status);
                w.release();
            }
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {


        super.onConnectionStateChange(gatt, status, newState);

        "STATUS ".concat(String.valueOf(status)).concat(" NEW STATE ").concat(String.valueOf(newState));

        if(newState == BluetoothProfile.STATE_CONNECTED) {
            this.connectStartTime = System.currentTimeMillis();
            if(status == BluetoothGatt.GATT_SUCCESS) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int priority;
                    // Requires API 21. Unlisted priorities fall back to HIGH.
                    switch (this.connectionPriority) {
                        case HIGH:
                            priority = BluetoothGatt.CONNECTION_PRIORITY_HIGH;
                            break;
                        case MEDIUM:
                            priority = BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
                            break;
                        case LOW:
                            priority = BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER;
                            break;
                        default:
                            priority = BluetoothGatt.CONNECTION_PRIORITY_HIGH;
                            break;
                    }
                    gatt.requestConnectionPriority(priority);
                }
                gatt.discoverServices();
                // Reset on every successful connection, so the discovery retries count per
                // connection.
                this.discoverRetries = 0;
            } else {
                "Connection could not start, error ".concat(String.valueOf(status));
                gatt.disconnect();
            }
        } else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Zero means this object never saw a connection, so no duration is computed.
            if(this.connectStartTime > 0) {
                long connTime = System.currentTimeMillis() - this.connectStartTime;
                "Disconnected conn time: '".concat(String.valueOf(connTime)).concat("'ms");
            }
            // Closed before the listener runs, so the listener receives a gatt that can no longer
            // be used for operations.
            gatt.close();
            if(this.disconnectListener != null) {
                this.disconnectListener.onDisconnected(gatt);
            }
        }

    }

    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
        dispatchDescriptor(gatt, descriptor);
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        dispatchDescriptor(gatt, descriptor);
    }

    /**
     * MTU change callback, stores the new mtu and notifies the mtu listener.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        // Stored whatever the status. With the default of 23, an ATT payload is 20 bytes after the
        // 3-byte header.
        this.mtu = mtu;
        if (mtuListener != null) {
            mtuListener.onMtu(mtu);
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        // A gatt object different from the stored one marks the first discovery on this link.
        // Discoveries started by refreshGatt see the same object.
        boolean firstConnection = this.gatt != gatt;

        if(firstConnection) {
            this.gatt = gatt;
            // With refreshPending set, the first result is discarded and a cache refresh plus a
            // new discovery starts instead.
            if(refreshPending) {
                refreshGatt();
                return;
            }
        }

        // Replaced even on failure, so after a failed discovery every lookup misses and writes
        // throw AttributeNotFoundException.
        services = new HashMap<>();

        if(status == BluetoothGatt.GATT_SUCCESS) {
            "SERVICES DISCOVERED in ".concat(String.valueOf(System.currentTimeMillis() - this.connectStartTime)).concat("'ms");
            HashMap<UUID,GattCharacteristicWrapper> characteristics;
            for(BluetoothGattService service : gatt.getServices()) {
                characteristics = new HashMap<>();
                "SERVICE ".concat(String.valueOf(service.getUuid()));
                for(BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    "\tCHARACTERISTIC ".concat(String.valueOf(characteristic.getUuid()));
                    characteristics.put(characteristic.getUuid(), new GattCharacteristicWrapper(characteristic));
                }
                services.put(service.getUuid(), characteristics);
            }

            // The discovered services must contain every expected service and characteristic, otherwise refresh again.
            if(expectedServices != null && firstConnection && !refreshPending) {
                // Checked only on the first discovery, so each gatt is refreshed at most once. If
                // items are still missing after that refresh, onServicesReady is called anyway.
                for(UUID sUUID : expectedServices.keySet()) {
                    if (!services.containsKey(sUUID)) {
                        "Called refresh services missing service '".concat(String.valueOf(sUUID)).concat("'");
                        refreshGatt();
                        return;
                    }
                    for(UUID cUUID : expectedServices.get(sUUID)) {
                        if(!services.get(sUUID).containsKey(cUUID)) {
                            "Called refresh services missing characteristic '".concat(String.valueOf(sUUID)).concat("/").concat(String.valueOf(cUUID)).concat("'");
                            refreshGatt();
                            return;
                        }
                    }
                }
            }
            if(this.servicesListener != null) {
                this.servicesListener.onServicesReady(gatt);
            }
        } else if(this.discoverRetries++ < 2) {
            "Could not discover services ERROR ".concat(String.valueOf(status)).concat(" launching request again");
            // The retries run with discoverRetries at 0 and 1, and the third failure disconnects.
            // The sleep blocks the callback thread for 1 ms.
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            gatt.discoverServices();
        } else {
            "Could not discover services ERROR ".concat(String.valueOf(status)).concat(" disconnecting");
            // servicesListener is never called on this path. Closing unregisters the callback, so
            // no disconnection callback follows: the disconnect listener is told here.
            gatt.disconnect();
            gatt.close();
            if(this.disconnectListener != null) {
                this.disconnectListener.onDisconnected(gatt);
            }

        }
    }

    /**
     * Listener for onMtu event  callback (LOLLIPOP ONWARDS)
     */
    public interface MtuListener {
        void onMtu(int mtu);
    }

    /**
     * Listener for disconnect event
     */
    public interface DisconnectListener {
        void onDisconnected(BluetoothGatt gatt);
    }

    /**
     * Listener for services discovered event
     */
    public interface ServicesDiscoveredListener {
        /**
         * Called when the expected {@link HashMap} of discovered services and characteristics match the expected list.
         * @param gatt Bluetooth gatt callback.
         */
        void onServicesReady(BluetoothGatt gatt);
    }

    /**
     * Listener for notifications
     */
    public interface NotificationListener {
        void onNotification(UUID sUUID, UUID cUUID, byte[] value);
    }

    /**
     * Listener for subscription changed events
     */
    public interface SubscriptionListener {
        void onSubscriptionChanged(BluetoothGatt gatt, SubscriptionState state);
    }

    /**
     * Waiter notified when a characteristic value has been read or written.
     */
    public interface ReadWaiter {
        void dispatch(byte[] bytes);
    }

    /**
     * Waiter for the status of a characteristic write, released when the write completes.
     */
    public interface WriteWaiter {
        void setStatus(int status);

        void release();
    }


    /**
     * States of a {@link BluetoothGattDescriptor}
     */
    public enum SubscriptionState {
        NOT_SUBSCRIBED,
        SUBSCRIBED_TO_NOTIFY,
        SUBSCRIBED_TO_INDICATE,
        SUBSCRIBED_TO_NOTIFY_AND_INDICATE,
        NOT_AVAILABLE
    };

    /**
     * Properties assigned to a characteristic (to determine the actions a device may be able to do with the characteristic value)
     * broadcast,read,write_no_response,write, notify, indicate, signed_write, extended_props
     */
    public enum CharacteristicProperty {

        /**
         * Permits broadcasts of the Characteristic Value using Server Characteristic Configuration Descriptor. If set, the Server Characteristic Configuration Descriptor shall exist.
         */
        BROADCAST           (0x1),

        /**
         * Permits reads of the Characteristic Value
         */
        READ                (0x2),

        /**
         * Permit writes of the Characteristic Value without response.
         */
        WRITE_NO_RESPONSE   (0x4),

        /**
         * If set, permit writes of the Characteristic Value with response.
         */
        WRITE               (0x8),

        /**
         * Permit notifications of a Characteristic Value without acknowledgment. If set, the Client Characteristic Configuration Descriptor shall exist.
         */
        NOTIFY              (0x10),

        /**
         *  If set, permit indications of a Characteristic Value with acknowledgment. If set, the Client Characteristic Configuration Descriptor shall exist.
         */
        INDICATE            (0x20),

        /**
         * If set, permit signed writes of the Characteristic Value. If set, the Client Characteristic Configuration Descriptor shall exist.
         */
        SIGNED_WRITE        (0x40),

        /**
         * If set, additional characteristic properties are defined in the Characteristic Extended Properties Descriptor
         */
        EXTENDED_PROPS      (0x80);

        /**
         * The value is discarded. writeCharacteristicTimed uses ordinal() as the bit index, which
         * matches these values only while the constants keep this order: BROADCAST 0 gives 0x1,
         * through EXTENDED_PROPS 7 giving 0x80.
         */
        CharacteristicProperty(int value) {}
    }

}
