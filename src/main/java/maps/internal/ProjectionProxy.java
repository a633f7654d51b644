package maps.internal;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;

import dynamic.ObjectWrapper;
import remote.BaseProxy;
import remote.ParcelCodec;

public final class ProjectionProxy extends BaseProxy implements ProjectionDelegate {
    ProjectionProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.internal.IProjectionDelegate");
    }

    @Override
    public final ObjectWrapper toScreenLocation(LatLng latLng) {
        Parcel data = obtainParcel();
        ParcelCodec.writeParcelable(data, latLng);
        Parcel reply = transactWithReply(2, data);
        ObjectWrapper result = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final LatLng fromScreenLocation(ObjectWrapper point) {
        Parcel data = obtainParcel();
        ParcelCodec.writeInterface(data, point);
        Parcel reply = transactWithReply(1, data);
        LatLng latLng = ParcelCodec.readParcelable(reply, LatLng.CREATOR);
        reply.recycle();
        return latLng;
    }

    @Override
    public final com.google.android.gms.maps.model.e0_2 getVisibleRegion() {
        Parcel reply = transactWithReply(3, obtainParcel());
        com.google.android.gms.maps.model.e0_2 region = ParcelCodec.readParcelable(reply, com.google.android.gms.maps.model.e0_2.CREATOR);
        reply.recycle();
        return region;
    }
}
