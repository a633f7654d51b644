/*
 * Receiving side of the info-window click callback. Code 1 reads a strong binder, wraps it with
 * MarkerDelegateStub.asInterface and calls onInfoWindowClick; other codes return false and leave
 * the reply untouched.
 */
package maps.internal;

import android.os.Parcel;

import remote.BaseStub;
import remote.MarkerDelegateStub;

public abstract class InfoWindowClickListenerStub extends BaseStub implements InfoWindowClickListener {
    public InfoWindowClickListenerStub() {
        super("com.google.android.gms.maps.internal.IOnInfoWindowClickListener");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1) {
            return false;
        }
        onInfoWindowClick(MarkerDelegateStub.asInterface(data.readStrongBinder()));
        reply.writeNoException();
        return true;
    }
}
