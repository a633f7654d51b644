/*
 * Gives markers a Binder identity: each subclass instance registers under DESCRIPTOR on
 * construction, and asInterface maps a received binder to that instance or to a proxy.
 */
package remote;

import android.os.IBinder;
import android.os.Parcel;

/** The receiving side of MarkerDelegate, and asInterface for the binders that stand for one. */
public abstract class MarkerDelegateStub extends BaseStub implements MarkerDelegate {

    static final String DESCRIPTOR = "com.google.android.gms.maps.model.internal.IMarkerDelegate";

    protected MarkerDelegateStub() {
        super(DESCRIPTOR);
    }

    /**
     * A binder from this process resolves to the stub itself; any other binder is wrapped in a
     * Proxy with no calls of its own.
     */
    public static MarkerDelegate asInterface(IBinder binder) {
        return BaseProxy.asInterface(binder, DESCRIPTOR, MarkerDelegate.class, Proxy::new);
    }

    @Override
    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        // Returning false for every code leaves each incoming call in the user range unhandled.
        return false;
    }

    private static final class Proxy extends BaseProxy implements MarkerDelegate {
        Proxy(IBinder remote) {
            super(remote, DESCRIPTOR);
        }
    }
}
