package host;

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
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for a BLE peripheral (a device, which can't be had here), on Robolectric's Bluetooth
 * shadows. It advertises a scan record (flags, complete local name, its 128-bit service UUID) to the
 * adapter's LE scanner and serves one service of three characteristics:
 * <ul>
 *   <li>STATUS (read): writes received so far and bytes held, two bytes each, big-endian;
 *   <li>COMMAND (write, write without response): an operation byte, then its data;
 *   <li>REPLY (read, notify, indicate): the answer to each command, sent while its client
 *       configuration descriptor enables notifications or indications (reset on disconnection).
 * </ul>
 * Operations: 'A' appends the data to the memory and answers 'A' and the memory's length (2 bytes);
 * 'R' answers the memory in pieces that fit the MTU, each 'R', the count of bytes still to come
 * (2 bytes) and the data; 'C' clears the memory and answers 'C' 0 0; any other byte is answered
 * with '?' and that byte. The MTU is the smaller of the one asked for and {@link #MAX_MTU}.
 * While out of range, a connection attempt fails with status 133 after {@link #linkTimeoutMs}, and
 * an open link answers no request.
 */
public class BlePeripheral {
  public static final UUID SERVICE = UUID.fromString("5e1f0001-7c3a-4b8e-9d2f-0a6b1c4d8e21");
  public static final UUID STATUS = UUID.fromString("5e1f0002-7c3a-4b8e-9d2f-0a6b1c4d8e21");
  public static final UUID COMMAND = UUID.fromString("5e1f0003-7c3a-4b8e-9d2f-0a6b1c4d8e21");
  public static final UUID REPLY = UUID.fromString("5e1f0004-7c3a-4b8e-9d2f-0a6b1c4d8e21");
  public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  public static final int MAX_MTU = 185;
  public static final long ADVERTISING_INTERVAL_MS = 100;

  public final BluetoothAdapter adapter;
  public final BluetoothDevice device;
  public final byte[] scanRecord;
  public final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
  public volatile boolean inRange = true;
  public volatile long linkTimeoutMs = 30000;
  private volatile boolean advertising;

  private final BluetoothGattCharacteristic status = new BluetoothGattCharacteristic(STATUS,
    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
  private final BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(COMMAND,
    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
    BluetoothGattCharacteristic.PERMISSION_WRITE);
  private final BluetoothGattCharacteristic reply = new BluetoothGattCharacteristic(REPLY,
    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY
      | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
  private final BluetoothGattDescriptor replyConfig = new BluetoothGattDescriptor(CLIENT_CONFIG,
    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
  private final ByteArrayOutputStream memory = new ByteArrayOutputStream();
  private int writes;

  public BlePeripheral(Context context, String address, String name) {
    adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    device = adapter.getRemoteDevice(address);
    byte[] label = name.getBytes(StandardCharsets.US_ASCII);
    scanRecord = ByteBuffer.allocate(3 + 2 + label.length + 18)
      .put(new byte[] {2, 0x01, 0x06})
      .put((byte) (label.length + 1)).put((byte) 0x09).put(label)
      .put((byte) 17).put((byte) 0x07).put(serviceUuidBytes())
      .array();
    replyConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    reply.addDescriptor(replyConfig);
    reply.setValue(new byte[0]);
    service.addCharacteristic(status);
    service.addCharacteristic(command);
    service.addCharacteristic(reply);
    updateStatus();
    shadowOf(device).setGattConnectionInterceptor(this::onConnectionAttempt);
  }

  /** The service UUID as it goes on the air: the 16 bytes, least significant first. */
  public static byte[] serviceUuidBytes() {
    return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
      .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits()).array();
  }

  /**
   * Starts advertising: every {@link #ADVERTISING_INTERVAL_MS}, while in range, each running LE scan
   * whose filters let it through receives the scan record (one that crosses a scan's start or stop
   * is missed, as on the air).
   */
  public void advertise(int rssi) {
    advertising = true;
    Thread air = new Thread(() -> {
      while (advertising) {
        if (inRange) {
          deliver(adapter, new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi, System.nanoTime()));
        }
        pause(ADVERTISING_INTERVAL_MS);
      }
    });
    air.setDaemon(true);
    air.start();
  }

  /** Hands an advert heard on the air to each running LE scan of the adapter whose filters let it through. */
  public static void deliver(BluetoothAdapter adapter, ScanResult result) {
    ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
    try {
      for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
        List<ScanFilter> filters = scan.scanFilters();
        if (scan.scanCallback() != null && (filters == null || filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result)))) {
          scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
      }
    } catch (ConcurrentModificationException missed) {
      // a scan started or stopped meanwhile
    }
  }

  public void stopAdvertising() {
    advertising = false;
  }

  public synchronized byte[] memory() {
    return memory.toByteArray();
  }

  public synchronized int writes() {
    return writes;
  }

  private void onConnectionAttempt(BluetoothGatt gatt) {
    ShadowBluetoothGatt shadow = shadowOf(gatt);
    BluetoothGattCallback central = shadow.getGattCallback();
    if (!inRange) {
      Thread timer = new Thread(() -> {
        pause(linkTimeoutMs);
        central.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
      });
      timer.setDaemon(true);
      timer.start();
      return;
    }
    shadow.addDiscoverableService(service);
    shadow.allowCharacteristicNotification(reply);
    shadow.setGattCallback(new Link(central));
    shadow.notifyConnection(device.getAddress());
  }

  private static void pause(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private void updateStatus() {
    status.setValue(new byte[] {(byte) (writes >> 8), (byte) writes, (byte) (memory.size() >> 8), (byte) memory.size()});
  }

  /** One connection: hands the shadow's answers on to the central while in range, and serves writes. */
  private class Link extends BluetoothGattCallback {
    private final BluetoothGattCallback central;
    private int mtu = 23;

    Link(BluetoothGattCallback central) {
      this.central = central;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        replyConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
      }
      central.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      if (inRange) central.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      if (inRange) central.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      if (inRange) central.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      if (inRange) central.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
      if (!inRange) return;
      this.mtu = Math.min(mtu, MAX_MTU);
      central.onMtuChanged(gatt, this.mtu, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      if (!inRange) return;
      byte[] written = characteristic.getValue();
      central.onCharacteristicWrite(gatt, characteristic, status);
      if (characteristic.getUuid().equals(COMMAND)) {
        serve(gatt, written == null ? new byte[0] : written);
      }
    }

    private void serve(BluetoothGatt gatt, byte[] written) {
      byte operation = written.length == 0 ? 0 : written[0];
      List<byte[]> answers = new ArrayList<>();
      synchronized (BlePeripheral.this) {
        writes++;
        if (operation == 'A') {
          memory.write(written, 1, written.length - 1);
          answers.add(new byte[] {'A', (byte) (memory.size() >> 8), (byte) memory.size()});
        } else if (operation == 'R') {
          byte[] data = memory.toByteArray();
          int piece = mtu - 3 - 3;
          int at = 0;
          do {
            int length = Math.min(piece, data.length - at);
            int rest = data.length - at - length;
            answers.add(ByteBuffer.allocate(3 + length).put((byte) 'R').putShort((short) rest)
              .put(data, at, length).array());
            at += length;
          } while (at < data.length);
        } else if (operation == 'C') {
          memory.reset();
          answers.add(new byte[] {'C', 0, 0});
        } else {
          answers.add(new byte[] {'?', operation});
        }
        updateStatus();
      }
      for (byte[] answer : answers) {
        send(gatt, answer);
      }
    }

    private void send(BluetoothGatt gatt, byte[] value) {
      byte[] config = replyConfig.getValue();
      if (config == null || config.length == 0 || (config[0] & 0x03) == 0) return;
      reply.setValue(value);
      central.onCharacteristicChanged(gatt, reply, Arrays.copyOf(value, value.length));
    }
  }
}
