/*
 * Runs one DisconnectAction; on a disconnected device ActionTask still wraps it, since it does not
 * start with a ConnectAction.
 */
package app.action;

import android.app.Activity;

import app.ble.ScannedDevice;

import java.util.ArrayList;
import java.util.List;

public class SingleActionTask extends ActionTask {

    public SingleActionTask(Activity context) {
        super(context);
    }

    @Override
    public List<BluetoothAction> createActions(ScannedDevice newDevice) {
        List<BluetoothAction> newActions = new ArrayList<>();
        newActions.add(new DisconnectAction(newDevice));
        return newActions;
    }
}
