/*
 * Gives polylines a Binder identity: each subclass instance registers under DESCRIPTOR when built,
 * and asInterface resolves a received binder to it or to a proxy.
 */
package remote;

import android.os.IBinder;
import android.os.Parcel;

/** The receiving side of PolylineDelegate, and asInterface for the binders that stand for one. */
public abstract class PolylineDelegateStub extends BaseStub implements PolylineDelegate {

    static final String DESCRIPTOR = "com.google.android.gms.maps.model.internal.IPolylineDelegate";

    protected PolylineDelegateStub() {
        super(DESCRIPTOR);
    }

    /**
     * A local binder yields the registered stub; a binder from another process yields a Proxy that
     * defines no calls.
     */
    public static PolylineDelegate asInterface(IBinder binder) {
        return BaseProxy.asInterface(binder, DESCRIPTOR, PolylineDelegate.class, Proxy::new);
    }

    @Override
    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        // No transaction is decoded, so each incoming call in the user range is reported as
        // unhandled.
        return false;
    }

    private static final class Proxy extends BaseProxy implements PolylineDelegate {
        Proxy(IBinder remote) {
            super(remote, DESCRIPTOR);
        }
    }
}
