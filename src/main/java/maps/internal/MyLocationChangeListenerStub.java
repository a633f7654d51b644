/*
 * Receiving side of the my-location callback. Code 1 reads a strong binder, wraps it as an
 * IObjectWrapper and passes it to onMyLocationChange; other codes return false.
 */
package maps.internal;

import android.os.Parcel;

import com.google.android.gms.dynamic.IObjectWrapper;
import remote.BaseStub;

public abstract class MyLocationChangeListenerStub extends BaseStub implements MyLocationChangeListener {
    public MyLocationChangeListenerStub() {
        super("com.google.android.gms.maps.internal.IOnMyLocationChangeListener");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1) {
            return false;
        }
        onMyLocationChange(IObjectWrapper.Stub.asInterface(data.readStrongBinder()));
        reply.writeNoException();
        return true;
    }
}
