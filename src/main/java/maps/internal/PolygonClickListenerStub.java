/*
 * Receiving side of the polygon click callback. Code 1 reads a strong binder, wraps it with
 * PolygonDelegateStub.asInterface and calls onPolygonClick; other codes return false.
 */
package maps.internal;

import android.os.Parcel;

import remote.BaseStub;
import remote.PolygonDelegateStub;

public abstract class PolygonClickListenerStub extends BaseStub implements PolygonClickListener {
    public PolygonClickListenerStub() {
        super("com.google.android.gms.maps.internal.IOnPolygonClickListener");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1) {
            return false;
        }
        onPolygonClick(PolygonDelegateStub.asInterface(data.readStrongBinder()));
        reply.writeNoException();
        return true;
    }
}
