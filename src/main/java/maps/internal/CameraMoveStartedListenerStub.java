/*
 * Receiving side of the camera-move-started callback. Transaction code 1 is unpacked into
 * onCameraMoveStarted with its int reason and answered with no exception; other codes return
 * false. Subclasses supply the handler.
 */
package maps.internal;

import android.os.Parcel;

import remote.BaseStub;

public abstract class CameraMoveStartedListenerStub extends BaseStub implements CameraMoveStartedListener {
    public CameraMoveStartedListenerStub() {
        super("com.google.android.gms.maps.internal.IOnCameraMoveStartedListener");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1) {
            return false;
        }
        onCameraMoveStarted(data.readInt());
        reply.writeNoException();
        return true;
    }
}
