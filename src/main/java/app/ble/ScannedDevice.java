/*
 * Wraps one BLE peripheral, found by a scan or built from an address, holding its RSSI, raw
 * advertising record and connection state, and drives a GattConnection for it. connect() sets the
 * state to CONNECTING, builds a new GattConnection and wires its notification, services-ready,
 * disconnect and MTU callbacks back into this object's listener fields and converter maps, then
 * opens the GATT link. The services-ready callback promotes the state to CONNECTED. The read,
 * subscribe and disconnect helpers block the calling thread on a semaphore until the matching GATT
 * callback releases it or a timeout passes, so they belong off the main thread. Instances pass
 * between components as a Parcelable carrying only the device, RSSI and scan record.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import app.action.ActionTask;
import app.action.DefaultActionTask;
import app.action.ResultActionTask;

/**
 * Wrapper class, which will have all necessary information about device.
 */

public class ScannedDevice implements Parcelable {

    /**
     * Unit for every semaphore wait in this class, so the 1500 and 30000 timeouts below are
     * milliseconds.
     */
    public static final TimeUnit timeUnit = TimeUnit.MILLISECONDS;
    /**
     * Rebuilds an instance through the Parcel constructor, which reads fields in the order
     * writeToParcel wrote them.
     */
    public final static ScannedDevice.Creator<ScannedDevice> CREATOR = new ScannedDevice.Creator<ScannedDevice>() {
        @Override
        public ScannedDevice createFromParcel(Parcel source) {
            return new ScannedDevice(source);
        }

        @Override
        public ScannedDevice[] newArray(int size) {
            return new ScannedDevice[size];
        }
    };
    public final BluetoothDevice device;
    /**
     * Converters keyed by service UUID, then characteristic UUID. The notification listener
     * installed by connect() looks up incoming values here, and access is synchronized on the map
     * itself.
     */
    public final HashMap<UUID, HashMap<UUID, Converter>> notifyCallbacks = new HashMap<>();
    /**
     * Same layout and locking as notifyCallbacks, filled by addIndicateCallback. An incoming value
     * is checked against both maps, so a pair registered in each has both converters run.
     */
    public final HashMap<UUID, HashMap<UUID, Converter>> indicateCallbacks = new HashMap<>();
    /**
     * Signed dBm value; -128 when the instance is built from an address alone.
     */
    public int rssi;
    public byte[] scanRecord;
    /**
     * Set by the scan constructor and setLastSeen; stays null for address-built and parcel-built
     * instances.
     */
    public Date lastSeen;
    /**
     * Becomes CONNECTING in connect(), CONNECTED in onConnected(), and DISCONNECTED on a
     * disconnect callback or at the end of disconnect().
     */
    public State state = State.DISCONNECTED;
    public StateListener stateListener;
    public ConnectListener connectListener;
    public DisconnectListener disconnectListener;
    public MtuListener mtuListener;
    /**
     * Null until connect() runs. The write, read, subscribe, getServices and getMtu methods all
     * dereference it, so they require a prior connect().
     */
    public GattConnection connection;

    /**
     * Linear inverse of rssiFromDistance: rssi -73 gives len 34, and 34 / 0.68 = 50. Any rssi
     * above -39 yields a negative result, e.g. -30 gives floor(-13.2) = -14.
     */
    public static int distanceFromRssi(int rssi) {
        int len = -1 * (rssi + 39);
        double distance = len / 0.68;
        return (int) Math.floor(distance);
    }

    /**
     * Distance 50 gives -(39 + 34) = -73, matching distanceFromRssi. floor rounds non-integer
     * results toward the more negative value.
     */
    public static int rssiFromDistance(int distance) {
        double rssi = -1 * (39 + distance * 0.68);
        return (int) Math.floor(rssi);
    }

    /**
     * These static accessors reach the state, connection and listeners from outside the instance.
     * setState does not call notifyStateChanged, so state listeners are not told.
     */
    public static State setState(ScannedDevice bleDevice, State state) {
        bleDevice.state = state;
        return state;
    }

    public static GattConnection getConnection(ScannedDevice bleDevice) {
        return bleDevice.connection;
    }

    public static DisconnectListener getDisconnectListener(ScannedDevice bleDevice) {
        return bleDevice.disconnectListener;
    }

    public static MtuListener getMtuListener(ScannedDevice bleDevice) {
        return bleDevice.mtuListener;
    }

    /**
     * Resolves the device from its address through the system Bluetooth adapter. With no scan
     * data, the record is empty and rssi takes -128.
     */
    public ScannedDevice(Context context, String address) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        this.device = adapter.getRemoteDevice(address);
        this.scanRecord = new byte[0];
        this.rssi = -128;
    }

    public ScannedDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Stores the scanRecord array as given and stamps lastSeen with the current time.
        this.device = device;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
        this.lastSeen = new Date();
    }

    public ScannedDevice(Parcel in) {
        // Only device, rssi and scan record are restored. state falls back to DISCONNECTED, and
        // there is no connection, listener or lastSeen.
        this.device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        this.rssi = in.readInt();
        this.scanRecord = in.createByteArray();
    }

    /**
     * Writes data into characteristic.
     */

    public int write(UUID service, UUID chUUID, byte[] value) throws GattException {
        // Delegates to the connection; the return value and any GattException come from
        // GattConnection.
        return connection.writeCharacteristic(service, chUUID, value);
    }

    /**
     * Like write, but the connection bounds the wait with the given timeout and may also throw
     * BleException.
     */
    public int writeWithTimeout(UUID service, UUID chUUID, byte[] value, int timeout) throws GattException, BleException {
        return connection.writeCharacteristicTimed(service, chUUID, value, timeout);
    }

    /**
     * Runs the task against this device and returns the same task so the caller can chain on it.
     */
    public DefaultActionTask execute(DefaultActionTask task) {
        task.execute(this);
        return task;
    }


    public void notifyStateChanged() {
        // Reports whatever state holds, so callers assign state before calling this.
        if (stateListener != null) stateListener.onStateChanged(this.state);
    }


    public void smoothRssi(int rssi) {
        // Averages the stored and new readings with integer division, which truncates toward zero:
        // -70 and -75 sum to -145 and give -72.
        this.rssi = (this.rssi + rssi) / 2;
    }

    public void connect(Context context, boolean autoConnect) {
        // These overloads default priority to HIGH and filters to null before reaching the
        // four-argument connect.
        connect(context, autoConnect, Priority.HIGH);
    }

    public void connect(Context context, boolean autoConnect, HashMap<UUID, List<UUID>> filters) {
        connect(context, autoConnect, Priority.HIGH, filters);
    }


    public void connect(Context context, boolean autoConnect, Priority priority) {
        connect(context, autoConnect, priority, null);
    }

    /**
     * Trying to connect to {@link ScannedDevice#getDevice()}.
     *
     * @param context     Android context
     * @param autoConnect auto-connect flag stored on the connection
     * @param priority    connection priority
     */
    public final void connect(Context context, boolean autoConnect, Priority priority, HashMap<UUID, List<UUID>> filters) {
        // State is set and announced before any GATT work, so listeners see CONNECTING before a
        // callback can report CONNECTED or DISCONNECTED.
        this.state = State.CONNECTING;
        notifyStateChanged();

        // Each call replaces the previous connection object. The callbacks wired below read this
        // instance's fields when they fire, so listeners set later through the setters are still
        // used.
        this.connection = new GattConnection();
        this.connection.autoConnect = autoConnect;
        this.connection.expectedServices = filters;
        this.connection.connectionPriority = priority;
        // Routes each incoming value to the converter registered for its service and
        // characteristic. The value is decoded, and a non-null result is passed to the same
        // converter's encode.
        this.connection.notificationListener = new GattConnection.NotificationListener() {
            @Override
            public void onNotification(UUID service, UUID characteristic, byte[] value) {
                // Holding the map's lock keeps addNotifyCallback from changing it during the
                // lookup.
                synchronized (notifyCallbacks) {
                    if (notifyCallbacks.containsKey(service)) {

                        HashMap<UUID, Converter> callbacks = notifyCallbacks.get(service);
                        if (callbacks.containsKey(characteristic)) {
                            Converter converter = callbacks.get(characteristic);
                            Object output = converter.decode(value);
                            if (output != null) {
                                converter.encode(output);
                            }
                        }
                    }
                }

                // The same lookup then runs against the indication map under that map's own lock.
                synchronized (indicateCallbacks) {
                    if (indicateCallbacks.containsKey(service)) {

                        HashMap<UUID, Converter> callbacks = indicateCallbacks.get(service);
                        if (callbacks.containsKey(characteristic)) {
                            Converter converter = callbacks.get(characteristic);
                            Object output = converter.decode(value);
                            if (output != null) {
                                converter.encode(output);
                            }
                        }
                    }
                }
            }
        };
        // The device counts as connected once its services are discovered and ready.
        this.connection.servicesListener = new GattConnection.ServicesDiscoveredListener() {
            @Override
            public void onServicesReady(BluetoothGatt gatt) {
                String message = "Connected " + connection;
                // The external connect listener runs while state is still CONNECTING; onConnected
                // below promotes it to CONNECTED.
                if (connectListener != null) connectListener.onConnected(gatt);

                // If onConnected throws because the state is no longer CONNECTING, the stack trace
                // is printed and notifyStateChanged is skipped.
                try {
                    ScannedDevice.this.onConnected();
                    ScannedDevice.this.notifyStateChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // A link lost or closed from either side leaves the device DISCONNECTED.
        this.connection.disconnectListener = new GattConnection.DisconnectListener() {
            @Override
            public void onDisconnected(BluetoothGatt gatt) {
                // The state is set and announced before the external listener runs.
                state = State.DISCONNECTED;
                notifyStateChanged();
                // Reads the disconnectListener field at callback time, so the wrapper that
                // disconnect() installs is the one invoked.
                if (disconnectListener != null) disconnectListener.onDisconnected(gatt);
            }
        };
        // The MTU reply goes to the MTU listener, which MtuRequestAction waits on.
        this.connection.mtuListener = new GattConnection.MtuListener() {
            @Override
            public void onMtu(int mtu) {
                if (mtuListener != null) mtuListener.onMtuChanged(mtu);
            }
        };

        // The GATT link is opened through a fresh ScannedDevice for the same address that shares
        // this connection, RSSI and scan record. The GattConnection passed to connectGatt is the
        // GATT callback, so events reach the listeners wired above.
        ScannedDevice scannedDevice = new ScannedDevice(context, getDevice().getAddress());
        scannedDevice.connection = connection;
        scannedDevice.rssi = rssi;
        scannedDevice.scanRecord = scanRecord;

        // The LE transport argument is passed only when BleManager.verbose is set and the platform
        // is Marshmallow or later; otherwise the three-argument connectGatt is used.
        if (BleManager.verbose && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scannedDevice.getDevice().connectGatt(context, false, connection, BluetoothDevice.TRANSPORT_LE);
        } else {
            scannedDevice.getDevice().connectGatt(context, false, connection);
        }

    }

    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }


    /**
     * Replaces any converter already registered for the pair, so each service and characteristic
     * has at most one indication converter.
     */
    public void addIndicateCallback(UUID service, UUID characteristic, Converter<byte[]> callback) {
        synchronized (indicateCallbacks) {
            if (!indicateCallbacks.containsKey(service)) {
                indicateCallbacks.put(service, new HashMap<>());
            }
            HashMap<UUID, Converter> callbacks = indicateCallbacks.get(service);
            if (callbacks.containsKey(characteristic)) callbacks.remove(characteristic);
            callbacks.put(characteristic, callback);
        }
    }

    /**
     * Can be used for descriptor notification
     */
    public void setNotification(UUID service, UUID ch, boolean enable, GattConnection.SubscriptionListener descriptorListener, GattConnection.ReadWaiter readListener) {
        // Both listeners are registered before the enable request goes out, so a fast reply finds
        // them.
        this.connection.putSubscriptionListener(service, ch, descriptorListener);
        this.connection.putReadWaiter(service, ch, readListener);
        this.connection.setNotifyEnabled(service, ch, enable);
    }

    /**
     * Reads characteristic
     */

    public void readCharacteristic(UUID service, final GattCharacteristicWrapper characteristic) {
        // Starts with no permits, so tryAcquire blocks until the read waiter releases one or 1500
        // ms pass.
        final Semaphore semaphore = new Semaphore(0);
        GattConnection.ReadWaiter readListener = new GattConnection.ReadWaiter() {
            @Override
            public void dispatch(byte[] value) {
                // The value is already on the characteristic; any reply ends the wait.
                semaphore.release();
            }
        };
        connection.putReadWaiter(service, characteristic.getUuid(), readListener);
        UUID characteristicUuid = characteristic.getUuid();
        // The read is sent only when the service and characteristic were discovered and a gatt
        // exists. Otherwise nothing releases the semaphore, and the method waits the full timeout.
        if (connection.services.containsKey(service)) {
            HashMap<UUID, GattCharacteristicWrapper> serviceCharacteristics = connection.services.get(service);
            if (serviceCharacteristics != null && serviceCharacteristics.containsKey(characteristicUuid)) {
                BluetoothGattCharacteristic gattCharacteristic = serviceCharacteristics.get(characteristicUuid).getCharacteristic();
                BluetoothGatt gatt = connection.gatt;
                if (gatt != null) {
                    gatt.readCharacteristic(gattCharacteristic);
                }
            }
        }
        try {
            // The method returns the same way whether the read answered or the wait timed out.
            semaphore.tryAcquire(1500, timeUnit);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Removing the waiter afterwards keeps a later reply for this characteristic from reaching
        // this call's semaphore.
        UUID listenerUuid = characteristic.getUuid();
        if (connection.characteristicWaiters.containsKey(service)) {
            HashMap<UUID, GattConnection.ReadWaiter> listeners = connection.characteristicWaiters.get(service);
            if (listeners.containsKey(listenerUuid)) {
                listeners.remove(listenerUuid);
            }
        }
    }

    /**
     * Reads descriptor
     */
    public void readDescriptor(UUID service, final GattCharacteristicWrapper characteristic, final BluetoothGattDescriptor descriptor) {
        final Semaphore semaphore = new Semaphore(0);
        // On the reply, the wrapper's descriptor state is refreshed from the descriptor before the
        // waiting thread is released.
        GattConnection.SubscriptionListener listener = new GattConnection.SubscriptionListener() {
            @Override
            public void onSubscriptionChanged(BluetoothGatt gatt, GattConnection.SubscriptionState state) {
                characteristic.onDescriptorChanged(descriptor);
                semaphore.release();
            }
        };
        // The listener is keyed by the characteristic's UUID. Completion of the read is reported
        // through onSubscriptionChanged.
        connection.putSubscriptionListener(service, characteristic.getCharacteristic().getUuid(), listener);
        if (connection != null) {
            connection.gatt.readDescriptor(descriptor);
            try {
                // Waits at most 1500 ms. The listener stays registered afterwards.
                semaphore.tryAcquire(1500, timeUnit);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setConnectListener(ConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setDisconnectListener(DisconnectListener disconnectListener) {
        this.disconnectListener = disconnectListener;
    }

    public void setMtuListener(MtuListener mtuListener) {
        this.mtuListener = mtuListener;
    }

    public void copyRssiFrom(ScannedDevice bleDevice) {
        // Copies only the RSSI; address, record and state stay as they are.
        this.rssi = bleDevice.getRssi();
    }

    /**
     * Executes action
     */

    public void executeWithCallback(final ActionTask action, final ActionTask.CompletionListener callback, final ActionTask.ProgressReporter progressReporter) {
        // Listeners are attached before execute, so an action that finishes during execute still
        // reports through them.
        action.setCompletionListener(callback);
        action.setProgressReporter(progressReporter);
        action.execute(this);
    }

    /**
     * Executes action
     */
    public void executeWithCallback(final ResultActionTask action, final ResultActionTask.ResultCallback callback, final ActionTask.ProgressReporter progressReporter) {
        action.setResultCallback(callback);
        action.setProgressReporter(progressReporter);
        action.execute(this);
    }

    /**
     * Compares device
     */
    public boolean isSameDevice(BluetoothDevice other) {
        // Devices match by address string; other must be non-null.
        return this.device.getAddress().equals(other.getAddress());

    }

    public void disconnect() {

        try {

            final Semaphore semaphore = new Semaphore(0);
            // callbackReceived lets the method skip the wait when the disconnect callback already
            // fired during gatt.disconnect().
            final boolean[] callbackReceived = new boolean[]{false};
            // The wrapper keeps the previous listener and calls it, so external disconnect
            // listeners still fire.
            final DisconnectListener prevListener = disconnectListener;
            setDisconnectListener(new DisconnectListener() {
                @Override
                public void onDisconnected(BluetoothGatt gatt) {
                    callbackReceived[0] = true;
                    semaphore.release();
                    state = State.DISCONNECTED;
                    if (prevListener != null) prevListener.onDisconnected(gatt);
                }
            });

            // Nothing is sent when the device is already DISCONNECTED or was never connected; the
            // method then returns at once.
            if (state != State.DISCONNECTED && connection != null) {
                BluetoothGatt gatt = connection.gatt;
                if (gatt != null) {
                    gatt.disconnect();
                }
                if (!callbackReceived[0]) {
                    // Waits up to 30 seconds for the link to drop.
                    semaphore.tryAcquire(30000, timeUnit);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Whatever happened, including a timeout, the device ends DISCONNECTED; no state
            // listener is notified here.
            state = State.DISCONNECTED;
        }
    }

    /**
     * Same replacement rule as addIndicateCallback, applied to the notification map; here the
     * converter's type parameter is not fixed to byte arrays.
     */
    public void addNotifyCallback(UUID service, UUID characteristic, Converter callback) {
        synchronized (notifyCallbacks) {
            if (!notifyCallbacks.containsKey(service)) {
                notifyCallbacks.put(service, new HashMap<>());
            }
            HashMap<UUID, Converter> callbacks = notifyCallbacks.get(service);
            if (callbacks.containsKey(characteristic)) callbacks.remove(characteristic);
            callbacks.put(characteristic, callback);
        }
    }

    /**
     * Subscribes to gatt indication.
     * Waits 1.5 sec for a callback response. So, better call this method from background thread
     */
    public void subscribeIndication(UUID service, final GattCharacteristicWrapper characteristic) {
        final Semaphore semaphore = new Semaphore(0);
        final BluetoothGattDescriptor descriptor = characteristic.getNotificationDescriptor();
        // Nothing is written and the call returns at once when the characteristic reports
        // NOT_AVAILABLE or has no notification descriptor.
        if (characteristic.getState() != GattConnection.SubscriptionState.NOT_AVAILABLE && descriptor != null) {

            GattConnection.SubscriptionListener listener = new GattConnection.SubscriptionListener() {
                @Override
                public void onSubscriptionChanged(BluetoothGatt gatt, GattConnection.SubscriptionState state) {
                    characteristic.onDescriptorChanged(descriptor);
                    String message = "SUBSCRIBE TO CHARACTERISTIC " + characteristic.getUuid().toString() + " " + characteristic.getState();
                    semaphore.release();
                }
            };
            connection.putSubscriptionListener(service, characteristic.getUuid(), listener);
            // The CCCD write uses the service UUID taken from the characteristic itself, while the
            // listener above is keyed by the service argument.
            connection.writeCccd(characteristic.getCharacteristic().getService().getUuid(), characteristic.getUuid(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            try {
                // Returns after the reply or after 1500 ms, whichever comes first.
                semaphore.tryAcquire(1500, timeUnit);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean requestMtu(int mtu) {
        // MTU exchange needs API 21 (Lollipop). true only means the request was handed to the
        // connection; the negotiated value arrives through the connection's MTU callback to
        // mtuListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            connection.requestMtu(mtu);
            return true;
        }
        return false;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Connects to the device without auto-connect.
     *
     * @param context activity context
     */
    public void connect(Context context) {
        // Delegates with autoConnect false, priority HIGH and no filters.
        connect(context, false);
    }

    /**
     * Subscribes to gatt notifications for the characteristic.
     * Waits 1.5 sec for a callback response. So, better call this method from background thread
     */
    public void subscribeNotification(UUID service, final GattCharacteristicWrapper characteristic) {
        final Semaphore semaphore = new Semaphore(0);
        final BluetoothGattDescriptor descriptor = characteristic.getNotificationDescriptor();
        // Same guard as subscribeIndication. Here enabling goes through setNotifyEnabled instead
        // of a direct CCCD write with the indication value.
        if (characteristic.getState() != GattConnection.SubscriptionState.NOT_AVAILABLE && descriptor != null) {

            GattConnection.SubscriptionListener listener = new GattConnection.SubscriptionListener() {
                @Override
                public void onSubscriptionChanged(BluetoothGatt gatt, GattConnection.SubscriptionState state) {
                    characteristic.onDescriptorChanged(descriptor);
                    String message = "SUBSCRIBE TO CHARACTERISTIC " + characteristic.getUuid().toString() + " " + characteristic.getState();
                    semaphore.release();
                }
            };
            connection.putSubscriptionListener(service, characteristic.getUuid(), listener);
            connection.setNotifyEnabled(characteristic.getCharacteristic().getService().getUuid(), characteristic.getUuid(), true);
            try {
                semaphore.tryAcquire(1500, timeUnit);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the complete local name (field type 0x09) found in the scan record.
     *
     * @return device name or an empty string
     */
    public String getScanName() {
        // Walks the advertising data as length-type-value structures, where the length byte counts
        // the type byte plus the data bytes.
        String deviceName = "";
        try {
            // The loop bound leaves room for a length byte, a type byte and one more byte; an
            // empty record skips the loop and returns "".
            for (int i = 0; i < scanRecord.length - 2; ) {
                int fieldLen = scanRecord[i++];
                // A zero length marks the end of the significant advertising data, so parsing
                // stops with no name.
                if (fieldLen == 0) {
                    return "";
                }
                byte type = scanRecord[i++];
                // The data runs fieldLen - 1 bytes after the type byte. For length 5, type 0x09
                // and four name bytes, i is 2 here and bytes covers indexes 2 to 5.
                byte[] bytes = Arrays.copyOfRange(scanRecord, i, i + fieldLen - 1);
                int tmp = i + bytes.length;
                if (type == 0x09) {
                    try {
                        // Decoded as ASCII; on UnsupportedEncodingException the fallback uses the
                        // platform default charset.
                        deviceName = new String(bytes, "ASCII");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        deviceName = new String(bytes);
                    }
                    return deviceName;
                }
                // Jumps past this structure's data to the next length byte; in the example above
                // that is index 6.
                i = tmp;
            }
        } catch (Exception e) {
            // A malformed length, such as a negative byte value or a start past the end, throws
            // out of copyOfRange and ends parsing. The result is then "", because a found name
            // returns at once.
            e.printStackTrace();
        }

        return deviceName;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * @return {@link #scanRecord}
     */

    public byte[] getScanRecord() {
        return scanRecord;
    }

    /**
     * @return bluetooth device
     */

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Returns internal device state.
     */
    public State getState() {
        return state;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    /**
     * Returns the services and characteristics known to the connection.
     *
     * @return Service - characteristics map
     */

    public HashMap<UUID, HashMap<UUID, GattCharacteristicWrapper>> getServices() {
        // Requires a prior connect(). Returns the connection's own map.
        return connection.services;
    }


    /**
     * @return MTU value.
     */

    public int getMtu() {
        // Reads the MTU held by the connection; requires a prior connect().
        return connection.mtu;
    }

    /**
     * Returns latest RSSI value
     */
    public int getRssi() {
        return rssi;
    }

    public boolean isConnected() {
        // Only CONNECTED counts; CONNECTING returns false.
        return state == State.CONNECTED;
    }


    /**
     * Called when GATT client indicates devide to be connected.
     */
    public void onConnected() {
        // Valid only during a connect attempt. It is called from the services-ready callback in
        // connect(), whose catch absorbs this exception.
        if (state != State.CONNECTING)
            throw new IllegalStateException("Ths device is not awaiting connection completion Current STATE:" + state);
        this.state = State.CONNECTED;
    }

    @Override
    public String toString() {
        // Leaves out the state and the scan record.
        return "ScannedDevice{" +
                "rssi=" + rssi +
                ", bluetoothDevice=" + device +
                '}';
    }

    /**
     * Serializes device
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor: device, then rssi, then scan record.
        dest.writeParcelable(this.device, flags);
        dest.writeInt(this.rssi);
        dest.writeByteArray(this.scanRecord);
    }


    /**
     * Receives the MTU that the connection reports after requestMtu.
     */
    public static interface MtuListener {

        public void onMtuChanged(int mtu);
    }

    /**
     * Called by notifyStateChanged with the state assigned just before.
     */
    public interface StateListener {
        public void onStateChanged(ScannedDevice.State newState);

    }


    public interface DisconnectListener {
        public void onDisconnected(BluetoothGatt gatt);
    }

    public interface ConnectListener {
        public void onConnected(BluetoothGatt gatt);
    }


    /**
     * connect sets CONNECTING, onConnected sets CONNECTED, and the disconnect paths set
     * DISCONNECTED.
     */
    public static enum State {
        DISCONNECTED,
        READING_VALUES,
        CONNECTED,
        CONNECTING
    }


    /**
     * Stored on the connection as connectionPriority; the connect overloads that take no priority
     * use HIGH.
     */
    public static enum Priority {
        HIGH,
        MEDIUM,
        LOW
    }
}
