/*
 * Builds up front the list of Bluetooth steps that updates a lock's firmware, and turns the
 * outcome into an UpdateResult. Unless the lock is in DFU or app-loader mode, a first connection
 * reads the firmware revision and names and then authenticates. Next come an optional bootloader
 * transfer, an optional stack transfer, the app transfer, and a final connection that rereads the
 * revision. Each transfer runs on its own connection from buildTransferSteps. Callbacks fired
 * while steps run write the shared result, status, version and name fields and can mark later
 * steps skipped; buildResult reads those fields.
 */
package com.solravex.tesalocklibrary;

import android.content.Context;

import app.action.ActionTask;
import app.action.BluetoothAction;
import app.action.ConnectAction;
import app.action.DelayAction;
import app.action.DisconnectAction;
import app.action.EnableNotifyAction;
import app.action.MtuRequestAction;
import app.action.ReadCharacteristicsAction;
import app.action.WaitDisconnectAction;
import app.action.WriteAction;
import app.ble.ScannedDevice;
import util.bytes.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

class FirmwareUpdateTask extends ItemListOperation {

    private final String stackPath;
    private final String appPath;
    private final String secret;
    private final byte[] clientId;
    private final String otaKey;
    private final boolean isGbl;
    private final String dataDir;

    /**
     * Stays null unless a callback records a specific outcome; buildResult then picks the
     * UpdateResult constructor without a result code.
     */
    private UpdateResult.ResultCode result = null;
    private String versionBefore = "";
    private String versionAfter = "";
    /**
     * Starts as TIMED_OUT, so if no callback ever records an outcome the update is reported as
     * timed out.
     */
    private ActionTask.Status status = ActionTask.Status.TIMED_OUT;
    /**
     * Device name from the generic access service; used as the result's info text only when the
     * lock-service name in message is null.
     */
    private String deviceInfo = "";
    private String message = null;
    private Listener listener;

    public interface Listener {
        /**
         * getCode values do not follow declaration order: the bootloader states sit third and
         * fourth here but have codes 6 and 7, so ordinal() and getCode() differ.
         */
        enum ConnectionState {
            CONNECTING(0),
            AUTHENTICATING(1),
            SENDING_BOOTLOADER_FILE(6),
            WRITING_BOOTLOADER_FILE(7),
            SENDING_STACK_FILE(2),
            WRITING_STACK_FILE(3),
            SENDING_APP_FILE(4),
            WRITING_APP_FILE(5);

            private final int code;

            ConnectionState(int code) {
                this.code = code;
            }

            public int getCode() {
                return code;
            }
        }

        void onStateChanged(ConnectionState connectionState);

        void onInfo(String info);

        void onAppProgress(int percent, float kbitPerSecond);

        void onStackProgress(int percent, float kbitPerSecond);

        void onBootloaderProgress(int percent, float kbitPerSecond);
    }

    /**
     * Needs a non-null app firmware, whose checksum becomes the authentication secret and whose
     * extension (case-insensitive .gbl) selects the GBL flow; the stack firmware may be null to
     * leave out its transfer. The client id digest is cut or zero-padded to exactly 32 bytes by
     * Arrays.copyOf.
     */
    FirmwareUpdateTask(Context applicationContext, TesaLock lock, String otaKey, FirmwareInfo firmwareStack, FirmwareInfo firmwareApp) throws ConnectionException {
        super(applicationContext, lock, 8000, 8000);
        this.stackPath = firmwareStack != null ? firmwareStack.getPath() : null;
        this.appPath = firmwareApp.getPath();
        this.clientId = Arrays.copyOf(TesaMessagingService.getClientIdDigest(applicationContext), 32);
        this.otaKey = otaKey;
        this.secret = firmwareApp.getChecksum();
        this.isGbl = firmwareApp.getPath().toLowerCase().endsWith(".gbl");
        this.dataDir = applicationContext.getApplicationInfo().dataDir;
    }

    /**
     * Which state each transfer target announces when its first progress report arrives.
     */
    private static final HashMap<Target, Listener.ConnectionState> sendStates = new HashMap<>();

    static {
        sendStates.put(Target.BOOTLOADER, Listener.ConnectionState.SENDING_BOOTLOADER_FILE);
        sendStates.put(Target.STACK, Listener.ConnectionState.SENDING_STACK_FILE);
        sendStates.put(Target.APP, Listener.ConnectionState.SENDING_APP_FILE);
    }

    /**
     * Which state each target announces once its stop command completes.
     */
    private static final HashMap<Target, Listener.ConnectionState> writeStates = new HashMap<>();

    static {
        writeStates.put(Target.BOOTLOADER, Listener.ConnectionState.WRITING_BOOTLOADER_FILE);
        writeStates.put(Target.STACK, Listener.ConnectionState.WRITING_STACK_FILE);
        writeStates.put(Target.APP, Listener.ConnectionState.WRITING_APP_FILE);
    }

    private enum Target {
        BOOTLOADER, STACK, APP
    }

    /**
     * Each transfer gets its own connection and ends with a disconnect plus a wait for it; a null
     * filePath makes the transfer send fileData instead.
     */
    private ArrayList<BluetoothAction> buildTransferSteps(final Target target, ScannedDevice device, final String filePath, final byte[] fileData, final FileTransfer.ProgressListener progressListener) {
        ArrayList<BluetoothAction> steps = new ArrayList<>();
        steps.add(new ConnectAction(context, device, 12000, true));
        steps.add(new MtuRequestAction(device, 512));
        steps.add(CommandRequest.createStart(device));

        FileTransfer transfer;

        if (filePath != null) {
            transfer = new FileTransfer(device, filePath);
        } else {
            transfer = new FileTransfer(device, fileData);
        }

        // One-element array so the anonymous listener can flip a flag captured from this method,
        // since captured locals must be effectively final.
        final boolean[] failed = {false};
        transfer.setListener(new FileTransfer.ProgressListener() {
            @Override
            public void onProgress(int progress, float percentage) {
                // On the first progress report only, and only with a listener set, the result is
                // pessimistically set to a failed transfer and the send state is announced; this
                // stands unless the app's stop command later completes.
                if (listener != null && !failed[0]) {

                    result = UpdateResult.ResultCode.COULD_NOT_COMPLETE_FILE_TRANSFER_PLEASE_TRY_AGAIN;
                    status = ActionTask.Status.FAILED;
                    failed[0] = true;
                    listener.onStateChanged(sendStates.get(target));
                }
                // Forwards every progress report, including the first, to the caller's per-target
                // listener.
                if (progressListener != null) {
                    progressListener.onProgress(progress, percentage);
                }
            }
        });
        steps.add(transfer);

        CommandRequest stop = CommandRequest.createStop(device);
        stop.setListener(new CommandRequest.CompletionListener() {
            @Override
            public void onCompleted() {
                // Completing a bootloader or stack stop leaves the result failed; only completion
                // of the app stop, the last transfer added, records SUCCESS and COMPLETED.
                // Example: the stack stop completes, then the app stop never does, so the task
                // reports the failed transfer.
                if (!target.equals(Target.APP)) {
                    result = UpdateResult.ResultCode.COULD_NOT_COMPLETE_FILE_TRANSFER_PLEASE_TRY_AGAIN;
                    status = ActionTask.Status.FAILED;
                } else {
                    result = UpdateResult.ResultCode.SUCCESS;
                    status = ActionTask.Status.COMPLETED;
                }
                if (listener != null) {
                    listener.onStateChanged(writeStates.get(target));
                }
            }
        });
        steps.add(stop);
        steps.add(new DisconnectAction(device));
        steps.add(new WaitDisconnectAction(device, 40f, 8000));
        return steps;
    }

    private ArrayList<BluetoothAction> createTransferSteps(final Target target, ScannedDevice device, final String filePath, final FileTransfer.ProgressListener progressListener) {
        return buildTransferSteps(target, device, filePath, null, progressListener);
    }

    /**
     * Bootloader data comes from bytes in memory rather than a file path.
     */
    private ArrayList<BluetoothAction> createBootloaderSteps(ScannedDevice device, final byte[] data, FileTransfer.ProgressListener progressListener) {
        return buildTransferSteps(Target.BOOTLOADER, device, null, data, progressListener);
    }

    @Override
    public Object computeResult() {
        return buildResult();
    }

    /**
     * Builds the whole step list before anything runs, so read callbacks can later mark steps of
     * this same list skipped. A listener set before this call receives the CONNECTING notice;
     * later events read the listener field at the moment they fire.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    protected List<BluetoothAction> createItems(final TesaLock lock) {
        final ArrayList<BluetoothAction> steps = new ArrayList<>();

        final Listener initialListener = this.listener;

        if (initialListener != null) {
            initialListener.onStateChanged(Listener.ConnectionState.CONNECTING);
        }

        //preparing read request for firmware revision and device name
        HashMap<UUID, List<UUID>> readRequests = new HashMap<>();
        // Each service maps to a one-element characteristic list; the same map serves both the
        // read before and the read after the update.
        List<UUID> characteristicsList = new ArrayList<>();
        characteristicsList.add(TesaLock.firmwareRevisionCharacteristic);
        readRequests.put(TesaLock.deviceInformationService, characteristicsList);
        characteristicsList = new ArrayList<>();
        characteristicsList.add(TesaLock.deviceNameCharacteristic);
        readRequests.put(TesaLock.genericAccessService, characteristicsList);
        characteristicsList = new ArrayList<>();
        characteristicsList.add(TesaLock.nameCharacteristic);
        readRequests.put(TesaLock.lockService, characteristicsList);

        // A lock in DFU or app-loader mode gets no first connection, read or authentication, so
        // its starting version stays unknown.
        if (lock.isDfuMode() || lock.isAppLoader()) {
            versionBefore = "UNKNOWN (STACK)";
        } else {
            steps.add(new ConnectAction(context, lock.getDevice(), 12000, true));
            // otaKey is hex text decoded to the key bytes; the app checksum serves as the secret.
            final Authenticator authenticator = new Authenticator(lock, ByteUtils.hexToBytes(otaKey), secret);
            ReadCharacteristicsAction infoAction = new ReadCharacteristicsAction(lock.getDevice(), readRequests);
            infoAction.setReadListener(new ReadCharacteristicsAction.ReadListener() {
                @Override
                public void onValueRead(UUID service, UUID characteristic, byte[] data) {
                    if (service.equals(TesaLock.deviceInformationService) && characteristic.equals(TesaLock.firmwareRevisionCharacteristic)) {
                        versionBefore = ByteUtils.bytesToHex(data);
                        // A reported 8900 is treated as 0510, which falls below the 520 threshold
                        // used next.
                        if (versionBefore.equals("8900")) {
                            versionBefore = "0510";
                        }

                        // AUTHENTICATING is announced as soon as the revision is read, before the
                        // authentication steps run.
                        if (listener != null)
                            listener.onStateChanged(Listener.ConnectionState.AUTHENTICATING);
                        try {
                            // The revision bytes became a hex string that is parsed here as a
                            // decimal number, e.g. bytes 05 20 give "0520" and then 520; a hex
                            // letter makes the parse fail, which is only printed, so no steps are
                            // skipped.
                            int intVer = Integer.parseInt(versionBefore);
                            if (isGbl) {
                                //skip the steps of the second connection
                                if (intVer >= 520) {
                                    // Skipping walks the complete list: a run starts at a
                                    // ConnectAction and ends at a DisconnectAction, and steps are
                                    // skipped while exactly two runs have begun. When the
                                    // bootloader asset was loaded, the second run is its transfer,
                                    // so it, its disconnect wait and the delay after it are
                                    // skipped, and the stack or app connect raises the count to
                                    // three and ends the skipping.
                                    boolean isConnectAction = false;
                                    int countConnectAction = 0;
                                    for (int i = 0; i < steps.size(); i++) {
                                        if (!isConnectAction) {
                                            if (steps.get(i) instanceof ConnectAction) {
                                                isConnectAction = true;
                                                countConnectAction++;
                                            }
                                        } else {
                                            if (steps.get(i) instanceof DisconnectAction) {
                                                isConnectAction = false;
                                            }
                                        }
                                        if (countConnectAction == 2) {
                                            steps.get(i).setSkipped(true);
                                        }
                                    }
                                }
                            } else {
                                if (intVer >= 520) {
                                    // For non-GBL images at revision 520 or above the update is
                                    // refused: the authenticator is flagged, every step from the
                                    // second connection on is skipped (count >= 2), including the
                                    // transfers and the final read, and the result becomes
                                    // INVALID_UPDATE_FORMAT.
                                    authenticator.setInvalidFormat(true);
                                    boolean isConnectAction = false;
                                    int countConnectAction = 0;
                                    for (int i = 0; i < steps.size(); i++) {
                                        if (!isConnectAction) {
                                            if (steps.get(i) instanceof ConnectAction) {
                                                isConnectAction = true;
                                                countConnectAction++;
                                            }
                                        } else {
                                            if (steps.get(i) instanceof DisconnectAction) {
                                                isConnectAction = false;
                                            }
                                        }
                                        if (countConnectAction >= 2) {
                                            steps.get(i).setSkipped(true);
                                        }
                                    }
                                    status = ActionTask.Status.FAILED;
                                    result = UpdateResult.ResultCode.INVALID_UPDATE_FORMAT;
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    if (service.equals(TesaLock.genericAccessService) && characteristic.equals(TesaLock.deviceNameCharacteristic)) {
                        try {
                            // ISO-8859-1 maps each byte to one character, and trim removes leading
                            // and trailing characters up to U+0020, including NUL; the name is
                            // only announced when non-empty.
                            deviceInfo = new String(data, "ISO-8859-1").trim();
                            if (listener != null && deviceInfo != null && deviceInfo.length() > 0)
                                listener.onInfo(deviceInfo);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            deviceInfo = "";
                        }
                    }

                    if (service.equals(TesaLock.lockService) && characteristic.equals(TesaLock.nameCharacteristic)) {
                        try {
                            // The lock-service name is kept in message and announced even when
                            // empty; buildResult prefers it over deviceInfo.
                            message = new String(data, "ISO-8859-1").trim();
                            if (listener != null)
                                listener.onInfo(message);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            message = null;
                        }
                    }
                }
            });
            steps.add(infoAction);

            steps.add(new EnableNotifyAction(lock.getDevice()));
            steps.add(new EncryptedMessage(lock, clientId));
            // Start command that follows authentication; a write error in the authenticator pauses
            // it.
            final CommandRequest response = CommandRequest.createStart(lock.getDevice());
            response.setPaused(false);
            authenticator.setWriteErrorListener(new WriteAction.CompletionListener() {
                @Override
                public void onError() {
                    response.setPaused(true);
                }
            });

            authenticator.setAuthListener(new Authenticator.AuthListener() {
                @Override
                public void onError(Authenticator.AuthListener.AuthError error) {
                    // Authentication errors set FAILED with a matching code; any other error kind
                    // maps to the generic FAILED code.
                    status = ActionTask.Status.FAILED;
                    if (error == Authenticator.AuthListener.AuthError.INVALID_VERSION) {
                        result = UpdateResult.ResultCode.INVALID_VERSION_FILE;
                    } else if (error == Authenticator.AuthListener.AuthError.AUTHENTICATION_FAILED) {
                        result = UpdateResult.ResultCode.AUTHENTICATION_FAILED;
                    } else {
                        result = UpdateResult.ResultCode.FAILED;
                    }
                }
            });
            steps.add(authenticator);
            steps.add(response);
        }
        // Added in both branches, so the DFU/app-loader path still issues a disconnect before the
        // transfers.
        steps.add(new DisconnectAction(lock.getDevice()));
        steps.add(new WaitDisconnectAction(lock.getDevice(), 40, 8000));

        try {
            // The bootloader setter image is sent only for GBL images to a lock not already in
            // app-loader mode; if reading the asset throws, the error is printed and the
            // bootloader steps are left out.
            if (isGbl && !lock.isAppLoader()) {
                InputStream inputStream = context.getAssets().open("NewBootloaderSetter.ebl");
                byte[] bootloaderData = new byte[inputStream.available()];
                inputStream.read(bootloaderData);
                inputStream.close();
                steps.addAll(createBootloaderSteps(lock.getDevice(), bootloaderData, new FileTransfer.ProgressListener() {
                    @Override
                    public void onProgress(int progress, float percentage) {
                        if (listener != null)
                            listener.onBootloaderProgress(progress, percentage);
                    }
                }));
                steps.add(new DelayAction(lock.getDevice(), 50f, 8000));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        //stack optional firmware upgrade
        if (stackPath != null) {
            steps.addAll(createTransferSteps(Target.STACK, lock.getDevice(), stackPath, new FileTransfer.ProgressListener() {
                @Override
                public void onProgress(int progress, float percentage) {
                    if (listener != null)
                        listener.onStackProgress(progress, percentage);
                }
            }));
            steps.add(new DelayAction(lock.getDevice(), 40f, 5000));
        }

        //app firmware upgrade
        steps.addAll(createTransferSteps(Target.APP, lock.getDevice(), appPath, new FileTransfer.ProgressListener() {
            @Override
            public void onProgress(int progress, float percentage) {
                if (listener != null)
                    listener.onAppProgress(progress, percentage);
            }
        }));

        steps.add(new DelayAction(lock.getDevice(), 40f, 2000));

        //read firmware revision and names again after the update
        steps.add(new ConnectAction(context, lock.getDevice(), 12000, true));
        // This second read runs after the reconnect; versionAfter receives the revision the
        // updated lock reports.
        ReadCharacteristicsAction infoAction = new ReadCharacteristicsAction(lock.getDevice(), readRequests);
        // Unlike the first read, this one stores the raw hex revision with no 8900 mapping and
        // updates deviceInfo without announcing it.
        infoAction.setReadListener(new ReadCharacteristicsAction.ReadListener() {
            @Override
            public void onValueRead(UUID service, UUID characteristic, byte[] data) {
                if (service.equals(TesaLock.deviceInformationService) && characteristic.equals(TesaLock.firmwareRevisionCharacteristic)) {
                    versionAfter = ByteUtils.bytesToHex(data);
                }
                if (service.equals(TesaLock.genericAccessService) && characteristic.equals(TesaLock.deviceNameCharacteristic)) {
                    try {
                        deviceInfo = new String(data, "ISO-8859-1").trim();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        deviceInfo = "";
                    }
                }

                if (service.equals(TesaLock.lockService) && characteristic.equals(TesaLock.nameCharacteristic)) {
                    try {
                        message = new String(data, "ISO-8859-1").trim();
                        if (listener != null)
                            listener.onInfo(message);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        message = null;
                    }
                }
            }
        });
        steps.add(infoAction);
        // The list ends with a disconnect but, unlike earlier sessions, no wait for it.
        steps.add(new DisconnectAction(lock.getDevice()));
        return steps;
    }

    /**
     * Event callbacks read this field when they fire, so a listener set mid-run receives the later
     * events.
     */
    void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * message wins over deviceInfo as the info text, and the result code is passed only when a
     * callback set one. Example: a non-GBL image on a lock reporting 0520 ends FAILED with
     * INVALID_UPDATE_FORMAT, versionBefore "0520" and an empty versionAfter because the final read
     * was skipped.
     */
    public UpdateResult buildResult() {
        UpdateResult updateResult;
        if (result == null) {
            if (message != null)
                updateResult = new UpdateResult(status, message, versionBefore, versionAfter);
            else
                updateResult = new UpdateResult(status, deviceInfo, versionBefore, versionAfter);
        } else {
            if (message != null)
                updateResult = new UpdateResult(status, result, message, versionBefore, versionAfter);
            else
                updateResult = new UpdateResult(status, result, deviceInfo, versionBefore, versionAfter);
        }
        return updateResult;
    }
}
