/*
 * Runs one BLE session against a BlePeripheral under Robolectric. The peripheral advertises, and
 * BleManager scans with a byte pattern that matches its service UUID. The first ScannedDevice
 * found is handed back to the test thread through a queue. A ResultActionTask then lists the
 * actions the device runs in order, and the anonymous actions share two buffers: text, which the
 * chunked write sends, and readBack, which the reply fills. The final prints compare what the
 * peripheral holds with what was sent.
 */
package app.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import app.action.ActionTask;
import app.action.AwaitResponseAction;
import app.action.BluetoothAction;
import app.action.ChunkedWriteAction;
import app.action.EnableNotifyAction;
import app.action.MtuRequestAction;
import app.action.ReadCharacteristicsAction;
import app.action.ResultActionTask;
import host.BlePeripheral;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.bytes.ByteUtils;

/**
 * Scans for the peripheral stand-in by its service UUID, then runs an action sequence on it
 * (connect, MTU, notifications, a chunked write, a command answered in several notifications, a
 * read, disconnect) and prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class BleExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
        BlePeripheral peripheral = new BlePeripheral(app, "C0:FF:EE:00:00:01", "Peripheral");
        peripheral.advertise(-58);

        BleManager manager = new BleManager(app);
        manager.setScanTiming(300, 50);
        // Scan results arrive through the callback, so they reach this thread over a blocking
        // queue. The latch is released by the runnable passed as the last argument to
        // startScanWithFilter.
        BlockingQueue<ScannedDevice> found = new LinkedBlockingQueue<>();
        CountDownLatch periodsOver = new CountDownLatch(1);
        // The pattern is a length byte of 17 (one AD type byte plus 16 UUID bytes), then AD type
        // 0x07, which the Bluetooth core spec uses for a complete list of 128-bit service UUIDs,
        // then the UUID itself. The 18-byte buffer holds exactly 2 + 16 bytes.
        byte[] pattern = ByteBuffer.allocate(18).put((byte) 17).put((byte) 7).put(BlePeripheral.serviceUuidBytes()).array();
        manager.startScanWithFilter(pattern, (byte) 0, (byte) 0, new BleManager.ScanCallback() {
            @Override
            public void onScanFailed() {
                System.out.println("scan failed");
            }

            @Override
            public void onDeviceFound(ScannedDevice device) {
                found.offer(device);
            }
        }, true, periodsOver::countDown);
        // poll waits at most five seconds and returns null if no device has been offered by then.
        ScannedDevice device = found.poll(5, TimeUnit.SECONDS);
        System.out.println("found " + device.getScanName() + " at " + device.getDevice().getAddress() + ", rssi " + device.getRssi());
        // The sightings count is the device already polled plus any later reports still waiting in
        // the queue.
        System.out.println("scan period over: " + periodsOver.await(5, TimeUnit.SECONDS) + ", sightings: " + (1 + found.size()));
        manager.stopScan();
        peripheral.stopAdvertising();

        device.setStateListener(state -> System.out.println("state: " + state));
        byte[] text = ("Sent in chunks that fit the MTU, then read back from the peripheral's memory "
            + "in as many notifications as it takes.").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream readBack = new ByteArrayOutputStream();
        List<Integer> reported = new ArrayList<>();
        ResultActionTask task = new ResultActionTask(app) {
            @Override
            public List<BluetoothAction> createActions(ScannedDevice device) {
                List<BluetoothAction> actions = new ArrayList<>();
                actions.add(new MtuRequestAction(device, 64));
                actions.add(new EnableNotifyAction(device, BlePeripheral.SERVICE, BlePeripheral.REPLY));
                actions.add(new ChunkedWriteAction(device, BlePeripheral.SERVICE, BlePeripheral.COMMAND) {
                    @Override
                    public int getChunkCount(int mtu) {
                        // This is the ceiling of text.length / (mtu - 4). Each chunk is one 'A'
                        // byte plus at most mtu - 4 text bytes, which fits the mtu - 3 bytes an
                        // ATT write leaves after its 3-byte header. With MTU 64 and the 114-byte
                        // text: (114 + 59) / 60 = 2 chunks.
                        int count = (text.length + mtu - 5) / (mtu - 4);
                        System.out.println("MTU " + mtu + ": " + text.length + " bytes in " + count + " chunks");
                        return count;
                    }

                    @Override
                    public byte[] buildChunk(int index, int mtu) {
                        // Chunk index starts at index * (mtu - 4), and the last chunk takes only
                        // what remains. With MTU 64, chunk 1 starts at 60 and holds 54 text bytes
                        // after 'A', 55 bytes in all.
                        int from = index * (mtu - 4);
                        return ByteBuffer.allocate(1 + Math.min(mtu - 4, text.length - from)).put((byte) 'A')
                            .put(text, from, Math.min(mtu - 4, text.length - from)).array();
                    }
                });
                // Writes the payload to COMMAND and hands each REPLY notification to
                // handleResponse until it returns COMPLETED.
                actions.add(new AwaitResponseAction(device, BlePeripheral.SERVICE, BlePeripheral.COMMAND, BlePeripheral.SERVICE, BlePeripheral.REPLY) {
                    @Override
                    public byte[] buildPayload() {
                        return new byte[] {'R'};
                    }

                    @Override
                    public ActionResult handleResponse(byte[] payload) {
                        // Bytes 1 and 2 hold, big-endian, how many bytes are still to come, and
                        // the data starts at byte 3. For example, 0x00 0x36 there means 54 more. A
                        // payload shorter than three bytes throws ArrayIndexOutOfBoundsException
                        // here.
                        int rest = ((payload[1] & 0xFF) << 8) | (payload[2] & 0xFF);
                        System.out.println("reply " + (payload.length - 3) + " bytes, " + rest + " to come");
                        readBack.write(payload, 3, payload.length - 3);
                        return rest > 0 ? ActionResult.PARTIAL_RESULT : ActionResult.COMPLETED;
                    }
                });
                ReadCharacteristicsAction read = new ReadCharacteristicsAction(device, BlePeripheral.SERVICE, BlePeripheral.STATUS);
                read.setReadListener((service, characteristic, value) ->
                    System.out.println("status read: " + ByteUtils.bytesToHex(value) + " (writes, bytes held)"));
                actions.add(read);
                return actions;
            }

            @Override
            public Object computeResult() {
                // The bytes gathered from the replies become the task result; toString decodes
                // them with the platform default charset.
                return readBack.toString();
            }
        };
        device.executeWithCallback(task, (ResultActionTask.ResultCallback<String>) (status, result) ->
            System.out.println("task " + status + ", read back: \"" + result + "\""), new ActionTask.ProgressReporter() {
                @Override
                public void onProgress(int value) {
                    reported.add(value);
                }
            });
        // get blocks for up to 30 seconds for the background result and throws TimeoutException if
        // it is not ready by then.
        System.out.println("doInBackground returned " + task.get(30, TimeUnit.SECONDS));
        // Runs whatever was posted to the main looper, so callbacks delivered there have run
        // before reported and the result are printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("progress: " + reported);
        System.out.println("peripheral memory equals the text sent: " + Arrays.equals(peripheral.memory(), text)
            + ", device state " + device.getState());
    }
}
