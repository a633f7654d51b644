/*
 * Builds a connect, read-characteristics, enable-notify sequence; because it already starts with a
 * ConnectAction, ActionTask adds no connect or disconnect around it.
 */
package app.action;

import android.app.Activity;

import app.ble.ScannedDevice;

import java.util.ArrayList;
import java.util.List;

public class DefaultActionTask extends ActionTask {

    public DefaultActionTask(Activity context) {
        super(context);
    }

    @Override
    public List<BluetoothAction> createActions(ScannedDevice newDevice) {
        List<BluetoothAction> newActions = new ArrayList<>();
        newActions.add(new ConnectAction(context, newDevice));
        newActions.add(new ReadCharacteristicsAction(newDevice));
        newActions.add(new EnableNotifyAction(newDevice));
        return newActions;
    }


}
