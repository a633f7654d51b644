/*
 * Gives indoor buildings a Binder identity: building a subclass instance registers it under
 * DESCRIPTOR, which is what lets asInterface recognise a local binder instead of wrapping it.
 */
package remote;

import android.os.IBinder;
import android.os.Parcel;

/** The receiving side of IndoorBuildingDelegate, and asInterface for the binders that stand for one. */
public abstract class IndoorBuildingDelegateStub extends BaseStub implements IndoorBuildingDelegate {

    static final String DESCRIPTOR = "com.google.android.gms.maps.model.internal.IIndoorBuildingDelegate";

    protected IndoorBuildingDelegateStub() {
        super(DESCRIPTOR);
    }

    /**
     * The same process gets the registered stub back; another process gets a Proxy that carries
     * only the binder and DESCRIPTOR.
     */
    public static IndoorBuildingDelegate asInterface(IBinder binder) {
        return BaseProxy.asInterface(binder, DESCRIPTOR, IndoorBuildingDelegate.class, Proxy::new);
    }

    @Override
    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        // No code is decoded here, so every incoming call in the user range is answered as not
        // handled.
        return false;
    }

    private static final class Proxy extends BaseProxy implements IndoorBuildingDelegate {
        Proxy(IBinder remote) {
            super(remote, DESCRIPTOR);
        }
    }
}
