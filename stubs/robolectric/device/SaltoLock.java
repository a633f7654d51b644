package device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothGatt;

import ble.protocol.AesCipher;
import ble.protocol.BerCodec;
import ble.protocol.TlvItem;
import host.GattDevice;
import util.bytes.ByteUtils;

/**
 * Stand-in for a Salto lock (a device that can't be had here), on Robolectric's Bluetooth shadows.
 * It advertises, every {@link #ADVERTISING_INTERVAL_MS} while in range, either a legacy advert
 * (its service UUID) or a BLUEnet one (manufacturer 0x0199: command byte = its protocol's major
 * number, flags byte with bit 0 set while near), and serves one service: VERSION (read, notify,
 * indicate) holds 01 and its protocol version low byte first, then carries its notifications and
 * indications; the phone writes to WRITE. Its door is doorId and its secret a 16-byte AES key.
 * <ul>
 *   <li>0100: the phone writes 02 and its IDD, the lock indicates 03 and a 16-byte challenge, the
 *       phone writes 04 and the challenge encrypted with its nonce (AES-CBC, IV 16 x FF); the lock
 *       indicates 05 and ACCEPTED with its audit (TLV tag 1, 16 bytes: door, status, time, IDD) when
 *       that checks out with its secret, else 05 and {@link #REFUSED}.
 *   <li>0200: once the phone subscribes, the lock runs {@link LockProtocol} with its secret as kN
 *       over notifications (its packets) and writes (the phone's answers), CLOSEs with
 *       {@link #REFUSED} when the handshake fails, then ends the link.
 * </ul>
 * It misses the next {@link #missedConnections} connection attempts (never answered) and, out of
 * range, every one.
 */
public class SaltoLock {
    public static final UUID SERVICE = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17");
    public static final UUID VERSION = UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17");
    public static final UUID WRITE = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final long ADVERTISING_INTERVAL_MS = 100;
    /** The status of a key that fails the lock's check. */
    public static final byte REFUSED = 0x01;

    public final BluetoothDevice device;
    public volatile boolean inRange = true;
    public volatile boolean near = true;
    public volatile int missedConnections;

    private final BluetoothAdapter adapter;
    private final byte[] version;
    private final boolean bluenet;
    private final byte doorId;
    private final byte[] secret;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(VERSION,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattDescriptor config = new BluetoothGattDescriptor(CLIENT_CONFIG,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
    private final Handler air = new Handler(Looper.getMainLooper());
    private volatile boolean advertising;

    /**
     * @param version the protocol it speaks, as its version characteristic gives it: "0100", "0200"
     */
    public SaltoLock(Context context, String address, String version, boolean bluenet, byte doorId, byte[] secret) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        this.version = ByteUtils.hexToBytes(version);
        this.bluenet = bluenet;
        this.doorId = doorId;
        this.secret = secret;
        notify.addDescriptor(config);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectionAttempt);
    }

    public void advertise(int rssi) {
        advertising = true;
        Thread thread = new Thread(() -> {
            while (advertising) {
                if (inRange) {
                    GattDevice.deliver(adapter, new ScanResult(device, ScanRecord.parseFromBytes(advert()), rssi, System.nanoTime()));
                }
                try {
                    Thread.sleep(ADVERTISING_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public void stopAdvertising() {
        advertising = false;
    }

    private byte[] advert() {
        ByteBuffer record = ByteBuffer.allocate(21).put(new byte[]{2, 0x01, 0x06});
        if (bluenet) {
            return record.put(new byte[]{6, (byte) 0xFF, (byte) 0x99, 0x01, version[0], 0, (byte) (near ? 1 : 0)}).array();
        }
        // The service UUID goes on the air least significant byte first.
        return record.put((byte) 17).put((byte) 0x07).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits()).array();
    }

    private void onConnectionAttempt(BluetoothGatt gatt) {
        if (!inRange) {
            return;
        }
        if (missedConnections > 0) {
            missedConnections--;
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        notify.setValue(new byte[]{0x01, version[1], version[0]});
        config.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new Link(gatt, shadow.getGattCallback()));
        // the link comes up a moment later, as on the air
        air.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** One connection: hands the shadow's answers on to the phone and serves its writes. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback central;
        private final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
        private volatile boolean connected = true;
        private byte[] challenge;
        private byte[] idd;

        Link(BluetoothGatt gatt, BluetoothGattCallback central) {
            this.gatt = gatt;
            this.central = central;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                answers.offer(new byte[0]);
            }
            central.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            central.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            central.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            central.onDescriptorWrite(gatt, descriptor, status);
            byte[] value = descriptor.getValue();
            if (version[0] == 2 && value != null && value.length > 0 && (value[0] & 0x01) != 0) {
                Thread session = new Thread(new KeySession());
                session.setDaemon(true);
                session.start();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] written = characteristic.getValue();
            central.onCharacteristicWrite(gatt, characteristic, status);
            if (version[0] == 2) {
                answers.offer(written);
            } else if (written.length > 1 && written[0] == 0x02) {
                idd = Arrays.copyOfRange(written, 1, written.length);
                challenge = new byte[16];
                new SecureRandom().nextBytes(challenge);
                send(LockProtocol.concat(new byte[]{0x03}, challenge));
            } else if (written.length > 1 && written[0] == 0x04 && challenge != null) {
                byte[] signed = AesCipher.encrypt(challenge, secret, AesCipher.getDefaultIv(), AesCipher.CipherMode.CBC);
                if (!Arrays.equals(signed, Arrays.copyOfRange(written, 1, written.length))) {
                    send(new byte[]{0x05, REFUSED});
                    return;
                }
                byte[] audit = ByteBuffer.allocate(16).put(doorId).put(LockProtocol.ACCEPTED)
                        .putLong(System.currentTimeMillis()).put(idd, 0, Math.min(6, idd.length)).array();
                send(LockProtocol.concat(new byte[]{0x05, LockProtocol.ACCEPTED},
                        new BerCodec().encode(Collections.singletonList(new TlvItem(1, audit)))));
            }
        }

        /** Notifies or indicates the value while the phone's subscription allows it, on the phone's thread. */
        private void send(byte[] value) {
            air.post(() -> {
                byte[] subscription = config.getValue();
                if (connected && subscription != null && subscription.length > 0 && (subscription[0] & 0x03) != 0) {
                    notify.setValue(value);
                    central.onCharacteristicChanged(gatt, notify, value.clone());
                }
            });
        }

        /** Protocol 0200 from the lock's side, on its own thread. */
        private class KeySession extends LockProtocol implements Runnable {
            @Override
            protected byte[] transceive(byte[] packet) {
                send(packet);
                try {
                    byte[] answer = answers.poll(5, TimeUnit.SECONDS);
                    return answer == null ? new byte[0] : answer;
                } catch (InterruptedException e) {
                    return new byte[0];
                }
            }

            @Override
            public void run() {
                try {
                    try {
                        openDoor(secret, doorId);
                    } catch (IllegalStateException refused) {
                        if (!connected) {
                            return;
                        }
                        close(REFUSED);
                    }
                    air.post(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
                } catch (IllegalStateException linkLost) {
                    // the phone went away
                }
            }
        }
    }
}
