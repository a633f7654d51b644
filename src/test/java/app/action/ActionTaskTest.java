/*
 * Tests action tasks under Robolectric against a simulated peripheral. Each test builds a task or
 * single actions for the device made in setUp, runs them, mostly on the calling thread through
 * doInBackground, and checks the status returned. It then checks what the peripheral saw: its
 * write count, stored memory, GATT clients opened or descriptor values. The helpers cover plain
 * writes to COMMAND, request-reply exchanges answered on REPLY, and chunked writes sized by the
 * MTU. Several tests take the peripheral out of range or shorten its link timeout to force
 * connection failures.
 */
package app.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import app.ble.BleManager;
import app.ble.GattConnection;
import app.ble.ScannedDevice;
import host.BlePeripheral;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BlePeripheral peripheral;
    private ScannedDevice device;

    /**
     * The adapter is enabled before the peripheral is made, and the device under test is found by
     * the peripheral's address.
     */
    @Before
    public void setUp() {
        ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
        peripheral = new BlePeripheral(app, "C0:FF:EE:00:00:20", "Peripheral");
        device = new ScannedDevice(app, peripheral.device.getAddress());
    }

    /**
     * Wraps fixed actions in a task; each call of createActions hands back a new mutable list
     * holding them.
     */
    private static ActionTask task(Context context, BluetoothAction... actions) {
        return new ActionTask(context) {
            @Override
            public List<BluetoothAction> createActions(ScannedDevice newDevice) {
                return new ArrayList<>(Arrays.asList(actions));
            }
        };
    }

    /**
     * Writes the command's ASCII bytes to COMMAND without waiting for any reply.
     */
    private WriteAction write(String command) {
        return new WriteAction(device, BlePeripheral.SERVICE, BlePeripheral.COMMAND) {
            @Override
            public byte[] buildPayload() {
                return command.getBytes(StandardCharsets.US_ASCII);
            }
        };
    }

    /**
     * Writes the command, then waits for a reply on REPLY and lets handler turn its bytes into the
     * result; the timeout of 300 bounds the wait in tests where no reply comes.
     */
    private AwaitResponseAction await(String command, Function<byte[], BluetoothAction.ActionResult> handler) {
        AwaitResponseAction action = new AwaitResponseAction(device, BlePeripheral.SERVICE, BlePeripheral.COMMAND, BlePeripheral.SERVICE, BlePeripheral.REPLY) {
            @Override
            public byte[] buildPayload() {
                return command.getBytes(StandardCharsets.US_ASCII);
            }

            @Override
            public ActionResult handleResponse(byte[] payload) {
                return handler.apply(payload);
            }
        };
        action.setTimeout(300);
        return action;
    }

    /**
     * Each chunk is a leading 'A' plus at most mtu - 4 data bytes, so a write is at most mtu - 3
     * bytes, the payload an ATT write can carry.
     */
    private ChunkedWriteAction chunks(byte[] data) {
        return new ChunkedWriteAction(device, BlePeripheral.SERVICE, BlePeripheral.COMMAND) {
            @Override
            public int getChunkCount(int mtu) {
                // Ceiling of length / (mtu - 4): for 100 bytes at the default MTU of 23 this is
                // (100 + 18) / 19 = 6 chunks, and at MTU 50 it is 145 / 46 = 3.
                return (data.length + mtu - 5) / (mtu - 4);
            }

            @Override
            public byte[] buildChunk(int index, int mtu) {
                int from = index * (mtu - 4);
                // The last chunk takes only what remains: at MTU 23, chunk 5 starts at 95 and
                // carries 5 bytes after the 'A'.
                byte[] chunk = new byte[1 + Math.min(mtu - 4, data.length - from)];
                chunk[0] = 'A';
                System.arraycopy(data, from, chunk, 1, chunk.length - 1);
                return chunk;
            }
        };
    }

    @Test
    public void sequenceConnectsRunsItsActionsAndReportsProgressAndResult() throws Exception {
        StringBuilder readBack = new StringBuilder();
        List<Integer> reported = new ArrayList<>();
        List<Object> outcome = new ArrayList<>();
        // Notifications on REPLY are enabled before the exchange, and the readback skips the
        // reply's first three bytes, so hello must follow those bytes.
        ResultActionTask task = new ResultActionTask(app) {
            @Override
            public List<BluetoothAction> createActions(ScannedDevice newDevice) {
                return new ArrayList<>(List.of(new EnableNotifyAction(newDevice, BlePeripheral.SERVICE, BlePeripheral.REPLY),
                    write("Ahello"), await("R", reply -> {
                        readBack.append(new String(reply, 3, reply.length - 3, StandardCharsets.US_ASCII));
                        return BluetoothAction.ActionResult.COMPLETED;
                    })));
            }

            @Override
            public Object computeResult() {
                return readBack.toString();
            }
        };
        // Both the completion listener and the execute callback add to one list, so the expected
        // list also fixes their order: status first, then result.
        task.setCompletionListener(outcome::add);
        device.executeWithCallback(task, (status, result) -> outcome.add(result), new ActionTask.ProgressReporter() {
            @Override
            public void onProgress(int value) {
                reported.add(value);
            }
        });
        assertEquals(ActionTask.Status.COMPLETED, task.get(10, TimeUnit.SECONDS));
        // Idling the main looper runs whatever the task posted there before outcome is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(ActionTask.Status.COMPLETED, "hello"), outcome);
        assertEquals(ScannedDevice.State.DISCONNECTED, device.getState());
        assertEquals(Integer.valueOf(100), reported.get(reported.size() - 1));
        // Progress must rise strictly at every report and end at 100.
        for (int i = 1; i < reported.size(); i++) assertTrue(reported.get(i) > reported.get(i - 1));
    }

    @Test
    public void defaultTaskStaysConnectedAndSubscribedAndSingleTaskDisconnects() {
        // DefaultActionTask is given an Activity and the location permissions; it leaves the link
        // open with REPLY subscribed for notifications and indications, and SingleActionTask then
        // closes that link.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(app).grantPermissions(BleManager.LOCATION_PERMISSIONS);
        assertEquals(ActionTask.Status.COMPLETED, new DefaultActionTask(activity).doInBackground(device));
        assertTrue(device.isConnected());
        BluetoothGattDescriptor config = device.getServices().get(BlePeripheral.SERVICE).get(BlePeripheral.REPLY)
            .getCharacteristic().getDescriptor(BlePeripheral.CLIENT_CONFIG);
        assertArrayEquals(GattConnection.NOTIFY_AND_INDICATE_VALUE, config.getValue());

        assertEquals(ActionTask.Status.COMPLETED, new SingleActionTask(activity).doInBackground(device));
        assertEquals(ScannedDevice.State.DISCONNECTED, device.getState());
    }

    @Test
    public void enableActionsSubscribeTheirOwnWayAndActionsReportFullProgress() {
        // Actions are called directly on a link opened here; indication is enabled before
        // notification, so the descriptor value differs between the two checks, and each action's
        // last progress must be at least 95.
        device.connect(app, false);
        BluetoothGattDescriptor config = device.getServices().get(BlePeripheral.SERVICE).get(BlePeripheral.REPLY)
            .getCharacteristic().getDescriptor(BlePeripheral.CLIENT_CONFIG);
        List<Float> progress = new ArrayList<>();
        for (BluetoothAction action : List.of(new EnableIndicateAction(device), new EnableNotifyAction(device),
                new ReadCharacteristicsAction(device, BlePeripheral.SERVICE, BlePeripheral.STATUS))) {
            progress.clear();
            action.setProgressListener(progress::add);
            assertEquals(BluetoothAction.ActionResult.COMPLETED, action.call());
            assertTrue(progress.get(progress.size() - 1) >= 95);
            if (action instanceof EnableIndicateAction) {
                assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, config.getValue());
            } else if (action instanceof EnableNotifyAction) {
                assertArrayEquals(GattConnection.NOTIFY_AND_INDICATE_VALUE, config.getValue());
            }
        }
    }

    @Test
    public void chunkedWriteSendsOneWriteForEachChunkOfTheCurrentMtu() {
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        assertEquals(ActionTask.Status.COMPLETED, task(app, chunks(data)).doInBackground(device));
        // At the default MTU the 100 bytes take 6 writes.
        assertEquals(6, peripheral.writes());
        assertEquals(ActionTask.Status.COMPLETED, task(app, write("C"), new MtuRequestAction(device, 50), chunks(data)).doInBackground(device));
        // After the MTU request of 50 the same data needs only 3 writes; the 1 between them is the
        // C write.
        assertEquals(6 + 1 + 3, peripheral.writes());
        assertArrayEquals(data, peripheral.memory());
    }

    @Test
    public void silentPeripheralsAndSlowActionsTimeOut() {
        long start = System.currentTimeMillis();
        // The await runs without notifications first enabled on REPLY; the task times out and
        // leaves the device disconnected.
        assertEquals(ActionTask.Status.TIMED_OUT, task(app, await("R", reply -> BluetoothAction.ActionResult.COMPLETED)).doInBackground(device));
        assertFalse(device.isConnected());

        DelayAction slow = new DelayAction(device, 10, 3000);
        slow.timeout = 100;
        assertEquals(ActionTask.Status.TIMED_OUT, task(app, slow).doInBackground(device));
        // Finishing under the 3000 delay shows that the action's own timeout of 100 cut the wait
        // short.
        assertTrue(System.currentTimeMillis() - start < 3000);

        peripheral.inRange = false;
        // With a link timeout of 500, one attempt outlasts this action's timeout of 100, so no
        // retry happens: one GATT client for each of the two tasks above and one here.
        peripheral.linkTimeoutMs = 500;
        assertEquals(BluetoothAction.ActionResult.TIMED_OUT, new ConnectAction(app, device, 100).call());
        assertEquals(1 + 1 + 1, shadowOf(peripheral.device).getBluetoothGatts().size());
    }

    @Test
    public void connectUsesItsPriorityAndRetriesFailedConnectionsThreeTimes() {
        // The LOW priority shows up as the low-power connection priority on the GATT.
        new ConnectAction(app, device, 1000, false, ScannedDevice.Priority.LOW).call();
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER, shadowOf(device.connection.gatt).getConnectionPriority());
        device.disconnect();

        peripheral.inRange = false;
        // With a link timeout of 20, each attempt fails well before the 2000 action timeout, so
        // the first attempt plus three retries add four clients to the one from the priority
        // check.
        peripheral.linkTimeoutMs = 20;
        assertEquals(BluetoothAction.ActionResult.TIMED_OUT, new ConnectAction(app, device, 2000).call());
        assertEquals(1 + 4, shadowOf(peripheral.device).getBluetoothGatts().size());
        assertEquals(ScannedDevice.State.DISCONNECTED, device.getState());
    }

    @Test
    public void aFailedReplyFailsTheTaskAndOnlyLinklessActionsRunWhileDisconnected() {
        // Only a reply starting with '?' makes the handler fail, so the FAILED status depends on
        // the peripheral's answer to X; a failed task ends disconnected.
        assertEquals(ActionTask.Status.FAILED, task(app, new EnableNotifyAction(device),
            await("X", reply -> reply[0] == '?' ? BluetoothAction.ActionResult.FAILED : BluetoothAction.ActionResult.COMPLETED))
            .doInBackground(device));
        assertFalse(device.isConnected());

        // Connect, disconnect, wait and delay all complete with the link down, while a write after
        // the disconnect ends the task as DISCONNECTED and never reaches memory.
        assertEquals(ActionTask.Status.COMPLETED, task(app, new ConnectAction(app, device), new DisconnectAction(device),
            new WaitDisconnectAction(device, 10, 1000), new DelayAction(device, 10, 1)).doInBackground(device));
        assertEquals(ActionTask.Status.DISCONNECTED, task(app, new ConnectAction(app, device), new DisconnectAction(device),
            write("Alost")).doInBackground(device));
        assertEquals(0, peripheral.memory().length);
    }

    @Test
    public void aThrowingActionFailsTheTaskAndNoPoolThreadOutlivesItsTask() throws Exception {
        List<Thread> used = Collections.synchronizedList(new ArrayList<>());
        WriteAction broken = new WriteAction(device, BlePeripheral.SERVICE, BlePeripheral.COMMAND) {
            @Override
            public byte[] buildPayload() {
                used.add(Thread.currentThread());
                throw new IllegalStateException("no payload");
            }
        };
        // The exception from buildPayload fails the task, keeps the later write from reaching
        // memory and drops the link.
        assertEquals(ActionTask.Status.FAILED, task(app, broken, write("Aafter")).doInBackground(device));
        assertEquals(0, peripheral.memory().length);
        assertFalse(device.isConnected());

        DelayAction slow = new DelayAction(device, 10, 60000) {
            @Override
            public ActionResult performAction() {
                used.add(Thread.currentThread());
                return super.performAction();
            }
        };
        slow.timeout = 100;
        assertEquals(ActionTask.Status.TIMED_OUT, task(app, slow).doInBackground(device));
        // Every thread that ran an action must have ended within a 10 s join, even after the 60000
        // delay was timed out.
        for (Thread thread : used) {
            thread.join(10000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void readingEveryCharacteristicReadsTheReadableOnesOnly() {
        Map<UUID, byte[]> read = Collections.synchronizedMap(new HashMap<>());
        ReadCharacteristicsAction all = new ReadCharacteristicsAction(device);
        all.setReadListener((service, characteristic, value) -> read.put(characteristic, value));
        assertEquals(ActionTask.Status.COMPLETED, task(app, all).doInBackground(device));
        // Reading with no filter collects STATUS and REPLY but not COMMAND.
        assertEquals(Set.of(BlePeripheral.STATUS, BlePeripheral.REPLY), read.keySet());
    }

    @Test
    public void disconnectTimesOutWhenNoDisconnectionArrivesAndCompletesWhenAlreadyDisconnected() throws Exception {
        // Out of range, the connection never completes, so the disconnection that the action waits
        // for does not arrive.
        peripheral.inRange = false;
        device.connect(app, false);
        FutureTask<BluetoothAction.ActionResult> disconnecting = new FutureTask<>(new DisconnectAction(device, 200L));
        Thread worker = new Thread(disconnecting);
        worker.start();
        // the device's own wait for the disconnection, which the interrupt ends early
        while (worker.getState() != Thread.State.TIMED_WAITING) {
            Thread.yield();
        }
        // Interrupting the action's wait of 200 still gives TIMED_OUT; a second action then
        // completes at once on the disconnected device.
        worker.interrupt();
        assertEquals(BluetoothAction.ActionResult.TIMED_OUT, disconnecting.get(10, TimeUnit.SECONDS));
        assertEquals(BluetoothAction.ActionResult.COMPLETED, new DisconnectAction(device, 200L).call());
    }
}
