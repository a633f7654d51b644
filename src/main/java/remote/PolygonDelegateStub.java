/*
 * Gives polygons a Binder identity: constructing a subclass registers it under DESCRIPTOR, so
 * asInterface can return that very object for a local binder and a proxy otherwise.
 */
package remote;

import android.os.IBinder;
import android.os.Parcel;

/** The receiving side of PolygonDelegate, and asInterface for the binders that stand for one. */
public abstract class PolygonDelegateStub extends BaseStub implements PolygonDelegate {

    static final String DESCRIPTOR = "com.google.android.gms.maps.model.internal.IPolygonDelegate";

    protected PolygonDelegateStub() {
        super(DESCRIPTOR);
    }

    /**
     * Within the registering process the stub itself comes back; across processes, a Proxy that
     * only holds the binder and DESCRIPTOR.
     */
    public static PolygonDelegate asInterface(IBinder binder) {
        return BaseProxy.asInterface(binder, DESCRIPTOR, PolygonDelegate.class, Proxy::new);
    }

    @Override
    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        // Every transaction code is refused here, so incoming calls in the user range go
        // unhandled.
        return false;
    }

    private static final class Proxy extends BaseProxy implements PolygonDelegate {
        Proxy(IBinder remote) {
            super(remote, DESCRIPTOR);
        }
    }
}
