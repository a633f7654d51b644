package ble.protocol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import errors.BleException;
import errors.LockException;
import keystore.TagKeyStore;

/**
 * Base class for all device managers
 *
 */
public abstract class BaseDeviceManager implements SessionCallbacks {

    /**
     * Type of operation to perform
     */
    VersionOperation versionOperation;

    /**
     * Instance of custom StateMachine class, which wraps the State Pattern
     */
    StateMachine<VersionOperation> pipeline;

    /**
     * To be called after start to inform callback
     */
    private OperationListener callback;

    /**
     * Reference to Application Context
     */
    Context context;

    /**
     * Connected key in use
     */
    TagKeyStore key;

    /**
     * Session wrapper
     */
    BaseBleSession session;

    /**
     * Instance of Android BluetoothGatt Service
     */
    JustinBleService bleService;

    /**
     * To receive Android BluetootGATT Intents
     */
    private BroadcastReceiver intentReceiver;

    /**
     * The lock to connect to
     */
    private BleDevice device;

    /**
     * Connection status flags
     */
    ConnectionState connectionState;

    /**
     * Recreated per flow in start; cleared when a result is reported or the flow completes.
     */
    Handler timeoutHandler;

    private Logger log = LoggerFactory.getLogger(BaseDeviceManager.class);

    /**
     * Delegating result callback, reports the flow result once to the listener
     */
    final OperationListener resultCallback = new OperationListener() {
        // The running flag makes reporting one-shot: whichever of onFailure or onSuccess comes
        // first clears it, and later calls are dropped.
        @Override
        public void onFailure(LockException error, boolean disconnect) {
            if (connectionState.getRunning()) {
                connectionState.setRunning(false);
                if (timeoutHandler != null) {
                    timeoutHandler.removeCallbacksAndMessages(null);
                }
                if(callback != null) {
                    callback.onFailure(error, disconnect);
                }

            }
        }

        @Override
        public void onSuccess(ResponseFrame frame) {
            if (connectionState.getRunning()) {
                connectionState.setRunning(false);
                timeoutHandler.removeCallbacksAndMessages(null);
                if(callback != null) {
                    callback.onSuccess(frame);
                }
            }
        }
    };

    /**
     * Fails the flow and disconnects GATT
     */
    private void failWithDisconnect(BleException error) {
        this.fail(error, true);
    }

    /**
     * Disconnects GATT service
     */
    private void disconnectGatt() {
        log.debug("tryDisconnectGattIfConnected");
        // Failures from disconnect or close are ignored. close always follows disconnect.
        try {
            if (bleService != null) {
                bleService.disconnect();
                bleService.close();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void cancel() {
        log.debug("Canceling MasterDeviceManager processes...");

        // Running is cleared first, so any failure raised during the teardown below is dropped by
        // resultCallback.
        connectionState.setRunning(false);
        connectionState.setConnected(false);

        this.unregisterIntentReceiver();
        callback = null;
        key = null;

        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        disconnectGatt();

        if (versionOperation != null) {
            versionOperation.setState(ProtocolState.IDLE);
        }
        if (session != null) {
            session.disconnect();
        }

        log.debug("MasterDeviceManager processes cancelled");
    }

    protected abstract void handleIntent(Intent intent);

    /**
     * Stops any in progress activity, closes connections, and notifies callback
     */
    void fail(BleException error, boolean disconnect) {
        finishFlow(error, disconnect, false);
    }

    /**
     * Finalizes the running flow
     */
    void finishFlow(BleException error, boolean disconnect, boolean hasTimedout) {
        // The listener receives hasTimedout as its disconnect flag; only the timeout path passes
        // true.
        key = null;
        this.unregisterIntentReceiver();
        if (versionOperation != null) {
            versionOperation.setState(ProtocolState.IDLE);
        }

        if (disconnect) {
            disconnectGatt();
        }
        resultCallback.onFailure(error, hasTimedout);
    }

    @Override
    public void start(TagKeyStore key, int version, OperationListener listener) {
        // Running is set before the early return, so the 500 failure still reaches the listener.
        connectionState.setRunning(true);
        connectionState.setConnected(false);

        this.key = key;
        this.callback = listener;
        this.session = null;

        if (bleService == null) {
            finishFlow(new BleException(500), false, false);
            return;
        }

        log.debug("Starting flow version " );

        // Subclass hooks run before the state machine is reset and the pipeline started.
        this.startFlow();
        this.prepareFlow();

        versionOperation.reset();
        versionOperation.setState(ProtocolState.IDLE);
        pipeline.attach(versionOperation);

        // After 3000 ms, if the connected flag is still false, the flow fails with 400 and GATT is
        // disconnected.
        final int TIMEOUT = 3000;
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        timeoutHandler = new Handler(this.context.getMainLooper());
        timeoutHandler.postDelayed(new Runnable() {
            public void run() {
                log.debug("FIRED timeout de " + TIMEOUT);
                if (!connectionState.getConnected()) {
                    log.debug("Not connected yet after " + TIMEOUT + " ms");
                    finishFlow(new BleException(400), true, true);
                }
            }
        }, TIMEOUT);

        // Fails only if no connect could start (no device, no address, or connect returned
        // false) and the state machine did not handle the disconnect event.
        if (!(this.device != null && this.device.getAddress() != null && bleService.connect(this.device.getAddress()))
            && !versionOperation.dispatch(ProtocolEvent.disconnect)) {

            failWithDisconnect(new BleException(400));
            return;
        }

        // The previous receiver is removed first, so at most one per manager receives intents.
        this.unregisterIntentReceiver();
        intentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleIntent(intent);
            }
        };
        context.registerReceiver(intentReceiver, ProtocolUtils.createIntentFilter());
    }

    /**
     * Prepares the state machine for the flow
     */
    protected abstract void prepareFlow();

    /**
     * Starts a flow
     */
    protected abstract void startFlow();

    @Override
    public void setDevice(BleDevice device) {
        this.device = device;
    }

    /**
     * Base constructor
     */
    public BaseDeviceManager(Context context, JustinBleService service, BleDevice device) {

        this.context = context;
        this.bleService = service;
        this.connectionState = new ConnectionState();
        this.device = device;
        this.versionOperation = new VersionOperation();
    }

    /**
     * Unregisters local intent receiver
     *
     * @return whether unregister was successful
     */
    boolean unregisterIntentReceiver() {
        // Unregistering a receiver that is not registered throws. That is caught and returned as
        // false, so repeated calls are harmless.
        try {
            context.unregisterReceiver(this.intentReceiver);
            return true;
        } catch(Exception e) {
            return false;
        }
    }
}
