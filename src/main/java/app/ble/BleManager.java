/*
 * Drives Bluetooth LE scanning for an Android Context. It checks that Bluetooth is on and that the
 * location permissions are granted, prompting through an Activity when they are not. It keeps a
 * map of filter-to-callback registrations and a cache of scanned devices keyed by address. Each
 * startScan call registers its filter, builds a single scan result listener that refreshes the
 * cached device and forwards it to every callback whose filter matches the scan record, then hands
 * that listener to the shared ScanManager and starts it. Construct with a Context, optionally call
 * setScanTiming, then call startScan or one of its overloads, and call stopScan to halt.
 */
package app.ble;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import bluetooth.scan.ComparableMaskedPattern;
import bluetooth.scan.LegacyScanCallback;
import bluetooth.scan.MaskedPattern;
import bluetooth.scan.ModernScanCallback;
import bluetooth.scan.PayloadFilter;
import bluetooth.scan.ScanManager;
import bluetooth.scan.ScanResultListener;
import bluetooth.scan.ScanThread;

public class BleManager {

    /**
     * Passed to requestPermissions; the Activity gets it back in onRequestPermissionsResult, which
     * lets it recognize this request.
     */
    public static final int REQUEST_PERMISSION_CODE = 1;
    /**
     * checkBluetoothStatusAndAsk checks these one by one and requests only the ones still missing.
     */
    public static final String[] LOCATION_PERMISSIONS = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
                                                                       Manifest.permission.ACCESS_FINE_LOCATION };
    public static boolean verbose = false;

    public interface ScanStartListener {
        void onStarted();
    }

    public interface ScanCallback {
        void onScanFailed();
        void onDeviceFound(ScannedDevice device);
    }

    /**
     * Holds one callback per distinct filter content. Touch it only under
     * synchronized(scanCallbacks), because the scan listener iterates it while startScan may
     * modify it.
     */
    public final HashMap<PayloadFilter, ScanCallback> scanCallbacks = new HashMap<>();
    /**
     * Maps an address to the ScannedDevice object handed to every matching callback, so that
     * object's RSSI and last-seen time are refreshed in place on each sighting.
     */
    public final HashMap<String, ScannedDevice> devicesByAddress = new HashMap<>();

    /**
     * Sets a static flag, so the setting applies to every instance in the process.
     */
    public static void setVerbose(boolean verbose) { BleManager.verbose = verbose; }

    /*
     * Returns true if scan permitted, otherwise display request permission dialog
     */
    public static boolean checkBluetoothStatusAndAsk(final Activity activity) {
        BluetoothManager bm = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bm.getAdapter();
        // When Bluetooth is off, this launches the system enable screen and returns false at once
        // without examining permissions, so the caller must check again later.
        if ( ! bluetoothAdapter.isEnabled()) {
            Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivity(enableBT);
            return false;
        }
        // Before API 23, permissions are granted at install time, so nothing more is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // collect the location permissions not granted yet
        final String[] permissionsToRequest;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            permissionsToRequest = new String[0];
        } else {
            ArrayList<String> missingPermissions = new ArrayList<>();
            for (String permission : LOCATION_PERMISSIONS) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(permission);
                }
            }
            permissionsToRequest = missingPermissions.toArray(new String[0]);
        }
        // Every location permission is already granted, so no dialog is shown.
        if (permissionsToRequest.length == 0) {
            return true;
        }

        // show dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final Resources resources = activity.getResources();
        builder.setTitle(resources.getString(ResourceIds.Strings.request_location_title));
        builder.setMessage(resources.getString(ResourceIds.Strings.request_location_content));
        builder.setPositiveButton(android.R.string.ok, null);

        // Permissions are requested only after the dialog closes, so the explanation comes before
        // the system prompt. Any dismissal triggers the request, because the OK button has no
        // handler of its own.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Guards requestPermissions, which exists only from API 23.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return;
                }
                activity.requestPermissions(permissionsToRequest, REQUEST_PERMISSION_CODE);
            }
        });

        // runOnUiThread runs the block immediately when already on the UI thread and posts it
        // otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });

        // False while the dialog and permission prompt are pending; the user's answer arrives
        // later in the Activity.
        return false;
    }

    public boolean checkBluetoothStatusAndAsk() {
        // Only an Activity can launch the enable screen and show the dialog, so any other context
        // is rejected.
        if ( ! (context instanceof Activity)) {
            throw new IllegalStateException("This function is not available with current context. Use BLEManager.checkBluetoothStatusAndAsk with an Activity as parameter.");
        }
        return checkBluetoothStatusAndAsk((Activity) context);
    }

    public final BluetoothManager bluetoothManager;
    public final Context context;

    public BleManager(Context context) {
        this.context = context;
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Values go into static fields of ScanThread, so they apply to every scan in the process.
     * Example: (10000, 50) is accepted, while (10000, 40) throws.
     */
    public void setScanTiming(long scanPeriodMs, long scanSleepMs) {
        if (scanPeriodMs < 0) {
            throw new IllegalArgumentException("Scan period cannot be negative");
        }

        if (scanSleepMs < 0) {
            throw new IllegalArgumentException("Scan sleep cannot be negative");
        }

        if (scanSleepMs < 50) {
            throw new IllegalArgumentException("Scan sleep cannot be lower than 50ms");
        }

        ScanThread.scanDurationMs = scanPeriodMs;
        ScanThread.pauseDurationMs = scanSleepMs;
    }

    public final void startScan(final PayloadFilter filter, final ScanCallback callback, final boolean allowUpdate, final ScanStartListener listener) {
        // This only prompts the user when needed. The scan is set up whatever the check returns,
        // and non-Activity contexts skip the check entirely.
        if (context instanceof Activity)
            checkBluetoothStatusAndAsk((Activity) context);

        // add callback to callback map
        synchronized (scanCallbacks) {
            // check if an equivalent filter exists
            PayloadFilter obsoleteKey = null;
            // Matching uses sameContent rather than the map's key lookup, so a new filter object
            // with equal content replaces the old entry and its callback instead of adding a
            // second one.
            for (PayloadFilter key : scanCallbacks.keySet()) {
                if (key.sameContent(filter)) {
                    obsoleteKey = key;
                    break;
                }
            }

            if (obsoleteKey != null) {
                scanCallbacks.remove(obsoleteKey);
            }

            scanCallbacks.put(filter, callback);
        }

        // Process-wide singleton; it is null until the first startScan creates it.
        ScanManager scanManager = ScanManager.instance;

        final ScanResultListener scanCallback;

        // Each call builds a fresh listener that replaces the previous one. It still dispatches to
        // every registered filter, so earlier registrations keep receiving results, but
        // allowUpdate and the failure callback come only from the latest call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // ANDROID 5.0
            scanCallback = new ModernScanCallback() {
                @Override
                public void onDeviceFound(ScannedDevice device) {
                    // store the device
                    if (allowUpdate || !devicesByAddress.containsKey(device.getDevice().getAddress())) {
                        // With allowUpdate the newest ScannedDevice replaces the cached one;
                        // otherwise the first object seen for an address is kept. Either way the
                        // cached object gets the new RSSI and time. Example: a device first seen
                        // at -70 and then at -60 with allowUpdate false keeps its first object,
                        // now showing -60.
                        devicesByAddress.put(device.getDevice().getAddress(), device);
                    }

                    // modify known devices
                    final ScannedDevice knownDevice = devicesByAddress.get(device.getDevice().getAddress());
                    knownDevice.setRssi(device.getRssi());
                    knownDevice.setLastSeen(new Date());

                    // Callbacks run while the lock is held, so they should return quickly;
                    // startScan calls from other threads wait until dispatch ends.
                    synchronized (scanCallbacks) {
                        for (Map.Entry<PayloadFilter, ScanCallback> entry : scanCallbacks.entrySet()) {
                            final PayloadFilter key = entry.getKey();
                            final ScanCallback value = entry.getValue();

                            // Every matching filter receives the same cached object, so one
                            // advertisement can reach several callbacks.
                            if (key.matches(device.getScanRecord())) {
                                value.onDeviceFound(knownDevice);
                            }
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // Only the callback passed to the latest startScan hears about failures, even
                    // when other filters are registered.
                    super.onScanFailed(errorCode);
                    callback.onScanFailed();
                }
            };
        } else { // before ANDROID 5.0
            // The legacy listener has no failure override here, so no onScanFailed callback is
            // invoked on this path.
            scanCallback = new LegacyScanCallback() {
                @Override
                public void onDeviceFound(ScannedDevice device) {
                    // store the device
                    if (allowUpdate || !devicesByAddress.containsKey(device.getDevice().getAddress())) {
                        devicesByAddress.put(device.getDevice().getAddress(), device);
                    }

                    // modify known devices
                    final ScannedDevice knownDevice = devicesByAddress.get(device.getDevice().getAddress());
                    knownDevice.setRssi(device.getRssi());
                    knownDevice.setLastSeen(new Date());

                    synchronized (scanCallbacks) {
                        for (Map.Entry<PayloadFilter, ScanCallback> entry : scanCallbacks.entrySet()) {
                            final PayloadFilter key = entry.getKey();
                            final ScanCallback value = entry.getValue();

                            if (key.matches(device.getScanRecord())) {
                                value.onDeviceFound(knownDevice);
                            }
                        }
                    }
                }
            };
        }

        // use ScanManager
        if (scanManager == null) {
            // The first call creates the singleton with this listener; later calls swap the new
            // listener into the existing manager.
            scanManager = ScanManager.getInstance(bluetoothManager, scanCallback);
        } else {
            scanManager.replaceCallback(scanCallback);
        }

        // With a null listener, the completion listener set by an earlier call stays in place.
        if (listener != null) {
            // The scan thread calls it at the end of each scan period, before the next one starts.
            scanManager.completionListener = new ScanThread.ScanCompletionListener() {
                @Override
                public void onScanFinished() {
                    listener.onStarted();
                }
            };
        }

        scanManager.startScan();
    }

    /**
     * These overloads default allowUpdate to true and pass no start listener unless one is given.
     */
    public void startScanWithFilter(final byte[] pattern, final byte offset, final byte mask, final ScanCallback callback) {
        startScan(new ComparableMaskedPattern(pattern, offset, mask), callback, true, null);
    }

    public void startScanWithFilter(final byte[] pattern, final byte offset, final byte mask, final ScanCallback callback, final boolean allowUpdate) {
        startScan(new ComparableMaskedPattern(pattern, offset, mask), callback, allowUpdate, null);
    }

    public void startScanWithFilter(final byte[] pattern, final ScanCallback callback) {
        startScan(new ComparableMaskedPattern(pattern), callback, true, null);
    }

    public void startScanWithFilter(final byte[] pattern, final ScanCallback callback, boolean allowUpdate) {
        startScan(new ComparableMaskedPattern(pattern), callback, allowUpdate, null);
    }

    public void startScanWithFilter(final byte[] pattern, final byte offset, final byte patternLength, final ScanCallback callback, final boolean allowUpdate, final ScanStartListener scanStartListener) {
        startScan(new ComparableMaskedPattern(pattern, offset, patternLength), callback, allowUpdate, scanStartListener);
    }

    /**
     * Builds a MaskedPattern instead of a ComparableMaskedPattern, with allowUpdate true.
     */
    public void startScanWithAlternateFilter(final byte[] pattern, final byte offset, final byte patternLength, final ScanCallback callback) {
        startScan(new MaskedPattern(pattern, offset, patternLength), callback, true, null);
    }

    public void stopScan() {
        ScanManager scanManager = ScanManager.instance;
        // There is nothing to stop before the first startScan. Registered callbacks and the device
        // cache stay as they are after stopping.
        if (scanManager != null) {
            scanManager.stopScan();
        }
    }
}
