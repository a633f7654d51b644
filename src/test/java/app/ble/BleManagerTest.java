/*
 * Robolectric tests of BleManager. The first test drives the permission flow from an Activity. It
 * first asks for Bluetooth to be enabled, then shows a location dialog whose dismissal requests
 * the location permissions, and returns true once those are granted. The second test runs two
 * filtered scans side by side against two simulated peripherals. It checks that each callback sees
 * only the devices its filter matches, that scan periods are reported, and that an injected scan
 * failure reaches only the service-filtered callback. The @After hook clears the static
 * ScanManager instance between tests.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import bluetooth.scan.ModernScanThread;
import bluetooth.scan.ScanManager;
import host.BlePeripheral;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Enabling this adapter is how the tests switch Bluetooth on for the code under test.
     */
    private final BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

    @After
    public void stopScanning() {
        // Stopping the scan and nulling the static instance keeps the next test from starting with
        // this test's ScanManager and its scan still running.
        if (ScanManager.instance != null) ScanManager.instance.stopScan();
        ScanManager.instance = null;
    }

    @Test
    public void checkBluetoothStatusAndAskTurnsBluetoothOnThenAsksForLocation() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With the adapter still off, the call returns false and starts the request-enable intent
        // instead of asking for location.
        assertFalse(BleManager.checkBluetoothStatusAndAsk(activity));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        adapter.enable();
        // Once Bluetooth is on, the call still returns false but posts the location dialog, so the
        // main looper must be idled before the dialog can be fetched.
        assertFalse(BleManager.checkBluetoothStatusAndAsk(activity));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(ResourceIds.Strings.request_location_title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(ResourceIds.Strings.request_location_content), shadowOf(dialog).getMessage().toString());
        // Dismissing the dialog is what leads to the permission request, which again appears only
        // after the looper runs.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(BleManager.LOCATION_PERMISSIONS, request.requestedPermissions);
        assertEquals(BleManager.REQUEST_PERMISSION_CODE, request.requestCode);

        shadowOf(app).grantPermissions(BleManager.LOCATION_PERMISSIONS);
        // With the permissions granted, the instance form returns true.
        assertTrue(new BleManager(activity).checkBluetoothStatusAndAsk());
        // A manager built from the Application, with no Activity to ask from, throws
        // IllegalStateException instead.
        assertThrows(IllegalStateException.class, () -> new BleManager(app).checkBluetoothStatusAndAsk());
    }

    /**
     * Each callback adds the address of every device it is given to found, and adds name to
     * failures when told the scan failed, so the asserts can tell the two scans apart.
     */
    private static BleManager.ScanCallback collect(Set<String> found, List<String> failures, String name) {
        return new BleManager.ScanCallback() {
            @Override
            public void onScanFailed() {
                failures.add(name);
            }

            @Override
            public void onDeviceFound(ScannedDevice device) {
                found.add(device.getDevice().getAddress());
            }
        };
    }

    @Test
    public void scanHandsEachDeviceToTheCallbacksWhoseFilterMatchesAndReportsPeriodsAndFailures() throws Exception {
        adapter.enable();
        BlePeripheral lamp = new BlePeripheral(app, "C0:FF:EE:00:00:10", "Lamp");
        BlePeripheral door = new BlePeripheral(app, "C0:FF:EE:00:00:11", "Door");
        lamp.advertise(-60);
        door.advertise(-70);
        BleManager manager = new BleManager(app);
        manager.setScanTiming(200, 50);
        Set<String> byService = Collections.synchronizedSet(new HashSet<>());
        Set<String> byName = Collections.synchronizedSet(new HashSet<>());
        List<String> failures = Collections.synchronizedList(new java.util.ArrayList<>());
        CountDownLatch periods = new CountDownLatch(2);
        // Filter as a BLE advertising data structure: a length byte of 17 (one type byte plus 16
        // UUID bytes), type 7 for a complete list of 128-bit service UUIDs, then the peripheral's
        // service UUID.
        byte[] service = ByteBuffer.allocate(18).put((byte) 17).put((byte) 7).put(BlePeripheral.serviceUuidBytes()).array();
        // Same layout for the local name: length 5 covers type 9 (complete local name) and the
        // four characters of "Door", so only the door should match.
        manager.startScanWithFilter(new byte[] {5, 9, 'D', 'o', 'o', 'r'}, collect(byName, failures, "name"));
        // Only this scan gets the period hook; each call counts the latch down, so the await below
        // passes after two scan periods.
        manager.startScanWithFilter(service, (byte) 0, (byte) 0, collect(byService, failures, "service"), true, periods::countDown);

        assertTrue(periods.await(5, TimeUnit.SECONDS));
        // The peripherals advertise from their own threads: wait until each has been seen.
        for (int i = 0; i < 1000 && (byService.size() < 2 || byName.isEmpty()); i++) {
            Thread.sleep(10);
        }
        ((ModernScanThread) ScanManager.instance.scanThread).callbacks.get(0).onScanFailed(2);
        manager.stopScan();
        lamp.stopAdvertising();
        door.stopAdvertising();
        assertEquals(Set.of(lamp.device.getAddress(), door.device.getAddress()), byService);
        assertEquals(Set.of(door.device.getAddress()), byName);
        // The device map keeps the door with the RSSI it advertised, -70.
        assertEquals(-70, manager.devicesByAddress.get(door.device.getAddress()).getRssi());
        assertEquals(List.of("service"), failures);
    }
}
