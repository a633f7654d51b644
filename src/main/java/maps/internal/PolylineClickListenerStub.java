/*
 * Receiving side of the polyline click callback. Code 1 reads a strong binder, wraps it with
 * PolylineDelegateStub.asInterface and calls onPolylineClick; other codes return false and leave
 * the reply untouched.
 */
package maps.internal;

import android.os.Parcel;

import remote.BaseStub;
import remote.PolylineDelegateStub;

public abstract class PolylineClickListenerStub extends BaseStub implements PolylineClickListener {
    public PolylineClickListenerStub() {
        super("com.google.android.gms.maps.internal.IOnPolylineClickListener");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1) {
            return false;
        }
        onPolylineClick(PolylineDelegateStub.asInterface(data.readStrongBinder()));
        reply.writeNoException();
        return true;
    }
}
