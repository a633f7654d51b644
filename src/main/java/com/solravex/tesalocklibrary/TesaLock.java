/*
 * Wraps one scanned Bluetooth lock: it subscribes to the lock's GATT characteristics, keeps the
 * session key the lock sends, and derives per-purpose AES keys from it to encrypt client ids, keys
 * and OTA payloads. Every subscription resets the key-ready flag, so the encrypt methods block in
 * waitForKey until a new key notification arrives. Opening and firmware update run as action tasks
 * on the ScannedDevice. Their result callbacks store and upload opening reports, vibrate once for
 * success and twice for failure, and then forward the result.
 */
package com.solravex.tesalocklibrary;

import android.content.Context;
import android.os.Build;
import android.os.Vibrator;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.action.ActionTask;
import app.action.ResultActionTask;
import app.ble.Converter;
import app.ble.ScannedDevice;
import util.bytes.ByteUtils;

final class TesaLock {
    static final byte[] seed = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Custom service and characteristic UUIDs of the lock. All seven share the same suffix and
     * differ only in the first group.
     */
    static final UUID lockService = UUID.fromString("9A0852AC-C541-11E7-ABC4-CEC278B6B50A");
    static final UUID keyCharacteristic = UUID.fromString("9A085658-C541-11E7-ABC4-CEC278B6B50A");
    static final UUID statusCharacteristic = UUID.fromString("9A085D10-C541-11E7-ABC4-CEC278B6B50A");
    static final UUID commandCharacteristic = UUID.fromString("9A085E14-C541-11E7-ABC4-CEC278B6B50A");
    static final UUID dataCharacteristic = UUID.fromString("9A085AD6-C541-11E7-ABC4-CEC278B6B50A");
    static final UUID nameCharacteristic = UUID.fromString("9A085F9A-C541-11E7-ABC4-CEC278B6B50A");
    static final UUID alertCharacteristic = UUID.fromString("9A08608A-C541-11E7-ABC4-CEC278B6B50A");

    /**
     * Standard Bluetooth SIG 16-bit UUIDs (Generic Access, Device Name, Device Information,
     * Firmware Revision String) expanded on the Bluetooth base UUID.
     */
    static final UUID genericAccessService = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    static final UUID deviceNameCharacteristic = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    static final UUID deviceInformationService = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID firmwareRevisionCharacteristic = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    static final byte offset = (byte) (seed.length - 18);

    /**
     * Byte patterns that isDfuMode and isAppLoader search for, as hex, inside the advertised scan
     * record.
     */
    static final byte[] dfuModeName = new byte[]{
            0x10, 0x09, 0x44, 0x65, 0x76, 0x69, 0x63, 0x65, 0x20, 0x44, 0x46, 0x55, 0x20, 0x4D, 0x6F, 0x64, 0x65

    };
    static final byte[] appLoaderName = new byte[]{
            0x0A, 0x09, 0x41, 0x70, 0x70, 0x4C, 0x6F, 0x61, 0x64, 0x65, 0x72,

    };

    /**
     * Guards sessionKey. It is false from each subscribeToDevice until the key characteristic
     * delivers bytes, and waiters block on the sessionKey monitor while it is false.
     */
    private final AtomicBoolean keyReady = new AtomicBoolean(false);
    private ScannedDevice device;
    private Date timestamp;
    private String deviceName = null;
    private String serialNumber = null;
    private String firmwareVersion;
    /**
     * Fixed at 20 bytes, the SHA-1 output size. The key notification copies at most this many
     * bytes into it.
     */
    private final byte[] sessionKey = new byte[20];
    /**
     * Receives hex strings of the raw session key, of encrypted commands and OTA payloads, and of
     * the encrypted client id.
     */
    interface TesaLockListener {
        void onKeyData(String data);

        void onCommandData(String data);

        void onClientIdData(String data);
    }

    private TesaLockListener listener;

    TesaLock(ScannedDevice device) {
        this.device = device;
        // Subscribing here lets the key notification start filling sessionKey before any encrypt
        // call waits on it.
        resubscribe();
    }

    // Derives a key from the session key and the given label (SHA-1, then MD5) and applies it to the data
    private byte[] applySessionKey(byte[] data, String label) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        synchronized (sessionKey) {
            digest.update(sessionKey, 0, sessionKey.length);
        }
        byte[] hash = digest.digest();

        byte[] labelBytes = label.getBytes();
        byte[] hashAndLabel = new byte[hash.length + labelBytes.length];
        System.arraycopy(hash, 0, hashAndLabel, 0, hash.length);
        System.arraycopy(labelBytes, 0, hashAndLabel, hash.length, labelBytes.length);

        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(hashAndLabel);

        byte[] derivedKey = md5.digest();

        data = ByteUtils.encryptAes(derivedKey, data);
        return data;
    }

    /**
     * Loops rather than waiting once, so a spurious wakeup is not taken as the key being ready.
     */
    private void waitForKey() {
        synchronized (sessionKey) {
            while (!keyReady.get()) {
                try {
                    sessionKey.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // The task was cancelled: stop waiting and keep the interrupt for the caller.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    void openLock(final Context context, final Credential credential, RequestCallback callback) throws ConnectionException {
        resubscribe();
        openLockWithOptions(context, credential, callback, null);
    }

    /**
     * Resubscribing before execution resets keyReady, so the request's encrypt calls wait for the
     * key sent on this connection.
     */
    void openLockWithOptions(final Context context, final Credential credential, final RequestCallback callback, final ActionTask.ProgressReporter reporter) throws ConnectionException {
        RequestContext actionTask = new RequestContext(context, this, credential);
        ScannedDevice device = this.device;
        resubscribe();
        device.executeWithCallback(actionTask, new ResultActionTask.ResultCallback() {
            @Override
            public void onResult(ActionTask.Status status, Object result) {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                DoorMessage response = (DoorMessage) result;
                // A report is stored only when the lock answered (not timed out) with a non-empty
                // response. The upload then sends every stored report, not just this one.
                if (response.getType() != RequestContext.DoorState.TIMED_OUT) {
                    if (response.getResponse() != null && response.getResponse().length > 0) {
                        LockDatabaseHelper.saveOpeningReport(context, credential.getSiteId(), response);
                        final ArrayList reports = LockDatabaseHelper.getAllReports(context);
                        OpeningsUploadTask openingUploadTask = new OpeningsUploadTask(reports);
                        openingUploadTask.setUploadListener(new OpeningsUploadTask.UploadListener() {
                            @Override
                            public void onUploaded() {
                                // Deletes exactly the list captured before the upload, so reports
                                // saved while it was running stay for the next upload.
                                LockDatabaseHelper.deleteReports(context, reports);
                            }

                            @Override
                            public void onUploadFailed() {
                                // On failure, a retry job is scheduled only on API 21 and later.
                                // Older devices keep the reports until the next successful opening
                                // uploads them.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    JobReportLockData.scheduleJob(context);
                            }
                        });

                        openingUploadTask.execute();
                    }
                }
                // Any state other than OPENED gives two 250 ms pulses started 500 ms apart. OPENED
                // gives one pulse.
                if (response.getType() != RequestContext.DoorState.OPENED) {
                    v.vibrate(250);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                v.vibrate(250);

                callback.onResult(status, response);
            }
        }, reporter);
    }

    /**
     * Each listener event is mapped onto the optional updateCallback: stack progress to
     * onSendProgress, app progress to onProgress, bootloader progress to onWriteProgress. Null
     * checks make updateCallback optional, but resultCallback must be non-null.
     */
    void sendFirmwareFile(final Context context, final String otaKey, FirmwareInfo appFirmware, FirmwareInfo stackFirmware, final FirmwareFinder.UpdateCallback updateCallback, final FirmwareFinder.ResultCallback resultCallback) throws ConnectionException {
        resubscribe();
        final FirmwareUpdateTask actionTask = new FirmwareUpdateTask(context, this, otaKey, stackFirmware, appFirmware);
        actionTask.setListener(new FirmwareUpdateTask.Listener() {
            @Override
            public void onStackProgress(int progress, float speedInSeconds) {
                if (updateCallback != null) {
                    updateCallback.onSendProgress(progress, speedInSeconds);
                }
            }

            @Override
            public void onStateChanged(ConnectionState connectionState) {
                if (updateCallback != null) {
                    updateCallback.onStateChanged(StateMapper.mapState(connectionState));
                }
            }

            @Override
            public void onInfo(String info) {
                if (updateCallback != null) {
                    updateCallback.onMessage(info);
                }
            }

            @Override
            public void onAppProgress(int percentage, float avgSpeedKBps) {
                if (updateCallback != null) {
                    updateCallback.onProgress(percentage, avgSpeedKBps);
                }
            }

            @Override
            public void onBootloaderProgress(int progress, float speedInSeconds) {
                if (updateCallback != null) {
                    updateCallback.onWriteProgress(progress, speedInSeconds);
                }
            }
        });
        device.executeWithCallback(actionTask, new ResultActionTask.ResultCallback() {
            @Override
            public void onResult(ActionTask.Status status, Object result) {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                UpdateResult response = (UpdateResult) result;

                // Same vibration pattern as opening: two pulses for any code other than SUCCESS,
                // one otherwise.
                if (response.getCode() != UpdateResult.ResultCode.SUCCESS) {

                    v.vibrate(250);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                v.vibrate(250);
                resultCallback.onComplete(status, response);
            }
        }, updateCallback);
    }

    void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    void setDevice(ScannedDevice device) {
        this.device = device;
        resubscribe();
    }

    /**
     * The scan record and the pattern are both turned into hex, and the pattern may appear
     * anywhere in the record.
     */
    boolean isDfuMode() {
        String name = ByteUtils.bytesToHex(device.getScanRecord());
        return name.contains(ByteUtils.bytesToHex(dfuModeName));
    }

    /**
     * Returns an empty array if encryption throws, and the listener then receives an empty hex
     * string.
     */
    byte[] encryptClientId(byte[] uuid) {
        waitForKey();
        try {
            uuid = applySessionKey(uuid, "TESA_CLIENTE");
        } catch (Exception ex) {
            uuid = new byte[0];
            ex.printStackTrace();
        }
        if (listener != null) {
            listener.onClientIdData(ByteUtils.bytesToHex(uuid));
        }
        return uuid;
    }

    /**
     * Replaces the device and restarts key readiness. Any encrypt call made after this blocks
     * until the key characteristic delivers again. The timestamp records when the subscription was
     * made.
     */
    void subscribeToDevice(ScannedDevice device) {
        this.device = device;
        keyReady.set(false);
        timestamp = new Date();

        device.addNotifyCallback(TesaLock.genericAccessService, TesaLock.deviceNameCharacteristic, new Converter() {
            @Override
            public Object decode(byte[] data) {
                try {
                    // Read as ISO-8859-1 so each byte maps to one character. If decoding fails,
                    // the field is cleared, and getSerialNumber then falls back to the scan name.
                    deviceName = new String(data, "ISO-8859-1");
                } catch (Exception ex) {
                    deviceName = null;
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            public void encode(Object obj) {

            }
        });
        device.addNotifyCallback(TesaLock.lockService, TesaLock.nameCharacteristic, new Converter() {
            @Override
            public Object decode(byte[] data) {
                try {
                    serialNumber = new String(data, "ISO-8859-1");
                    serialNumber = serialNumber.trim();
                } catch (Exception ex) {
                    serialNumber = null;
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            public void encode(Object obj) {

            }
        });

        device.addNotifyCallback(TesaLock.lockService, TesaLock.keyCharacteristic, new Converter<byte[]>() {
            @Override
            public byte[] decode(byte[] data) {
                return data;
            }

            @Override
            public void encode(byte[] data) {
                // Copies min(20, data.length) bytes. A 16-byte notification overwrites bytes 0 to
                // 15 and leaves bytes 16 to 19 as they were, and a 24-byte one drops its last 4
                // bytes.
                synchronized (sessionKey) {
                    if (sessionKey.length < data.length)
                        System.arraycopy(data, 0, sessionKey, 0, sessionKey.length);
                    else
                        System.arraycopy(data, 0, sessionKey, 0, data.length);
                    // The flag is set before notifyAll while the monitor is held, so woken waiters
                    // see it as true and leave their loop.
                    keyReady.set(true);
                    sessionKey.notifyAll();
                }
                if (listener != null) {
                    listener.onKeyData(ByteUtils.bytesToHex(data));
                }
            }
        });

        device.addNotifyCallback(TesaLock.lockService, TesaLock.statusCharacteristic, new Converter() {
            @Override
            public Object decode(byte[] data) {
                return ByteUtils.bytesToHex(data);
            }

            @Override
            public void encode(Object obj) {

            }
        });
        device.addNotifyCallback(TesaLock.lockService, TesaLock.dataCharacteristic, new Converter() {
            @Override
            public Object decode(byte[] data) {
                String name = ByteUtils.bytesToHex(data);
                return name;
            }

            @Override
            public void encode(Object obj) {

            }
        });

        // decode yields a hex string, and encode stores that same String as the firmware version.
        // Until encode runs, getFirmwareVersion returns null.
        device.addNotifyCallback(TesaLock.deviceInformationService, TesaLock.firmwareRevisionCharacteristic, new Converter() {
            @Override
            public Object decode(byte[] data) {
                return ByteUtils.bytesToHex(data);
            }

            @Override
            public void encode(Object firmwareVersion) {
                TesaLock.this.firmwareVersion = (String) firmwareVersion;
            }
        });
    }

    boolean isAppLoader() {
        String name = ByteUtils.bytesToHex(device.getScanRecord());
        return name.contains(ByteUtils.bytesToHex(appLoaderName));
    }

    /**
     * Uses the same label as encryptClaveAndNotify but does not report to the listener.
     */
    byte[] encryptClave(byte[] key) {
        waitForKey();
        byte[] result = key;
        try {
            result = applySessionKey(key, "TESA_CLAVE");
        } catch (Exception ex) {
            result = new byte[0];
            ex.printStackTrace();
        }
        return result;
    }

    void resubscribe() {
        subscribeToDevice(device);
    }

    /**
     * On failure it returns an empty array and still notifies the listener with the empty hex.
     */
    byte[] encryptClaveAndNotify(byte[] key) {
        waitForKey();
        byte[] result = key;
        try {
            result = applySessionKey(key, "TESA_CLAVE");
        } catch (Exception ex) {
            result = new byte[0];
            ex.printStackTrace();
        }
        if (listener != null)
            listener.onCommandData(ByteUtils.bytesToHex(result));
        return result;
    }

    String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Only the label differs from encryptClaveAndNotify, so the same data gives a different key
     * and ciphertext.
     */
    byte[] encryptOtaPayload(byte[] key) {
        waitForKey();
        byte[] result = key;
        try {
            result = applySessionKey(key, "TESA_OTA");
        } catch (Exception ex) {
            result = new byte[0];
            ex.printStackTrace();
        }
        if (listener != null)
            listener.onCommandData(ByteUtils.bytesToHex(result));
        return result;
    }

    String getAddress() {
        return device.getDevice().getAddress();
    }

    int getRssi() {
        return device.getRssi();
    }

    ScannedDevice getDevice() {
        return device;
    }

    Date getTimestamp() {
        return timestamp;
    }

    /**
     * Order of preference is the serial from the name characteristic (already trimmed), then the
     * device name, then the scan name, trimmed.
     */
    String getSerialNumber() {
        if (serialNumber != null)
            return serialNumber;
        String name = deviceName;
        if (name == null)
            name = getDevice().getScanName();
        return name.trim();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TESA_Lock{");
        sb.append("device=").append(device.getScanName());
        sb.append('}');
        return sb.toString();
    }
}
