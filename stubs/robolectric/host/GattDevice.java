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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Base of the BLE device stand-ins (devices can't be had here), on Robolectric's Bluetooth shadows:
 * it advertises a scan record to the adapter's running LE scans, accepts connections while in
 * range, serves its GATT services, and hands each characteristic write and each subscription to the
 * device. While out of range, a connection attempt fails with status 133 after
 * {@link #linkTimeoutMs}, and an open link answers no request.
 */
public abstract class GattDevice {
  public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  public static final long ADVERTISING_INTERVAL_MS = 100;

  public final BluetoothAdapter adapter;
  public final BluetoothDevice device;
  public volatile boolean inRange = true;
  public volatile long linkTimeoutMs = 30000;
  private volatile boolean advertising;
  private final int maxMtu;
  private final List<BluetoothGattService> services = new ArrayList<>();

  protected GattDevice(Context context, String address, int maxMtu) {
    adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    device = adapter.getRemoteDevice(address);
    this.maxMtu = maxMtu;
    shadowOf(device).setGattConnectionInterceptor(this::onConnectionAttempt);
  }

  /** The record the device advertises. */
  protected abstract byte[] scanRecord();

  /** A characteristic written by the central has its new value. */
  protected abstract void onWrite(Link link, BluetoothGattCharacteristic characteristic, byte[] value);

  /** The central enabled notifications or indications of a characteristic. */
  protected void onSubscribed(Link link, BluetoothGattCharacteristic characteristic) {
  }

  protected void addService(BluetoothGattService service) {
    services.add(service);
  }

  /** A characteristic; one that notifies or indicates gets its client configuration descriptor. */
  protected static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
    BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
      BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
      BluetoothGattDescriptor config = new BluetoothGattDescriptor(CLIENT_CONFIG,
        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
      config.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
      characteristic.addDescriptor(config);
    }
    characteristic.setValue(value);
    return characteristic;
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
          deliver(adapter, new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), rssi, System.nanoTime()));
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
    for (BluetoothGattService service : services) {
      shadow.addDiscoverableService(service);
      for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
        if (characteristic.getDescriptor(CLIENT_CONFIG) != null) {
          shadow.allowCharacteristicNotification(characteristic);
        }
      }
    }
    shadow.setGattCallback(new Link(gatt, central));
    shadow.notifyConnection(device.getAddress());
  }

  protected static void pause(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** One connection: hands the shadow's answers on to the central while in range, and serves writes. */
  public class Link extends BluetoothGattCallback {
    private final BluetoothGatt gatt;
    private final BluetoothGattCallback central;
    private int mtu = 23;

    Link(BluetoothGatt gatt, BluetoothGattCallback central) {
      this.gatt = gatt;
      this.central = central;
    }

    public int mtu() {
      return mtu;
    }

    /** Sends value as a notification or indication of characteristic, if the central enabled them. */
    public void send(BluetoothGattCharacteristic characteristic, byte[] value) {
      byte[] config = characteristic.getDescriptor(CLIENT_CONFIG).getValue();
      if (config == null || config.length == 0 || (config[0] & 0x03) == 0) return;
      characteristic.setValue(value);
      central.onCharacteristicChanged(gatt, characteristic, Arrays.copyOf(value, value.length));
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        for (BluetoothGattService service : services) {
          for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if (characteristic.getDescriptor(CLIENT_CONFIG) != null) {
              characteristic.getDescriptor(CLIENT_CONFIG).setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
          }
        }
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
      if (!inRange) return;
      central.onDescriptorWrite(gatt, descriptor, status);
      byte[] config = descriptor.getValue();
      if (config != null && config.length > 0 && (config[0] & 0x03) != 0) {
        onSubscribed(this, descriptor.getCharacteristic());
      }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
      if (!inRange) return;
      this.mtu = Math.min(mtu, maxMtu);
      central.onMtuChanged(gatt, this.mtu, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      if (!inRange) return;
      byte[] written = characteristic.getValue();
      central.onCharacteristicWrite(gatt, characteristic, status);
      onWrite(this, characteristic, written == null ? new byte[0] : written);
    }
  }
}
