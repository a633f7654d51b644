/*
 * Receiving side of the indoor-state callback. Code 1 calls onIndoorBuildingFocused with no
 * arguments, and code 2 reads the building binder and calls onIndoorLevelActivated. Both then
 * write a no-exception reply, while any other code returns false without touching the reply.
 */
package maps.internal;

import android.os.Parcel;

import remote.BaseStub;
import remote.IndoorBuildingDelegateStub;

public abstract class IndoorStateChangeListenerStub extends BaseStub implements IndoorStateChangeListener {
    public IndoorStateChangeListenerStub() {
        super("com.google.android.gms.maps.internal.IOnIndoorStateChangeListener");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1) {
            if (code != 2) {
                return false;
            }
            onIndoorLevelActivated(IndoorBuildingDelegateStub.asInterface(data.readStrongBinder()));
        } else {
            onIndoorBuildingFocused();
        }
        reply.writeNoException();
        return true;
    }
}
