/*
 * Reads a lock's protocol version over GATT, then hands the connection to a session built for that
 * version. Broadcast GATT events arrive in handleIntent, which updates the shared ConnectionState
 * and turns them into pipeline events. The pipeline built in startFlow moves from IDLE through
 * CONNECTED_WITH_SERVICES and READ_PROTOCOL_INFO to HANDLE_PROTOCOL_VERSION, and the listeners
 * from prepareFlow act in each state. The version characteristic is requested in
 * READ_PROTOCOL_INFO, and its value comes back later as ACTION_DATA_AVAILABLE, which stores it in
 * versionOperation.lockVersion. Failures set a ProtocolError on the operation and dispatch
 * disconnect back to IDLE, where the disconnect listener finishes the flow.
 */
package ble.protocol;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.common.base.Optional;
import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import java.util.List;
import java.util.UUID;

import errors.ProtocolError;

public class GattProtocolSession extends BaseDeviceManager {

    private Logger log = LoggerFactory.getLogger(GattProtocolSession.class);

    public GattProtocolSession(Context context, JustinBleService service, BleDevice device) {
        super(context, service, device);
    }

    @Override
    protected void handleIntent(Intent intent) {

        final String action = intent.getAction();

        if(action == null)
            return;

        log.debug("Action: " + action + " State: " + versionOperation.getState());

        switch (action) {
            case "com.saltosystems.bluetooth.ACTION_GATT_CONNECTED":
                // A null token removes every pending callback and message on the handler, so a
                // connection timeout scheduled earlier no longer fires.
                timeoutHandler.removeCallbacksAndMessages(null);
                connectionState.setConnected(true);
                break;
            case "com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED":
                connectionState.setConnected(false);
                // The pipeline has no disconnect transition out of IDLE, so the event is only
                // dispatched while a flow is in progress; 406 tells the disconnect listener that
                // the link dropped.
                if(versionOperation.getState() != ProtocolState.IDLE) {
                    log.debug("ACTION_GATT_DISCONNECTED received");
                    versionOperation.status = new ProtocolError(406);
                    versionOperation.dispatch(ProtocolEvent.disconnect);
                }
                break;
            case "com.saltosystems.bluetooth.ACTION_GATT_SERVICES_DISCOVERED":
                // Services found outside a running, connected flow are only logged, so a late
                // discovery cannot restart the pipeline.
                if(connectionState.getRunning() && connectionState.getConnected()) {
                    log.debug("Triggering connectedWithServices when: " +
                            versionOperation.getState().name());
                    versionOperation.dispatch(ProtocolEvent.connectedWithServices);
                }
                else {
                    log.warn(String.format("Triggered connectedWithServices when" +
                                    " running: %s and connected: %s",
                            connectionState.getRunning(),
                            connectionState.getConnected()));
                }
                break;
            case "com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE":

                String data = intent.getStringExtra("com.saltosystems.bluetooth.EXTRA_DATA");
                log.debug("Received data: " + data + " " + GattProtocolSession.class.getName());

                // Data counts as the version reply only while the flow waits in
                // READ_PROTOCOL_INFO; other data is logged and dropped.
                if (versionOperation.getState() == ProtocolState.READ_PROTOCOL_INFO) {
                    // The reply is six hex characters, a two-character prefix and four of version.
                    // For example, "010001" gives version "0001", bytes 00 01, which are reversed
                    // to 01 00 before being written back as hex into lockVersion.
                    if(data.length() == 6) {
                        String prefix = data.substring(0, 2);
                        String version = data.substring(2);

                        // A six-character reply with any other prefix dispatches nothing, so the
                        // flow stays in READ_PROTOCOL_INFO.
                        if(prefix.compareTo("01") == 0) {
                            byte[] protocols = util.bytes.ByteUtils.hexToBytes(version);
                            ByteArrays.reverse(protocols);
                            versionOperation.lockVersion = ByteUtils.toHexString(protocols);
                            log.debug("trigger receivedProtocolInfo");
                            versionOperation.dispatch(ProtocolEvent.receivedProtocolInfo);
                        }
                    } else {
                        // Any reply length other than six is reported as unexpectedResponse.
                        versionOperation.dispatch(ProtocolEvent.unexpectedResponse);
                    }
                } else {
                    log.debug("New data and not in READ_PROTOCOL_INFO");
                }
                break;
            default:
                // Do nothing
                break;
        }
    }



    /**
     * Listeners are added to pipeline, so it must already exist; startFlow is what builds it.
     */
    @Override
    protected void prepareFlow() {

        // Defines the actions for the intermediate states
        // IDLE state
        pipeline.addListener(ProtocolState.IDLE, new StateListener<VersionOperation>() {
            @Override
            public void onState(VersionOperation operation) {

            }
        });


        // Disconnection state
        pipeline.addListener(ProtocolEvent.disconnect, new StateListener<Operation>() {
            @Override
            public void onState(Operation operation) {

                boolean disconnectSession = false;

                // 409 always disconnects the session, 406 does so only when a versioned session
                // exists and is connected, and any other code leaves it open; with no status set,
                // the flow fails with 400 instead.
                if (versionOperation.status != null) {
                    int code = versionOperation.status.getErrorCode();
                    switch (code) {
                        case 409:
                            disconnectSession = true;
                        case 406:
                            if(session != null && session.isConnected()) {
                                disconnectSession = true;
                            }
                            break;
                    }

                    finishFlow(versionOperation.status, true, disconnectSession);
                } else {
                    fail(new ProtocolError(400), true);
                }
            }
        });

        // There are no actions to execute on this state
        pipeline.addExitListener(ProtocolState.CONNECTING, new StateListener<VersionOperation>() {
            @Override
            public void onState(VersionOperation operation) {
            }
        });

        /*
         * Defines transition actions after changing state
         */

        // On connected with services, we kick in firs action
        pipeline.addListener(ProtocolState.CONNECTED_WITH_SERVICES, new StateListener<VersionOperation>() {
            @Override
            public void onState(VersionOperation operation) throws ProtocolException {
                log.debug("CONNECTED AND GOT SERVICES");
                // Fires readProtocolInfo, which the pipeline maps to READ_PROTOCOL_INFO, where the
                // characteristic read is issued.
                operation.perform(ProtocolEvent.readProtocolInfo);
            }
        });

        pipeline.addListener(ProtocolState.READ_PROTOCOL_INFO, new StateListener<VersionOperation>() {
            @Override
            public void onState(VersionOperation operation) {
                log.debug("READ_PROTOCOL_INFO");
                Optional<List<BluetoothGattService>> result = Optional.fromNullable(bleService.getSupportedGattServices());
                // Exactly one supported service is required; a null list, no service or several
                // services all fail with 409.
                if (!result.isPresent() || result.get().size() != 1) {
                    log.debug("NO_SERVICES_FOUND_ERROR");
                    operation.status = new ProtocolError(409);
                    operation.dispatch(ProtocolEvent.disconnect);
                    return;
                }

                BluetoothGattService service = result.get().get(0);
                BluetoothGattCharacteristic characteristic =
                        service.getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));

                // The read only starts here, and its value arrives later as ACTION_DATA_AVAILABLE.
                // A read that cannot start dispatches disconnect without setting a status here.
                if(!bleService.readCharacteristic(characteristic)) {
                    operation.dispatch(ProtocolEvent.disconnect);
                }
                else {
                    log.debug("VERSION INFO SUCCESSFULLY READ");
                }
            }
        });

        pipeline.addListener(ProtocolState.HANDLE_PROTOCOL_VERSION, new StateListener<VersionOperation>() {

            @Override
            public void onState(VersionOperation operation) {
                log.debug("HANDLE_PROTOCOL_VERSION");
                log.debug("lock version: " + versionOperation.lockVersion);
                String lockingVersion = versionOperation.lockVersion;

                boolean error = false;
                // An empty version, or one not in ProtocolUtils.SUPPORTED_VERSIONS, fails with
                // 412.
                if(TextUtils.isEmpty(lockingVersion) || !ProtocolUtils.isSupportedVersion(lockingVersion)) {
                    error = true;
                    log.debug("Error managing received version");
                }

                // The intent receiver is unregistered on both the failure and the success path,
                // before any versioned session is created.
                unregisterIntentReceiver();

                if(error) {
                    operation.status = new ProtocolError(412);
                    log.warn(operation.status.getMessage());
                    operation.dispatch(ProtocolEvent.disconnect);
                    return;
                }

                session = ProtocolUtils.createProtocol(versionOperation.lockVersion,
                    context,
                    bleService,
                    resultCallback,
                    connectionState);

                // createProtocol returns null for any string other than exactly "0100" or "0200".
                if (session == null) {
                    operation.dispatch(ProtocolEvent.disconnect);
                    return;
                }
                // Hands the key to the new session through onEvent.
                session.onEvent(key);
            }
        });
    }

    @Override
    protected void startFlow() {

        // Builds the pipeline only once; later calls keep the existing one.
        if(pipeline != null)
            return;

        PipelineBuilder<VersionOperation> pipelineBuilder = PipelineBuilder.create(
                    ProtocolState.IDLE
        );

        // The nested chains list, under each target state, the events that lead out of it. Each of
        // the three non-idle states returns to IDLE on disconnect, and receivedProtocolInfo leads
        // from READ_PROTOCOL_INFO to HANDLE_PROTOCOL_VERSION.
        pipeline = pipelineBuilder.build(
            PipelineBuilder.builderFor(ProtocolEvent.connectedWithServices)
                    .to(ProtocolState.CONNECTED_WITH_SERVICES).chain(
                            PipelineBuilder.builderFor(ProtocolEvent.readProtocolInfo)
                                    .to(ProtocolState.READ_PROTOCOL_INFO).chain(
                                            PipelineBuilder.builderFor(ProtocolEvent.receivedProtocolInfo)
                                                    .to(ProtocolState.HANDLE_PROTOCOL_VERSION)
                                                    .chain(PipelineBuilder.builderFor(ProtocolEvent.disconnect).to(ProtocolState.IDLE))
                                            ,
                                            PipelineBuilder.builderFor(ProtocolEvent.disconnect).to(ProtocolState.IDLE)
                                    ),
                                    PipelineBuilder.builderFor(ProtocolEvent.disconnect).to(ProtocolState.IDLE)
                            )
        );

        pipeline.setExecutor(new SerialExecutor());
    }
}
