/*
 * Robolectric tests of ScannedDevice, talking GATT to a simulated BlePeripheral. @Before creates a
 * fresh peripheral and device and connects them, so every test starts with services already
 * discovered. The connect, disconnect and state listeners all append to one events list, which
 * lets the tests check the order of callbacks. The tests cover disconnection from either side,
 * reads, plain and timed writes and their failures, and notify and indicate subscriptions through
 * the client configuration descriptor. They also cover MTU negotiation and the wrapper's
 * subscription state. Commands go to the COMMAND characteristic as an operation letter followed by
 * data.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothStatusCodes;

import host.BlePeripheral;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScannedDeviceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * State names arrive in upper case and the connect and disconnect listeners add lower-case
     * words, so both kinds can be told apart in one ordered list.
     */
    private final List<String> events = new ArrayList<>();
    private BlePeripheral peripheral;
    private ScannedDevice device;

    @Before
    public void connect() {
        peripheral = new BlePeripheral(app, "C0:FF:EE:00:00:05", "Peripheral");
        device = new ScannedDevice(app, peripheral.device.getAddress());
        device.setConnectListener(gatt -> events.add("connected"));
        device.setDisconnectListener(gatt -> events.add("disconnected"));
        device.setStateListener(state -> events.add(state.name()));
        device.connect(app, false);
    }

    private GattCharacteristicWrapper characteristic(UUID uuid) {
        // Looks up the wrapper by service UUID first, then by characteristic UUID, from the
        // services found at connect time.
        return device.getServices().get(BlePeripheral.SERVICE).get(uuid);
    }

    /**
     * For example, command('A', "ab") gives the bytes 'A', 'a', 'b'; US-ASCII keeps one byte per
     * character.
     */
    private static byte[] command(char operation, String data) {
        return (operation + data).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }

    @Test
    public void connectDiscoversTheServicesAndDisconnectEndsTheLinkFromEitherSide() {
        // The state moves to CONNECTING, then the connect listener runs, and only then does the
        // state become CONNECTED.
        assertEquals(List.of("CONNECTING", "connected", "CONNECTED"), events);
        assertTrue(device.isConnected());
        assertEquals(3, device.getServices().get(BlePeripheral.SERVICE).size());

        device.disconnect();
        assertEquals(ScannedDevice.State.DISCONNECTED, device.getState());
        assertTrue(events.contains("disconnected"));

        events.clear();
        device.connect(app, false);
        BluetoothGatt gatt = device.connection.gatt;
        // This disconnection comes from the peripheral's side through the shadow. The state
        // becomes DISCONNECTED before the disconnect listener runs, and the GATT handle is closed.
        shadowOf(gatt).notifyDisconnection(peripheral.device.getAddress());
        assertEquals(List.of("CONNECTING", "connected", "CONNECTED", "DISCONNECTED", "disconnected"), events);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void readGivesThePeripheralsCurrentValue() throws Exception {
        GattCharacteristicWrapper status = characteristic(BlePeripheral.STATUS);
        device.readCharacteristic(BlePeripheral.SERVICE, status);
        // The read stores the peripheral's value in the wrapped characteristic, so the effect of
        // the write below is seen only after a second read.
        assertArrayEquals(new byte[] {0, 0, 0, 0}, status.getCharacteristic().getValue());

        device.write(BlePeripheral.SERVICE, BlePeripheral.COMMAND, command('A', "abc"));
        device.readCharacteristic(BlePeripheral.SERVICE, status);
        assertArrayEquals(new byte[] {0, 1, 0, 3}, status.getCharacteristic().getValue());
    }

    @Test
    public void plainAndTimedWritesReachThePeripheralAndFailOnUnknownOrSilentAttributes() throws Exception {
        assertEquals(BluetoothGatt.GATT_SUCCESS, device.write(BlePeripheral.SERVICE, BlePeripheral.COMMAND, command('A', "ab")));
        assertEquals(BluetoothGatt.GATT_SUCCESS, device.writeWithTimeout(BlePeripheral.SERVICE, BlePeripheral.COMMAND, command('A', "cd"), 500));
        // Both writes land in the peripheral's memory in order, "ab" and then "cd".
        assertEquals("abcd", new String(peripheral.memory()));

        // An unknown characteristic and an unknown service both throw AttributeNotFoundException
        // rather than returning a status.
        assertThrows(AttributeNotFoundException.class, () -> device.write(BlePeripheral.SERVICE, UUID.randomUUID(), new byte[] {1}));
        assertThrows(AttributeNotFoundException.class, () -> device.write(UUID.randomUUID(), BlePeripheral.COMMAND, new byte[] {1}));

        // With the peripheral out of range nothing answers. The timed write waits out its full 200
        // ms and then throws BleException, which the elapsed-time check confirms.
        peripheral.inRange = false;
        long start = System.currentTimeMillis();
        assertThrows(BleException.class, () -> device.writeWithTimeout(BlePeripheral.SERVICE, BlePeripheral.COMMAND, command('A', "ef"), 200));
        assertTrue(System.currentTimeMillis() - start >= 200);
    }

    @Test
    public void notifyAndIndicateSubscriptionsWriteTheirConfigurationAndDeliverReplies() throws Exception {
        GattCharacteristicWrapper reply = characteristic(BlePeripheral.REPLY);
        BluetoothGattDescriptor config = reply.getCharacteristic().getDescriptor(BlePeripheral.CLIENT_CONFIG);
        List<String> notified = new ArrayList<>();
        // The notify callback records each reply it is given as text.
        device.addNotifyCallback(BlePeripheral.SERVICE, BlePeripheral.REPLY, new StringConverter() {
            @Override
            public void encode(String text) {
                notified.add(text);
            }
        });

        device.write(BlePeripheral.SERVICE, BlePeripheral.COMMAND, command('A', "x"));
        // Registering a callback alone does not subscribe, so the reply to this write is not
        // delivered.
        assertEquals(List.of(), notified);

        device.readDescriptor(BlePeripheral.SERVICE, reply, config);
        // Subscribing to notifications writes NOTIFY_AND_INDICATE_VALUE to the configuration
        // descriptor, and the wrapper's state follows that value.
        device.subscribeNotification(BlePeripheral.SERVICE, reply);
        assertArrayEquals(GattConnection.NOTIFY_AND_INDICATE_VALUE, config.getValue());
        assertEquals(GattConnection.SubscriptionState.SUBSCRIBED_TO_NOTIFY_AND_INDICATE, reply.getState());
        device.write(BlePeripheral.SERVICE, BlePeripheral.COMMAND, command('Q', ""));
        assertEquals(List.of("?Q"), notified);

        // Subscribing to indications then overwrites the descriptor with the indication-only
        // value, and replies keep arriving through the same callback.
        device.subscribeIndication(BlePeripheral.SERVICE, reply);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, config.getValue());
        assertEquals(GattConnection.SubscriptionState.SUBSCRIBED_TO_INDICATE, reply.getState());
        device.write(BlePeripheral.SERVICE, BlePeripheral.COMMAND, command('C', ""));
        assertEquals(List.of("?Q", "C\0\0"), notified);
    }

    @Test
    public void mtuRequestIsAnsweredWithTheNegotiatedMtu() {
        int[] reply = {0};
        device.setMtuListener(mtu -> reply[0] = mtu);
        // Before any request the MTU is 23, the default ATT MTU.
        assertEquals(23, device.getMtu());
        // Asking for 512 is capped at the peripheral's MAX_MTU, and the listener and getMtu agree
        // on it.
        assertTrue(device.requestMtu(512));
        assertEquals(BlePeripheral.MAX_MTU, reply[0]);
        assertEquals(BlePeripheral.MAX_MTU, device.getMtu());
        // A request under the cap, 100, is granted as asked.
        device.requestMtu(100);
        assertEquals(100, device.getMtu());
    }

    @Test
    public void writesTheStackRefusesFailAtOnce() throws Exception {
        // From here the shadowed GATT refuses every characteristic write as busy.
        shadowOf(device.connection.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        // The plain write runs off the test thread with a ten-second bound, so the test fails
        // instead of waiting if the write never returns.
        CompletableFuture<Object> plain = CompletableFuture.supplyAsync(() -> {
            try {
                return device.write(BlePeripheral.SERVICE, BlePeripheral.COMMAND, command('A', "ab"));
            } catch (GattException e) {
                return e;
            }
        });
        assertTrue(plain.get(10, TimeUnit.SECONDS) instanceof GattException);
        long start = System.currentTimeMillis();
        assertThrows(GattException.class, () -> device.writeWithTimeout(BlePeripheral.SERVICE, BlePeripheral.COMMAND, command('A', "cd"), 5000));
        // The refusal surfaces well before the 5000 ms timeout, and the peripheral's empty memory
        // shows that neither write got through.
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertEquals(0, peripheral.memory().length);
    }

    @Test
    public void emptyOrUnreadDescriptionsAndUnsubscribingKeepTheWrapperRight() {
        GattCharacteristicWrapper status = characteristic(BlePeripheral.STATUS);
        // A user description descriptor is added to STATUS and reported changed before it has any
        // value, then read back with an empty value. The test passes if neither step throws.
        BluetoothGattDescriptor description = new BluetoothGattDescriptor(GattCharacteristicWrapper.USER_DESCRIPTION_UUID,
            BluetoothGattDescriptor.PERMISSION_READ);
        status.getCharacteristic().addDescriptor(description);
        status.onDescriptorChanged(description);
        description.setValue(new byte[0]);
        device.readDescriptor(BlePeripheral.SERVICE, status, description);

        GattCharacteristicWrapper reply = characteristic(BlePeripheral.REPLY);
        BluetoothGattDescriptor config = reply.getCharacteristic().getDescriptor(BlePeripheral.CLIENT_CONFIG);
        device.readDescriptor(BlePeripheral.SERVICE, reply, config);
        device.subscribeIndication(BlePeripheral.SERVICE, reply);
        assertEquals(GattConnection.SubscriptionState.SUBSCRIBED_TO_INDICATE, reply.getState());
        // Writing the disable value and reporting the change returns the wrapper to
        // NOT_SUBSCRIBED, so the state tracks the descriptor's value.
        config.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        reply.onDescriptorChanged(config);
        assertEquals(GattConnection.SubscriptionState.NOT_SUBSCRIBED, reply.getState());
    }
}
