package ble.protocol;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import keystore.TagKeyStore;

public abstract class BaseBleSession implements EventSink{

    protected Context context;
    protected JustinBleService service;
    /**
     * Set when the session starts on a connection; cleared on disconnect.
     */
    protected boolean connected;
    protected ConnectionState connectionState;
    protected BroadcastReceiver receiver;
    protected TagKeyStore key;

    public BaseBleSession(Context context, JustinBleService service, ConnectionState connectionState) {
        this.context = context;
        this.service = service;
        this.connectionState =  connectionState;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Returns false instead of throwing when unregistering fails, such as for a receiver that was
     * never registered.
     */
    protected boolean unregisterReceiver() {
        try {
            context.unregisterReceiver(receiver);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Clears running and connected on the shared ConnectionState and the session before dropping
     * the receiver.
     */
    public void disconnect() {
        connected = false;
        connectionState.setRunning(false);
        connectionState.setConnected(false);
        unregisterReceiver();
    }
}
