/*
 * Tracks locks found by BLE scans and opens, or sends firmware to, the strongest one.
 * startScanning empties both lists and starts three filtered scans that feed upsertDevice:
 * main-scan results go to the active list and DFU-name or app-loader-name results go to the
 * pending list. A start listener prunes stale or weak active locks and informs the listeners.
 * connectTo and performAction stop scanning, pick a lock through findDevice and run one operation
 * at a time, guarded by the connecting flag that their result callbacks clear.
 */
package com.solravex.tesalocklibrary;

import android.content.Context;

import app.action.ActionTask;
import app.ble.BleManager;
import app.ble.ScannedDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

final class DoorConnectionManager {

    private Context context;
    /**
     * Locks from the main filtered scan; the list object is also the monitor for every read and
     * change of it, including the in-place sorting done by findDevice.
     */
    private final ArrayList<TesaLock> activeDevices = new ArrayList();
    /**
     * Locks seen advertising under the DFU or app loader names, guarded by its own monitor like
     * activeDevices.
     */
    private final ArrayList<TesaLock> pendingDevices = new ArrayList();
    private BleManager scanner;
    private final HashMap<String, ArrayList<TesaLock>> devicesByKey = new HashMap();
    /**
     * Allows one connect or firmware run at a time: it is set before the work starts and cleared
     * by notifyCallback or by the firmware result wrapper.
     */
    private AtomicBoolean connecting = new AtomicBoolean(false);
    private DeviceListener deviceListener;
    private CountListener countListener;
    /**
     * Milliseconds spent in connectTo and performAction, added to every active timestamp when a
     * connection result arrives and then reset, so time spent connecting does not count toward the
     * 2000 ms staleness check. Example: 30 ms from a search that found no lock plus 1500 ms for a
     * later connection move each timestamp by 1530 ms.
     */
    private long elapsedMillis = 0;

    /**
     * Records a scan result in the list chosen by pending and drops the same address from the
     * other list, so a lock moves between lists when it changes advertising mode; the entry
     * returned is always the one held in the chosen list. Example: an address held only in
     * activeDevices arrives with pending true, so its active entry is updated and removed, a new
     * pending entry is added, and the count listener gets the smaller active size.
     */
    private TesaLock upsertDevice(ScannedDevice value, boolean pending) {
        TesaLock result = null;
        TesaLock pendingResult = null;
        int count;
        boolean scanComplete = false;
        boolean notify = true;

        synchronized (activeDevices) {
            // look for existing
            for (TesaLock device : activeDevices) {
                if (device.getDevice().getDevice().getAddress().equals(value.getDevice().getAddress()))
                    result = device;
            }

            // create new or update
            if (result == null) {
                result = new TesaLock(value);
                if (!pending) {
                    activeDevices.add(result);
                    scanComplete = true;
                }
            } else {
                result.setDevice(value);
                if (pending) {
                    activeDevices.remove(result);
                    scanComplete = true;
                }
            }

            count = activeDevices.size();
        }

        synchronized (pendingDevices) {
            for (TesaLock device : pendingDevices) {
                if (device.getDevice().getDevice().getAddress().equals(value.getDevice().getAddress()))
                    pendingResult = device;
            }

            // the listener is told when the pending list changes, otherwise only when the active list did
            if (pendingResult == null) {
                pendingResult = new TesaLock(value);
                if (pending) {
                    pendingDevices.add(pendingResult);
                } else {
                    notify = scanComplete;
                }
            } else {
                pendingResult.setDevice(value);
                if (!pending) {
                    pendingDevices.remove(pendingResult);
                } else {
                    notify = scanComplete;
                }
            }
        }

        if (notify && countListener != null) {
            countListener.onCountChanged(count);
        }

        return pending ? pendingResult : result;
    }

    DoorConnectionManager(Context context) {
        this.scanner = new BleManager(context);
        this.scanner.setScanTiming(4000L, 100L);
        this.context = context;
    }

    /**
     * Opens the lock and maps its reply to a ScanOutcome for callback: a completed task with
     * OPENED gives COMPLETED, FAILED gives FAILED, BUSY gives INCOMPLETE, and any other door state
     * or task status gives INCOMPLETE with UNKNOWN_RESPONSE in place of the door's code.
     */
    private void connectDevice(TesaLock device, Credential credential, final ConnectionCallback callback) throws ConnectionException {
        final AtomicBoolean respond = new AtomicBoolean(false);
        device.openLock(context, credential, new RequestCallback() {
            @Override
            public void onResponse(ActionTask.Status status, RequestContext.DoorState doorState, DoorMessage.ResponseCode responseCode) {
                if (status == ActionTask.Status.COMPLETED) {
                    switch (doorState) {
                        case OPENED:
                            callback.onResult(device.getSerialNumber(), TESALock.ScanOutcome.COMPLETED, responseCode);
                            break;
                        case FAILED:
                            callback.onResult(device.getSerialNumber(), TESALock.ScanOutcome.FAILED, responseCode);
                            break;
                        case BUSY:
                            callback.onResult(device.getSerialNumber(), TESALock.ScanOutcome.INCOMPLETE, responseCode);
                            break;
                        default:
                            callback.onResult(device.getSerialNumber(), TESALock.ScanOutcome.INCOMPLETE, DoorMessage.ResponseCode.UNKNOWN_RESPONSE);
                    }
                } else {
                    callback.onResult(device.getSerialNumber(), TESALock.ScanOutcome.INCOMPLETE, DoorMessage.ResponseCode.UNKNOWN_RESPONSE);
                }
                respond.set(true);
            }
        });
    }

    /**
     * Clears the connecting flag even when the callback is null, which is how the error paths
     * release the guard.
     */
    private void notifyCallback(ConnectionCallback callback, TESALock.ScanOutcome outcome, String serialNumber, DoorMessage.ResponseCode responseCode) {
        if (callback != null)
            callback.onResult(serialNumber, outcome, responseCode);
        connecting.set(false);
    }

    /**
     * Keeps locks whose RSSI is strictly above rssiLimit, or all locks when it is null, and
     * returns the strongest, or null when none qualify; with appLoaderFirst any match in the
     * pending list wins. Example: a limit of -78 with active RSSIs -60, -80 and -72 leaves -60 and
     * -72, so the -60 lock is returned.
     */
    final TesaLock findDevice(Integer rssiLimit, boolean appLoaderFirst) {
        ArrayList<TesaLock> appLoaders = new ArrayList();
        TesaLock device = null;
        if (appLoaderFirst) {
            synchronized (pendingDevices) {
                for (int i = 0; i < pendingDevices.size(); i++) {
                    pendingDevices.get(i).getTimestamp().getTime();
                    boolean decentRssi = rssiLimit == null || (pendingDevices.get(i).getRssi() > rssiLimit);
                    if (decentRssi) {
                        appLoaders.add(pendingDevices.get(i));
                    }
                }
                if (pendingDevices.size() > 0)
                    Collections.sort(pendingDevices, new SignalComparator());
            }
            if (appLoaders.size() > 0) {
                Collections.sort(appLoaders, new SignalComparator());
                return appLoaders.get(0);
            }
        }

        final ArrayList<TesaLock> locks = new ArrayList();

        synchronized (activeDevices) {
            for (int i = 0; i < activeDevices.size(); i++) {
                activeDevices.get(i).getTimestamp().getTime();
                boolean decentRssi = rssiLimit == null || (activeDevices.get(i).getRssi() > rssiLimit);
                if (decentRssi) {
                    locks.add(activeDevices.get(i));
                }
            }
            if (activeDevices.size() > 0)
                Collections.sort(activeDevices, new SignalComparator());
        }

        if (locks.size() > 0)
            Collections.sort(locks, new SignalComparator());

        if (locks.size() > 0) {
            device = locks.get(0);
        }

        return device;
    }

    final void startScanning() {
        // Both lists are emptied before the scans restart, so only locks seen in this run are
        // counted or chosen.
        synchronized (activeDevices) { activeDevices.clear(); }
        synchronized (pendingDevices) { pendingDevices.clear(); }

        final BleManager.ScanStartListener listener = new BleManager.ScanStartListener() {
            @Override
            public void onStarted() {
                Date now = new Date();
                int count;
                boolean removed = false;

                final ArrayList<TesaLock> removedList = new ArrayList();

                synchronized (activeDevices) {
                    for (TesaLock device : activeDevices) {
                        // Because && binds tighter than ||, a lock is dropped when its timestamp
                        // is over 2000 ms old, or whenever its RSSI is below -78 whatever its
                        // timestamp; a lock seen at -80 dBm a moment ago is removed.
                        if (device.getTimestamp() != null && (now.getTime() - device.getTimestamp().getTime()) > 2000L || device.getRssi() < -78) {
                            removedList.add(device);
                            removed = true;
                        }
                    }

                    for (TesaLock device : removedList) {
                        activeDevices.remove(device);
                    }

                    count = activeDevices.size();
                }

                // Removal events and the new count are sent only when a count listener is set,
                // even if a device listener exists.
                if (removed && countListener != null) {
                    if (deviceListener != null) {
                        for (TesaLock lock : removedList) {
                            deviceListener.onDeviceRemoved(new LockInRange(lock));
                        }
                    }

                    countListener.onCountChanged(count);
                }
            }
        };


        // Main scan: each result is stored as active, and onDeviceAdded fires for every result
        // above -78, not only the first sighting, before the prune pass runs.
        scanner.startScanWithFilter(TesaLock.seed, (byte) 18, TesaLock.offset, new BleManager.ScanCallback() {
            @Override
            public void onScanFailed() {

            }

            @Override
            public void onDeviceFound(ScannedDevice value) {
                TesaLock device = upsertDevice(value, false);
                if (deviceListener != null) {
                    // notify device added
                    if (device.getRssi() > -78)
                        deviceListener.onDeviceAdded(new LockInRange(value.getDevice().getAddress(), value.getScanName(), value.getRssi()));
                    listener.onStarted();
                }

            }
        }, true, listener);

        // The DFU-name and app-loader-name scans only fill the pending list and raise no device
        // events.
        scanner.startScanWithFilter(TesaLock.dfuModeName, new BleManager.ScanCallback() {
            @Override
            public void onScanFailed() {

            }

            @Override
            public void onDeviceFound(ScannedDevice value) {
                upsertDevice(value, true);
            }
        }, true);

        scanner.startScanWithFilter(TesaLock.appLoaderName, new BleManager.ScanCallback() {
            @Override
            public void onScanFailed() {

            }

            @Override
            public void onDeviceFound(ScannedDevice value) {
                upsertDevice(value, true);
            }
        }, true);
    }

    final void connect(Credential credential, final ConnectionCallback callback) throws ConnectionException {
        connectTo(credential, callback, -78, null);
    }

    /**
     * Throws IllegalStateException while another operation runs; otherwise takes the guard, stops
     * scanning and opens the strongest active lock above rssiUpperThreshold. With no such lock the
     * caller gets NO_DOORS_IN_RANGE with a null serial number, and the guard is released at once.
     */
    final void connectTo(Credential credential, final ConnectionCallback callback, Integer rssiUpperThreshold, LockInRange device) throws ConnectionException {

        if (connecting.get())
            throw new IllegalStateException("Connection process launched already");

        long start = new Date().getTime();

        connecting.set(true);

        stopScanning();

        TesaLock tesaDevice = findDevice(rssiUpperThreshold, false);

        if (tesaDevice == null) {
            notifyCallback(callback, TESALock.ScanOutcome.NO_DOORS_IN_RANGE, null, DoorMessage.ResponseCode.UNKNOWN_RESPONSE);
            this.elapsedMillis += new Date().getTime() - start;
            return;
        }

        // Wraps the caller's callback: both branches report the result, release the guard and add
        // the elapsed time, and then every active timestamp is moved forward by that total.
        // Example: a lock stamped at t, after a 1500 ms connection, is stamped t + 1500.
        ConnectionCallback loggedCallback = new ConnectionCallback() {
            @Override
            public void onResult(String serialNumber, TESALock.ScanOutcome result, DoorMessage.ResponseCode responseCode) {
                if (result == TESALock.ScanOutcome.COMPLETED) {
                    notifyCallback(callback, result, serialNumber, responseCode);
                    elapsedMillis += new Date().getTime() - start;

                } else {
                    notifyCallback(callback, result, serialNumber, responseCode);
                    elapsedMillis += new Date().getTime() - start;
                }

                // shift the timestamps by the time spent connecting
                synchronized (activeDevices) {
                    for (int i = 0; i < activeDevices.size(); i++) {
                        long previous = activeDevices.get(i).getTimestamp().getTime();
                        activeDevices.get(i).setTimestamp(new Date(previous + elapsedMillis));
                    }
                    elapsedMillis = 0;
                }
            }
        };

        // On failure the guard is released through notifyCallback with a null callback, and the
        // error is rethrown as a new ConnectionException with the same message.
        try {
            connectDevice(tesaDevice, credential, loggedCallback);
        } catch (ConnectionException e) {
            e.printStackTrace();
            notifyCallback(null, null, null, DoorMessage.ResponseCode.UNKNOWN_RESPONSE);
            throw new ConnectionException(e.getMessage());
        }
    }

    public void stopScanning() {
        scanner.stopScan();
    }

    void setCountListener(CountListener count) {
        this.countListener = count;
    }

    void setDeviceListener(DeviceListener deviceListener) {
        this.deviceListener = deviceListener;
    }

    /**
     * Sends firmware to the strongest lock above -70 dBm, preferring one in the pending list. With
     * none it releases the guard and reports TIMED_OUT with a null result; otherwise the wrapper
     * releases the guard before passing the result on.
     */
    final void performAction(String otaKey, FirmwareInfo appFirmware, FirmwareInfo stackFirmware, FirmwareFinder.UpdateCallback updateCallback, final FirmwareFinder.ResultCallback resultCallback) throws ConnectionException {

        if (connecting.get())
            throw new IllegalStateException("Connection process launched already");

        long start = new Date().getTime();

        connecting.set(true);

        stopScanning();

        TesaLock tesaDevice = findDevice(-70, true);

        if (tesaDevice == null) {
            connecting.set(false);
            resultCallback.onComplete(ActionTask.Status.TIMED_OUT, null);
            this.elapsedMillis += new Date().getTime() - start;
            return;
        }

        try {
            tesaDevice.sendFirmwareFile(context, otaKey, appFirmware, stackFirmware, updateCallback, new FirmwareFinder.ResultCallback() {
                @Override
                public void onComplete(ActionTask.Status status, UpdateResult result) {
                    connecting.set(false);
                    resultCallback.onComplete(status, result);
                }
            });
        } catch (ConnectionException e) {
            e.printStackTrace();
            notifyCallback(null, null, null, DoorMessage.ResponseCode.UNKNOWN_RESPONSE);
            throw new ConnectionException(e.getMessage());
        }
    }

    public boolean isScanning() {
        return scanner.checkBluetoothStatusAndAsk();
    }

    /**
     * Orders locks by descending RSSI, because compareRssi receives its arguments swapped.
     * Example: A at -60 and B at -72 give -72 - (-60) = -12, so A sorts first.
     */
    private class SignalComparator implements Comparator {

        public int compareRssi(TesaLock o2, TesaLock o1) {
            return o1.getRssi() - o2.getRssi();
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareRssi((TesaLock) o1, (TesaLock) o2);
        }
    }

    interface ConnectionCallback {
        void onResult(String serialNumber, TESALock.ScanOutcome result, DoorMessage.ResponseCode responseCode);
    }

    interface CountListener {
        void onCountChanged(int count);
    }

    interface DeviceListener {

        void onDeviceAdded(LockInRange device);

        void onDeviceRemoved(LockInRange device);
    }
}
