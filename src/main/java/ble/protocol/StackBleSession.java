/*
 * Runs one key-operation session over GATT. onEvent stores the key, creates a ProtocolStack,
 * registers a broadcast receiver and enables notifications. Each data-available broadcast carries
 * a hex string, which is decoded and processed by the stack; the reply is written to a
 * characteristic of the first GATT service. Any failure is mapped to an error code, stored in
 * errorCode, and reported through reset. reset calls processAuthResponse, which reads the key
 * store's response and calls the callback once. It then clears the running and connected flags in
 * the ConnectionState shared through the constructor.
 */
package ble.protocol;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Pair;

import com.google.common.base.Optional;
import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import java.util.List;
import java.util.UUID;

import result.ResultCodes;
import errors.BleException;
import keystore.TagKeyStore;

public class StackBleSession extends BaseBleSession implements SessionSource, ConnectionListener {

    private Logger log = LoggerFactory.getLogger(StackBleSession.class);

    private ProtocolStack stack;

    /**
     * Stays at 400 unless handleReceivedData records a failure, and is only reported when the
     * response frame has no status.
     */
    private int errorCode = 400;

    private OperationListener callback;

    /**
     * Creates a new session
     */
    public StackBleSession(Context context, JustinBleService service, OperationListener callback, ConnectionState state) {

        super(context, service, state);
        this.callback = callback;
    }

    /**
     * Passes received data to the stack and writes its response to the BLE characteristic
     */
    private void handleReceivedData(String data) {

        // code is only assigned in the catch blocks, because a successful write returns early and
        // skips the error reporting below.
        int code;
        try {
            // The stack is null before onEvent and after reset, so late data after a reset ends
            // the flow with code 413.
            if (this.stack == null) {
                throw new StackException("StackCoordinator error: NO stack initialized");
            }

            if (!util.bytes.ByteUtils.isHex(data)) {
                throw new StackException("StackCoordinator error: Received non-hex data!");
            }

            byte[] input = util.bytes.ByteUtils.hexToBytes(data);
            byte[] response = this.stack.process(input);

            // The service list can be null or empty; both cases throw a plain Exception, which the
            // last catch maps to 413.
            final Optional<List<android.bluetooth.BluetoothGattService>> optServices = Optional.fromNullable(this.service.getSupportedGattServices());
            if (optServices.isPresent() && optServices.get().size() >= 1) {
                List<android.bluetooth.BluetoothGattService> services = optServices.get();
                // Only the first service is used, for both the write here and the notifications in
                // enableNotifications.
                final android.bluetooth.BluetoothGattService service = services.get(0);
                final BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"));
                characteristic.setValue(response);
                // A false return means the write could not be started; it becomes a StackException
                // and code 413.
                boolean sendSuccess = this.service.writeCharacteristic(characteristic);
                if (!sendSuccess) {
                    throw new StackException("StackCoordinator error: Couldn't write BLE characteristic");
                }
            } else {
                throw new Exception("Gatt service not found");
            }

            return;

        } catch (StackException e){

            log.error("Unrecoverable stack error: " + e.getLocalizedMessage());
            code = 413;

        } catch (ProtocolRuntimeException pre) {

            log.error("Unknown stack version identified");
            code = 412;

        } catch (KeyValidationException e) {

            log.error("Invalid key: " + e.getLocalizedMessage());
            code = 402;

        } catch (Exception e) {

            log.error("Unknown BLE error");
            code = 413;

        }

        // The code is stored before reset so that processAuthResponse can report it when the
        // response frame has no status.
        setErrorCode(code);
        reset();
    }

    /**
     * Enable GATT notifications
     */
    private void enableNotifications() {
        Optional<List<android.bluetooth.BluetoothGattService>> optServices = Optional.fromNullable(this.service.getSupportedGattServices());
        if (optServices.isPresent() && optServices.get().size() >= 1) {
            List<android.bluetooth.BluetoothGattService> services = optServices.get();
            android.bluetooth.BluetoothGattService service = services.get(0);
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));
            this.service.setCharacteristicNotification(characteristic, true);

        }
    }

    @Override
    public Pair<TagKeyStore, Boolean> openKeyStore(String keyId) {

        // Always throws, so callers of this session cannot open a key store by id.
        throw new UnsupportedOperationException("This version only supports non rw keys");
    }

    @Override
    public TagKeyStore getKeyStore() {

        return key;
    }

    /**
     * Checks auth response status, and then reports to callback
     */
    public void processAuthResponse() {

        final byte[] response = key.get(new CharacteristicUuid(CharacteristicUuid.RESPONSE)).getValue();

        final ResponseFrame frame = new ResponseFrame(response);

        boolean disconnect = false;
        BleException error;
        // A missing status is treated as a failure with the stored errorCode. It asks for a
        // disconnect only while the session is still marked connected.
        if (frame.getStatus() == null) {

            error = new BleException(this.errorCode);
            disconnect = isConnected();
            this.callback.onFailure(error, disconnect);

        } else {
            ResultCodes.Result byteResult = ResultCodes.fromByte(frame.getStatus().byteValue());
            // Both ACCEPTED and REJECTED are reported as success; the listener must read the frame
            // to tell them apart.
            if(byteResult == ResultCodes.Result.ACCEPTED || byteResult == ResultCodes.Result.REJECTED){
                this.callback.onSuccess(frame);
            } else {
                // Any other status fails without a disconnect: 0x05 becomes 402, 0x01 becomes 414,
                // and anything else becomes 400.
                switch (frame.getStatus()) {
                case 0x05:
                    error = new BleException(402);
                    this.callback.onFailure(error, disconnect);
                    break;
                case 0x01:
                    error = new BleException(414);
                    this.callback.onFailure(error, disconnect);
                    break;
                default:
                    error = new BleException(400);
                    this.callback.onFailure(error, disconnect);
                    break;
                }
            }
        }
    }

    /**
     * Sets error code
     */
    public void setErrorCode(int errorCode) {

        this.errorCode = errorCode;
    }

    @Override
    public void onEvent(TagKeyStore key) {

        this.key = key;
        this.connected = true;
        this.stack = new ProtocolStack(this, this);
        // The old receiver is unregistered first, so a repeated event does not register the same
        // receiver twice.
        unregisterReceiver();
        registerGattReceiver();
        enableNotifications();
    }

    @Override
    public void disconnect() {
        // The result is reported through reset only while a flow is running, so a disconnect after
        // the flow has ended does not report it again.
        if(this.connectionState.getRunning()){
            reset();
        }
        super.disconnect();
    }

    /**
     * Clears the stack, reports the result and resets the connection flags
     */
    private void reset() {

        // The stack is cleared before reporting, so any data that arrives afterwards hits the
        // null-stack check instead of being processed.
        this.stack = null;
        unregisterReceiver();
        processAuthResponse();

        // The flags are cleared after processAuthResponse, so the callback runs while the flow
        // still counts as running.
        this.connectionState.setConnected(false);
        this.connectionState.setRunning(false);
    }

    /**
     * Creates the GATT broadcast receiver and registers it
     */
    private void registerGattReceiver() {

        // The receiver object is created once and reused across registrations.
        if (this.receiver == null) {
            this.receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();

                    // Any broadcast that arrives when no flow is running is answered with failure
                    // 407 and no disconnect.
                    if (!connectionState.getRunning()) {
                        callback.onFailure(new BleException(407), false);
                        return;
                    }

                    if ("com.saltosystems.bluetooth.ACTION_GATT_CONNECTED".equals(action)) {
                        log.debug("ACTION_GATT_CONNECTED received");
                        // Sets the connected flag on the ConnectionState passed in at
                        // construction.
                        connectionState.setConnected(true);

                    } else if ("com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED".equals(action)) {
                        log.debug("ACTION_GATT_DISCONNECTED received");
                        // A GATT disconnect ends the flow and reports its result through reset.
                        reset();
                    } else if ("com.saltosystems.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR".equals(action)) {
                        log.debug("ACTION_GATT_WROTE_DESCRIPTOR received");

                    } else if ("com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE".equals(action)) {
                        final String value = intent.getStringExtra("com.saltosystems.bluetooth.EXTRA_DATA");
                        log.debug("ACTION_DATA_AVAILABLE: " + value);

                        handleReceivedData(value);
                    } else if ("com.saltosystems.bluetooth.ACTION_DATA_WRITE_FINISHED".equals(action)) {
                        log.debug("ACTION_DATA_WRITE_FINISHED");

                        // Clears only the session's connected field; the connectionState flags are left
                        // as they are.
                        connected = false;
                    }
                }
            };
        }

        IntentFilter intentFilter = ProtocolUtils.createIntentFilter();
        // Uses the same intent filter as the device manager's receiver, so both receive the same
        // GATT actions.
        context.registerReceiver(this.receiver, intentFilter);
    }
}
