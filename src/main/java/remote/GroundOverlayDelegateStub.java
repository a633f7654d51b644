/*
 * Gives ground overlays a Binder identity: a subclass instance registers itself under DESCRIPTOR
 * when built, so asInterface can later turn a received binder back into an object.
 */
package remote;

import android.os.IBinder;
import android.os.Parcel;

/** The receiving side of GroundOverlayDelegate, and asInterface for the binders that stand for one. */
public abstract class GroundOverlayDelegateStub extends BaseStub implements GroundOverlayDelegate {

    static final String DESCRIPTOR = "com.google.android.gms.maps.model.internal.IGroundOverlayDelegate";

    protected GroundOverlayDelegateStub() {
        super(DESCRIPTOR);
    }

    /**
     * In the registering process this yields the stub itself; elsewhere it yields a Proxy holding
     * only the binder and DESCRIPTOR.
     */
    public static GroundOverlayDelegate asInterface(IBinder binder) {
        return BaseProxy.asInterface(binder, DESCRIPTOR, GroundOverlayDelegate.class, Proxy::new);
    }

    @Override
    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        // Every transaction code returns false, so each incoming call in the user range goes
        // unhandled.
        return false;
    }

    private static final class Proxy extends BaseProxy implements GroundOverlayDelegate {
        Proxy(IBinder remote) {
            super(remote, DESCRIPTOR);
        }
    }
}
