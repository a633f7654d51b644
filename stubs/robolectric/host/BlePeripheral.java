package host;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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
 */
public class BlePeripheral extends GattDevice {
  public static final UUID SERVICE = UUID.fromString("5e1f0001-7c3a-4b8e-9d2f-0a6b1c4d8e21");
  public static final UUID STATUS = UUID.fromString("5e1f0002-7c3a-4b8e-9d2f-0a6b1c4d8e21");
  public static final UUID COMMAND = UUID.fromString("5e1f0003-7c3a-4b8e-9d2f-0a6b1c4d8e21");
  public static final UUID REPLY = UUID.fromString("5e1f0004-7c3a-4b8e-9d2f-0a6b1c4d8e21");
  public static final int MAX_MTU = 185;

  public final byte[] scanRecord;
  public final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);

  private final BluetoothGattCharacteristic status = characteristic(STATUS, BluetoothGattCharacteristic.PROPERTY_READ, null);
  private final BluetoothGattCharacteristic command = characteristic(COMMAND,
    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null);
  private final BluetoothGattCharacteristic reply = characteristic(REPLY, BluetoothGattCharacteristic.PROPERTY_READ
    | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE, new byte[0]);
  private final ByteArrayOutputStream memory = new ByteArrayOutputStream();
  private int writes;

  public BlePeripheral(Context context, String address, String name) {
    super(context, address, MAX_MTU);
    byte[] label = name.getBytes(StandardCharsets.US_ASCII);
    scanRecord = ByteBuffer.allocate(3 + 2 + label.length + 18)
      .put(new byte[] {2, 0x01, 0x06})
      .put((byte) (label.length + 1)).put((byte) 0x09).put(label)
      .put((byte) 17).put((byte) 0x07).put(serviceUuidBytes())
      .array();
    service.addCharacteristic(status);
    service.addCharacteristic(command);
    service.addCharacteristic(reply);
    addService(service);
    updateStatus();
  }

  /** The service UUID as it goes on the air: the 16 bytes, least significant first. */
  public static byte[] serviceUuidBytes() {
    return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
      .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits()).array();
  }

  @Override
  protected byte[] scanRecord() {
    return scanRecord;
  }

  public synchronized byte[] memory() {
    return memory.toByteArray();
  }

  public synchronized int writes() {
    return writes;
  }

  private void updateStatus() {
    status.setValue(new byte[] {(byte) (writes >> 8), (byte) writes, (byte) (memory.size() >> 8), (byte) memory.size()});
  }

  @Override
  protected void onWrite(Link link, BluetoothGattCharacteristic characteristic, byte[] written) {
    if (!characteristic.getUuid().equals(COMMAND)) {
      return;
    }
    byte operation = written.length == 0 ? 0 : written[0];
    List<byte[]> answers = new ArrayList<>();
    synchronized (this) {
      writes++;
      if (operation == 'A') {
        memory.write(written, 1, written.length - 1);
        answers.add(new byte[] {'A', (byte) (memory.size() >> 8), (byte) memory.size()});
      } else if (operation == 'R') {
        byte[] data = memory.toByteArray();
        int piece = link.mtu() - 3 - 3;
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
      link.send(reply, answer);
    }
  }
}
