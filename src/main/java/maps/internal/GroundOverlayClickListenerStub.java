/*
 * Receiving side of the ground-overlay click callback. Transaction code 1 reads a strong binder,
 * turns it into a GroundOverlayDelegate via GroundOverlayDelegateStub.asInterface and passes it to
 * onGroundOverlayClick; other codes return false.
 */
package maps.internal;

import android.os.Parcel;

import remote.BaseStub;
import remote.GroundOverlayDelegateStub;

public abstract class GroundOverlayClickListenerStub extends BaseStub implements GroundOverlayClickListener {
    public GroundOverlayClickListenerStub() {
        super("com.google.android.gms.maps.internal.IOnGroundOverlayClickListener");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1) {
            return false;
        }
        onGroundOverlayClick(GroundOverlayDelegateStub.asInterface(data.readStrongBinder()));
        reply.writeNoException();
        return true;
    }
}
