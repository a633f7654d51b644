/*
 * Runs a list of Bluetooth actions against one scanned device on the AsyncTask background thread
 * and returns one Status. A subclass supplies the actions through createActions. doInBackground
 * may wrap them in a connect and a disconnect, then runs them one at a time with per-action
 * timeouts. It stops at the first failure, timeout or lost connection. Progress is folded into a
 * weighted percentage for an optional ProgressReporter, and the final Status goes to an optional
 * CompletionListener.
 */
package app.action;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import app.ble.BleManager;
import app.ble.ScannedDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class ActionTask extends AsyncTask<ScannedDevice, Integer, ActionTask.Status> {

    /**
     * COMPLETED only when at least one action ran and every action returned COMPLETED or
     * PARTIAL_RESULT; DISCONNECTED when the device dropped before a non-skipped action that needs
     * a connection.
     */
    public enum Status {
        COMPLETED,
        TIMED_OUT,
        FAILED,
        DISCONNECTED
    }

    public interface CompletionListener {
        void onCompleted(Status status);
    }

    public final Context context;
    /**
     * timeout goes to the ConnectAction and secondaryTimeout to the DisconnectAction that
     * doInBackground may add; null selects their constructors without a timeout.
     */
    public final Long timeout;
    public final Long secondaryTimeout;
    public CompletionListener completionListener;
    public ProgressReporter progressReporter;

    /**
     * Running sum of each action's progress times its weight, reset to 0 at each run; totalWeight
     * is its divisor.
     */
    public float weightedProgress;
    public float totalWeight;

    /**
     * Called once per run with the target device. The list must allow insertion, since a
     * ConnectAction may be inserted at index 0 and a DisconnectAction appended.
     */
    public abstract List<BluetoothAction> createActions(ScannedDevice newDevice);

    public ActionTask(Activity context) {
        this.context = context;
        this.timeout = null;
        this.secondaryTimeout = null;
    }

    public ActionTask(Activity context, Long connectTimeout, Long disconnectTimeout) {
        this.context = context;
        this.timeout = connectTimeout;
        this.secondaryTimeout = disconnectTimeout;
    }

    public ActionTask(Context context) {
        this.context = context;
        this.timeout = null;
        this.secondaryTimeout = null;
    }

    public ActionTask(Context context, Long connectTimeout) {
        this.context = context;
        this.timeout = connectTimeout;
        this.secondaryTimeout = null;
    }

    public ActionTask(Context context, Long connectTimeout, Long disconnectTimeout) {
        this.context = context;
        this.timeout = connectTimeout;
        this.secondaryTimeout = disconnectTimeout;
    }

    @Override
    public final Status doInBackground(ScannedDevice... devices) {
        if (this.context instanceof Activity) {
            BleManager.checkBluetoothStatusAndAsk((Activity) (this.context));
        }

        weightedProgress = 0;
        // Only the first device is used; an execute call with no device fails here with an
        // out-of-range index.
        ScannedDevice device = devices[0];
        int connectedDisconnectOffset = 0;
        List<BluetoothAction> newActions = createActions(device);
        // A disconnected device whose actions don't start with a connect gets wrapped in connect/disconnect actions
        if (
            device.getState() == ScannedDevice.State.DISCONNECTED && (newActions.size() == 0 || !(newActions.get(0) instanceof ConnectAction))
        ) {
            // Union of every action's service-to-characteristic map, so one connect covers what
            // later actions need; a characteristic listed twice under one service is kept once.
            HashMap<UUID, List<UUID>> servicesToCharacteristics = new HashMap<>();
            for (BluetoothAction a : newActions) {
                final HashMap<UUID, List<UUID>> actionCharacteristics = a.getCharacteristicMap();
                for (UUID serviceUUID : actionCharacteristics.keySet()) {
                    final List<UUID> uuids = actionCharacteristics.get(serviceUUID);
                    List<UUID> merged = servicesToCharacteristics.get(serviceUUID);
                    if (merged == null) {
                        merged = new ArrayList<>();
                        servicesToCharacteristics.put(serviceUUID, merged);
                    }
                    for (UUID uuid : uuids) {
                        if (!merged.contains(uuid)) {
                            merged.add(uuid);
                        }
                    }
                }
            }

            ConnectAction connectAction = (timeout == null) ?
                new ConnectAction(context, device) : new ConnectAction(context, device, timeout);
            connectAction.setCharacteristics(servicesToCharacteristics);
            newActions.add(0, connectAction);

            if (secondaryTimeout == null) {
                newActions.add(new DisconnectAction(device));
            } else {
                newActions.add(new DisconnectAction(device, secondaryTimeout));
            }

            // A nonzero offset marks that this task made the connection itself, which later
            // decides whether a timeout also disconnects.
            connectedDisconnectOffset = 1;
        }

        float weightSum = 0;
        for (BluetoothAction next : newActions) {
            weightSum += next.getWeight();
        }
        totalWeight = weightSum;

        // Four threads exist, but the loop waits on each future before submitting the next, so
        // actions run one after another.
        final ExecutorService executorService = Executors.newFixedThreadPool(4);
        // Stays FAILED when the list is empty, so a connected device with no actions ends as
        // FAILED although 100 is published.
        Status resultStatus = Status.FAILED;
        int actionIndex = 0;
        for (final BluetoothAction action : newActions) {
            final float[] lastProgress = {0};
            @SuppressWarnings("ConstantConditions") final String taskName = "Task[" + this.getClass().getName() + "] Action[" + actionIndex++ + "] " + action.getClass().getName();

            // While the device is disconnected, only skipped actions and connect, disconnect,
            // delay or wait-for-disconnect actions may run; anything else ends the task as
            // DISCONNECTED.
            if (!action.isSkipped() && device.getState() == ScannedDevice.State.DISCONNECTED
                && !(action instanceof ConnectAction) && !(action instanceof DisconnectAction)
                && !(action instanceof DelayAction) && !(action instanceof WaitDisconnectAction)
                ) {
                String name = action.getClass().getName() + " WAS INTERRUPTED";
                executorService.shutdown();
                return Status.DISCONNECTED;
            }
            action.setProgressListener(new BluetoothAction.ProgressListener() {
                @Override
                public void onProgress(float progress) {
                    // Only the change since this action's last report is added. Example: weights 1
                    // and 3, total 4; the first reports 100, giving 25; the second reports 50,
                    // adding 150 to reach 250, and 62.5 rounds to 63.
                    weightedProgress += (progress - lastProgress[0]) * action.getWeight();
                    lastProgress[0] = progress;
                    publishProgress(Math.round(weightedProgress / totalWeight));
                }
            });
            Future<BluetoothAction.ActionResult> resultFuture = executorService.submit(action);
            BluetoothAction.ActionResult result = null;
            try {
                // Integer.MAX_VALUE means no limit; the wait then blocks until the action ends.
                if (action.getTimeout() != Integer.MAX_VALUE) {
                    try {
                        result = resultFuture.get(action.getTimeout(), TimeUnit.MILLISECONDS);
                    } catch (TimeoutException e) {
                        // The action is interrupted, so that its thread does not stay blocked.
                        resultFuture.cancel(true);
                        result = BluetoothAction.ActionResult.TIMED_OUT;
                        e.printStackTrace();
                    }
                } else {
                    result = resultFuture.get();
                }
                if (result != BluetoothAction.ActionResult.COMPLETED && result != BluetoothAction.ActionResult.PARTIAL_RESULT) {
                    // A non-success result other than FAILED or TIMED_OUT is also reported as
                    // FAILED.
                    resultStatus = (result == BluetoothAction.ActionResult.FAILED) ? Status.FAILED :
                        (result == BluetoothAction.ActionResult.TIMED_OUT) ? Status.TIMED_OUT : Status.FAILED;
                    // FAILED always disconnects; a timeout disconnects only when this task added
                    // the connect, so a task that connects by itself keeps its connection after a
                    // timeout.
                    if (connectedDisconnectOffset != 0 || result == BluetoothAction.ActionResult.FAILED) {
                        device.disconnect();
                    }
                    executorService.shutdown();
                    return resultStatus;
                } else {
                    resultStatus = Status.COMPLETED;
                }
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
                // An action that threw, or a wait that was interrupted, ends the task as FAILED.
                resultFuture.cancel(true);
                device.disconnect();
                executorService.shutdown();
                return Status.FAILED;
            }
        }
        executorService.shutdown();
        publishProgress(100);
        return resultStatus;
    }

    @Override
    public void onPostExecute(Status status) {
        super.onPostExecute(status);
        // Skipped when no listener was set before the run finished.
        if (this.completionListener != null) {
            this.completionListener.onCompleted(status);
        }
    }

    /**
     * Lets code outside the subclasses call publishProgress, which AsyncTask keeps protected.
     */
    public static void publish(ActionTask task, Integer... values) {
        task.publishProgress(values);
    }

    public void setCompletionListener(CompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public void setProgressReporter(ProgressReporter listener) {
        this.progressReporter = listener;
    }

    public static abstract class ProgressReporter {
        /**
         * Starts at -1, outside the accepted range, so the first value, even 0, is never dropped
         * as a repeat.
         */
        public int progress = -1;

        public abstract void onProgress(int progress);

    }

    @Override
    public final void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (this.progressReporter != null) {
            // Values above 100 are dropped, as is a value equal to the last one delivered, so a
            // repeated rounded percentage reaches onProgress once.
            if (values[0] <= 100 && this.progressReporter.progress != values[0]) {
                this.progressReporter.progress = values[0];
                this.progressReporter.onProgress(values[0]);
            }
        }
    }

}
