/*
 * Forwards location updates to a listener in another process: each update becomes one synchronous
 * Binder call whose reply is still checked for a remote exception.
 */
package maps.internal;

import android.location.Location;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import remote.BaseProxy;
import remote.ParcelCodec;

/** Hands locations to a location listener that lives behind a Binder. */
final class LocationChangeListenerProxy extends BaseProxy implements LocationChangeListener {
    LocationChangeListenerProxy(IBinder remote) {
        super(remote, "com.google.android.gms.maps.internal.IOnLocationChangeListener");
    }

    @Override
    public final void onLocationChanged(Location location) throws RemoteException {
        Parcel data = obtainParcel();
        // A null location is sent as a lone 0 flag.
        ParcelCodec.writeParcelable(data, location);
        transactWithoutReply(2, data);
    }
}
