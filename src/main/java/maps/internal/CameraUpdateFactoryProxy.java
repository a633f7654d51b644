package maps.internal;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import dynamic.ObjectWrapper;
import remote.BaseProxy;
import remote.ParcelCodec;

public final class CameraUpdateFactoryProxy extends BaseProxy implements CameraUpdateFactoryDelegate {
    CameraUpdateFactoryProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
    }

    @Override
    public final ObjectWrapper newCameraPosition(CameraPosition cameraPosition) {
        Parcel data = obtainParcel();
        ParcelCodec.writeParcelable(data, cameraPosition);
        Parcel reply = transactWithReply(7, data);
        ObjectWrapper result = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final ObjectWrapper newLatLng(LatLng latLng) {
        Parcel data = obtainParcel();
        ParcelCodec.writeParcelable(data, latLng);
        Parcel reply = transactWithReply(8, data);
        ObjectWrapper result = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final ObjectWrapper newLatLngBounds(LatLngBounds latLngBounds, int padding) {
        Parcel data = obtainParcel();
        ParcelCodec.writeParcelable(data, latLngBounds);
        data.writeInt(padding);
        Parcel reply = transactWithReply(10, data);
        ObjectWrapper result = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final ObjectWrapper newLatLngBoundsWithSize(LatLngBounds latLngBounds, int width, int height, int padding) {
        Parcel data = obtainParcel();
        ParcelCodec.writeParcelable(data, latLngBounds);
        data.writeInt(width);
        data.writeInt(height);
        data.writeInt(padding);
        Parcel reply = transactWithReply(11, data);
        ObjectWrapper result = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final ObjectWrapper newLatLngZoom(LatLng latLng, float zoom) {
        Parcel data = obtainParcel();
        ParcelCodec.writeParcelable(data, latLng);
        data.writeFloat(zoom);
        Parcel reply = transactWithReply(9, data);
        ObjectWrapper result = ObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }
}
