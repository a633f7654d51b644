package device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.solravex.tesalocklibrary.DoorMessage;

import host.GattDevice;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import util.bytes.ByteUtils;

/**
 * Stand-in for a TESA door (a device) on Robolectric's Bluetooth shadows. It advertises its serial
 * as its name, in a record padded with zeros to 31 bytes, and serves the lock service, the firmware
 * revision, its name and the file-transfer service. When the phone subscribes to the key
 * characteristic it sends a fresh 20-byte session key; everything the phone then writes is AES
 * encrypted with MD5(SHA-1(session key) + label): the client id ("TESA_CLIENTE", data
 * characteristic), the site's plan ("TESA_CLAVE", alert characteristic, in chunks), the site's key
 * ("TESA_CLAVE", status characteristic) and the firmware authentication ("TESA_OTA", command
 * characteristic: OTA key, then the firmware's version as text).
 * <p>A site key the door holds opens it; the answer, on the key characteristic, is 0x01 and the
 * response code (0x03, the report's length in two bytes and the code, then the report, from
 * firmware 5.20 on); another key gets 0x02 and a refusal, a busy door 0x00 and ERROR_BUSY. Each
 * opening adds an 8-byte audit record (time in seconds, the client id's first 3 bytes, the code);
 * a report carries the records not reported yet. The authentication is answered on the status
 * characteristic: 0x00 accepted, 0x01 a firmware not newer than the running one, 0x02 a wrong OTA
 * key. A transfer (start 0x00, chunks, stop 0x03) installs the image it carried, whose first two
 * bytes are its version.
 */
public class TesaDoor extends GattDevice {
  static final UUID LOCK = UUID.fromString("9A0852AC-C541-11E7-ABC4-CEC278B6B50A");
  static final UUID KEY = UUID.fromString("9A085658-C541-11E7-ABC4-CEC278B6B50A");
  static final UUID STATUS = UUID.fromString("9A085D10-C541-11E7-ABC4-CEC278B6B50A");
  static final UUID COMMAND = UUID.fromString("9A085E14-C541-11E7-ABC4-CEC278B6B50A");
  static final UUID DATA = UUID.fromString("9A085AD6-C541-11E7-ABC4-CEC278B6B50A");
  static final UUID NAME = UUID.fromString("9A085F9A-C541-11E7-ABC4-CEC278B6B50A");
  static final UUID ALERT = UUID.fromString("9A08608A-C541-11E7-ABC4-CEC278B6B50A");
  static final UUID TRANSFER = UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0");
  static final UUID TRANSFER_COMMAND = UUID.fromString("f7bf3564-fb6d-4e53-88a4-5e37e0326063");
  static final UUID TRANSFER_DATA = UUID.fromString("984227f3-34fc-4045-a5d0-2c581f81a153");

  public volatile boolean busy;
  private final String serial;
  private final byte[] otaKey;
  private final Set<String> siteKeys = new HashSet<>();
  private final List<String> events = new ArrayList<>();
  private final ByteArrayOutputStream audit = new ByteArrayOutputStream();
  private final ByteArrayOutputStream plan = new ByteArrayOutputStream();
  private final ByteArrayOutputStream image = new ByteArrayOutputStream();
  private final SecureRandom random = new SecureRandom();
  private final BluetoothGattCharacteristic key = characteristic(KEY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
  private final BluetoothGattCharacteristic status = characteristic(STATUS,
    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
  private final BluetoothGattCharacteristic revision;
  private byte[] sessionKey = new byte[20];
  private byte[] clientId = new byte[3];
  private int firmware;

  /** A door with this serial, firmware version (0x0510 is 5.10), OTA key and the site keys it opens for. */
  public TesaDoor(Context context, String address, String serial, int firmware, String otaKeyHex, String... siteKeyHex) {
    super(context, address, 247);
    this.serial = serial;
    this.firmware = firmware;
    this.otaKey = ByteUtils.hexToBytes(otaKeyHex);
    for (String siteKey : siteKeyHex) {
      siteKeys.add(siteKey.toUpperCase(Locale.ROOT));
    }
    byte[] name = serial.getBytes(StandardCharsets.ISO_8859_1);
    revision = characteristic(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"),
      BluetoothGattCharacteristic.PROPERTY_READ, new byte[] {(byte) (firmware >> 8), (byte) firmware});
    BluetoothGattService lock = new BluetoothGattService(LOCK, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    lock.addCharacteristic(key);
    lock.addCharacteristic(status);
    lock.addCharacteristic(characteristic(COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE, null));
    lock.addCharacteristic(characteristic(DATA, BluetoothGattCharacteristic.PROPERTY_WRITE, null));
    lock.addCharacteristic(characteristic(ALERT, BluetoothGattCharacteristic.PROPERTY_WRITE, null));
    lock.addCharacteristic(characteristic(NAME, BluetoothGattCharacteristic.PROPERTY_READ, name));
    BluetoothGattService access = new BluetoothGattService(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"),
      BluetoothGattService.SERVICE_TYPE_PRIMARY);
    access.addCharacteristic(characteristic(UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"),
      BluetoothGattCharacteristic.PROPERTY_READ, name));
    BluetoothGattService information = new BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"),
      BluetoothGattService.SERVICE_TYPE_PRIMARY);
    information.addCharacteristic(revision);
    BluetoothGattService transfer = new BluetoothGattService(TRANSFER, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    transfer.addCharacteristic(characteristic(TRANSFER_COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE, null));
    transfer.addCharacteristic(characteristic(TRANSFER_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE, null));
    addService(lock);
    addService(access);
    addService(information);
    addService(transfer);
  }

  /** What the door did so far: openings, refusals, authentications and installed firmware. */
  public synchronized List<String> events() {
    return new ArrayList<>(events);
  }

  public synchronized int firmware() {
    return firmware;
  }

  @Override
  protected byte[] scanRecord() {
    byte[] name = serial.getBytes(StandardCharsets.ISO_8859_1);
    return ByteBuffer.allocate(31).put(new byte[] {2, 0x01, 0x06})
      .put((byte) (name.length + 1)).put((byte) 0x09).put(name).array();
  }

  @Override
  protected synchronized void onSubscribed(Link link, BluetoothGattCharacteristic characteristic) {
    if (characteristic.getUuid().equals(KEY)) {
      random.nextBytes(sessionKey);
      plan.reset();
      link.send(key, sessionKey.clone());
    }
  }

  @Override
  protected synchronized void onWrite(Link link, BluetoothGattCharacteristic characteristic, byte[] value) {
    UUID uuid = characteristic.getUuid();
    try {
      if (uuid.equals(DATA)) {
        clientId = decrypt("TESA_CLIENTE", value);
      } else if (uuid.equals(ALERT)) {
        plan.write(value, 0, value.length);
      } else if (uuid.equals(STATUS)) {
        open(link, ByteUtils.bytesToHex(Arrays.copyOf(decrypt("TESA_CLAVE", value), 16)));
      } else if (uuid.equals(COMMAND)) {
        authenticate(link, decrypt("TESA_OTA", value));
      } else if (uuid.equals(TRANSFER_COMMAND) && value.length > 0 && value[0] == 0x00) {
        image.reset();
      } else if (uuid.equals(TRANSFER_COMMAND) && value.length > 0 && value[0] == 0x03 && image.size() >= 2) {
        byte[] installed = image.toByteArray();
        firmware = ((installed[0] & 0xFF) << 8) | (installed[1] & 0xFF);
        revision.setValue(new byte[] {installed[0], installed[1]});
        events.add(String.format("firmware %04X installed (%d bytes)", firmware, installed.length));
      } else if (uuid.equals(TRANSFER_DATA)) {
        image.write(value, 0, value.length);
      }
    } catch (GeneralSecurityException e) {
      events.add("undecipherable write on " + uuid);
    }
  }

  private void open(Link link, String siteKey) throws GeneralSecurityException {
    DoorMessage.ResponseCode code;
    if (busy) {
      events.add("busy");
      link.send(key, new byte[] {0x00, (byte) DoorMessage.ResponseCode.ERROR_BUSY.ordinal()});
      return;
    }
    if (!siteKeys.contains(siteKey)) {
      events.add("refused key " + siteKey);
      link.send(key, new byte[] {0x02, (byte) DoorMessage.ResponseCode.REJECTED_PERMISSION_LACK.ordinal()});
      return;
    }
    code = DoorMessage.ResponseCode.AUTHORIZED;
    audit.write(ByteBuffer.allocate(8).putInt((int) (System.currentTimeMillis() / 1000))
      .put(clientId, 0, 3).put((byte) code.ordinal()).array(), 0, 8);
    events.add("opened for key " + siteKey + (plan.size() > 0 ? " with a plan of " + plan.size() + " bytes" : ""));
    if (firmware < 0x0520) {
      link.send(key, new byte[] {0x01, (byte) code.ordinal()});
      return;
    }
    byte[] report = audit.toByteArray();
    audit.reset();
    link.send(key, new byte[] {0x03, (byte) (report.length >> 8), (byte) report.length, (byte) code.ordinal()});
    for (int at = 0; at < report.length; at += link.mtu() - 3) {
      link.send(key, Arrays.copyOfRange(report, at, Math.min(report.length, at + link.mtu() - 3)));
    }
  }

  private void authenticate(Link link, byte[] request) {
    byte answer;
    String version = new String(request, 16, request.length - 16, StandardCharsets.UTF_8).replace("\0", "");
    if (!Arrays.equals(Arrays.copyOf(request, 16), otaKey)) {
      answer = 0x02;
    } else if (Integer.parseInt(version, 16) <= firmware) {
      answer = 0x01;
    } else {
      answer = 0x00;
    }
    events.add("firmware " + version + " authentication answered " + answer);
    link.send(status, new byte[] {answer});
  }

  private byte[] decrypt(String label, byte[] data) throws GeneralSecurityException {
    byte[] hash = MessageDigest.getInstance("SHA-1").digest(sessionKey);
    MessageDigest md5 = MessageDigest.getInstance("MD5");
    md5.update(hash);
    md5.update(label.getBytes(StandardCharsets.UTF_8));
    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5.digest(), "AES"));
    return cipher.doFinal(data);
  }

}
