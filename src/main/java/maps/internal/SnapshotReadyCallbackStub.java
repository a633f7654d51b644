/*
 * Receiving side of the snapshot callback. Code 1 rebuilds a Bitmap parcelable with Bitmap.CREATOR
 * and calls onSnapshotReady. Code 2 reads a strong binder, wraps it as IObjectWrapper and calls
 * onSnapshotReadyWrapped. Other codes return false before any reply is written.
 */
package maps.internal;

import android.graphics.Bitmap;
import android.os.Parcel;

import com.google.android.gms.dynamic.IObjectWrapper;
import remote.BaseStub;
import remote.ParcelCodec;

public abstract class SnapshotReadyCallbackStub extends BaseStub implements SnapshotReadyCallback {
    public SnapshotReadyCallbackStub() {
        super("com.google.android.gms.maps.internal.ISnapshotReadyCallback");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1) {
            if (code != 2) {
                return false;
            }
            onSnapshotReadyWrapped(IObjectWrapper.Stub.asInterface(data.readStrongBinder()));
        } else {
            onSnapshotReady(ParcelCodec.readParcelable(data, Bitmap.CREATOR));
        }
        reply.writeNoException();
        return true;
    }
}
