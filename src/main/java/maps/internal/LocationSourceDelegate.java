/*
 * Binder interface for a location source that is activated with a change listener and later
 * deactivated, with an abstract Stub that decodes incoming transactions. Code 1 reads the listener
 * binder and calls activate, code 2 calls deactivate, and any other code returns false.
 */
package maps.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import remote.BaseStub;

public interface LocationSourceDelegate extends IInterface {
    void activate(LocationChangeListener locationChangeListener);

    void deactivate();

    abstract class Stub extends BaseStub implements LocationSourceDelegate {
        public Stub() {
            super("com.google.android.gms.maps.internal.ILocationSourceDelegate");
        }

        @Override
        protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
            if (code == 1) {
                IBinder binder = data.readStrongBinder();
                LocationChangeListener listener;
                // A null binder is passed on as a null listener rather than wrapped, so activate
                // must accept null.
                if (binder == null) {
                    listener = null;
                } else {
                    // same-process listeners are used directly, remote ones through a proxy
                    IInterface local = binder.queryLocalInterface("com.google.android.gms.maps.internal.IOnLocationChangeListener");
                    listener = local instanceof LocationChangeListener ? (LocationChangeListener) local : new LocationChangeListenerProxy(binder);
                }
                activate(listener);
            } else if (code != 2) {
                return false;
            } else {
                deactivate();
            }
            reply.writeNoException();
            return true;
        }
    }
}
