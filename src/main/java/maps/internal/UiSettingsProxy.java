/*
 * Client-side proxy for UiSettingsDelegate. Every setter writes its one boolean through
 * ParcelCodec.writeBoolean into a parcel from obtainParcel and sends it with transactWithoutReply,
 * so there is no reply to read or recycle. The only read, isScrollGesturesEnabled, sends an empty
 * parcel under code 12, reads the boolean back and recycles the reply. asInterface returns a
 * same-process delegate when one exists, otherwise a new proxy.
 */
package maps.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import remote.BaseProxy;
import remote.ParcelCodec;

public final class UiSettingsProxy extends BaseProxy implements UiSettingsDelegate {
    /**
     * Passed to BaseProxy and used by asInterface for the local lookup.
     */
    static final String DESCRIPTOR = "com.google.android.gms.maps.internal.IUiSettingsDelegate";

    UiSettingsProxy(IBinder remote) {
        super(remote, DESCRIPTOR);
    }

    /** The UiSettingsDelegate behind binder: the local one in this process, else this proxy. */
    public static UiSettingsDelegate asInterface(IBinder binder) {
        return asInterface(binder, DESCRIPTOR, UiSettingsDelegate.class, UiSettingsProxy::new);
    }

    @Override
    public final boolean isScrollGesturesEnabled() {
        // The boolean is taken out before recycle, since the reply parcel may be reused once
        // recycled.
        Parcel reply = transactWithReply(12, obtainParcel());
        boolean enabled = ParcelCodec.readBoolean(reply);
        reply.recycle();
        return enabled;
    }

    @Override
    public final void setMyLocationButtonEnabled(boolean enabled) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelCodec.writeBoolean(data, enabled);
        // Transaction codes here are not in declaration order: compass is 2, scroll 4, zoom
        // gestures 5 and toolbar 18. Each code must stay paired with its method, or the remote
        // side flips the wrong switch.
        transactWithoutReply(3, data);
    }

    @Override
    public final void setMapToolbarEnabled(boolean enabled) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelCodec.writeBoolean(data, enabled);
        transactWithoutReply(18, data);
    }

    @Override
    public final void setIndoorLevelPickerEnabled(boolean enabled) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelCodec.writeBoolean(data, enabled);
        transactWithoutReply(16, data);
    }

    @Override
    public final void setCompassEnabled(boolean enabled) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelCodec.writeBoolean(data, enabled);
        transactWithoutReply(2, data);
    }

    @Override
    public final void setScrollGesturesEnabledDuringRotateOrZoom(boolean enabled) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelCodec.writeBoolean(data, enabled);
        // Code 20 is distinct from the plain scroll switch's code 4.
        transactWithoutReply(20, data);
    }

    @Override
    public final void setTiltGesturesEnabled(boolean enabled) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelCodec.writeBoolean(data, enabled);
        transactWithoutReply(6, data);
    }

    @Override
    public final void setZoomGesturesEnabled(boolean enabled) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelCodec.writeBoolean(data, enabled);
        transactWithoutReply(5, data);
    }

    @Override
    public final void setZoomControlsEnabled(boolean enabled) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelCodec.writeBoolean(data, enabled);
        // Zoom controls use code 1 and zoom gestures code 5; the two settings do not share a
        // transaction.
        transactWithoutReply(1, data);
    }

    @Override
    public final void setRotateGesturesEnabled(boolean enabled) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelCodec.writeBoolean(data, enabled);
        transactWithoutReply(7, data);
    }

    @Override
    public final void setScrollGesturesEnabled(boolean enabled) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelCodec.writeBoolean(data, enabled);
        transactWithoutReply(4, data);
    }
}
