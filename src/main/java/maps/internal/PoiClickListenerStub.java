/*
 * Receiving side of the point-of-interest click callback. Code 1 rebuilds a PointOfInterest from
 * the parcel through ParcelCodec.readParcelable with its CREATOR, rather than reading a binder,
 * and calls onPoiClick.
 */
package maps.internal;

import android.os.Parcel;

import com.google.android.gms.maps.model.PointOfInterest;
import remote.BaseStub;
import remote.ParcelCodec;

public abstract class PoiClickListenerStub extends BaseStub implements PoiClickListener {
    public PoiClickListenerStub() {
        super("com.google.android.gms.maps.internal.IOnPoiClickListener");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1) {
            return false;
        }
        onPoiClick(ParcelCodec.readParcelable(data, PointOfInterest.CREATOR));
        reply.writeNoException();
        return true;
    }
}
