package com.solravex.tesalocklibrary;

import android.content.Context;

import app.action.BluetoothAction;
import app.action.ResultActionTask;
import app.ble.ScannedDevice;

import java.util.List;

/**
 * <p>Simplifies performing actions on a list of items by taking
 * a session object and constructing a list of Actions for it.</p>
 */

abstract class ItemListOperation extends ResultActionTask
{
    private final TesaLock session;

    protected abstract List<BluetoothAction> createItems(TesaLock session);

    public ItemListOperation(Context context, TesaLock session, long scanTimeout, long operationTimeout)
    {
        super(context, scanTimeout, operationTimeout);
        this.session = session;
    }

    @Override
    public final List<BluetoothAction> createActions(ScannedDevice dev)
    {
        // The session is subscribed to the scanned device on every call, before the subclass
        // builds its actions.
        session.subscribeToDevice(dev);
        return createItems(session);
    }
}
