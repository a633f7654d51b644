/*
 * Client-side proxy that turns CameraUpdateFactoryDelegate calls into binder transactions. Each
 * method takes a fresh parcel from obtainParcel and writes its arguments in a fixed order. It
 * sends them under its own transaction code with transactWithReply, then reads back one strong
 * binder wrapped as an IObjectWrapper before recycling the reply. asInterface is the entry point:
 * it hands back a same-process delegate when one exists and builds a proxy only otherwise.
 */
package maps.internal;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import com.google.android.gms.dynamic.IObjectWrapper;
import remote.BaseProxy;
import remote.ParcelCodec;

public final class CameraUpdateFactoryProxy extends BaseProxy implements CameraUpdateFactoryDelegate {
    /**
     * Interface name passed to BaseProxy and used by asInterface to look up a local
     * implementation.
     */
    static final String DESCRIPTOR = "com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate";

    CameraUpdateFactoryProxy(IBinder remote) {
        super(remote, DESCRIPTOR);
    }

    /** The CameraUpdateFactoryDelegate behind binder: the local one in this process, else this proxy. */
    public static CameraUpdateFactoryDelegate asInterface(IBinder binder) {
        return asInterface(binder, DESCRIPTOR, CameraUpdateFactoryDelegate.class, CameraUpdateFactoryProxy::new);
    }

    @Override
    public final IObjectWrapper newCameraPosition(CameraPosition cameraPosition) {
        Parcel data = obtainParcel();
        ParcelCodec.writeParcelable(data, cameraPosition);
        // Transaction codes here run from 7 to 11, one per method. Argument order and code must
        // match the remote table, or the remote side reads the wrong fields.
        Parcel reply = transactWithReply(7, data);
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        // The binder is read into result before the reply is recycled, since a recycled parcel can
        // be reused.
        reply.recycle();
        return result;
    }

    @Override
    public final IObjectWrapper newLatLng(LatLng latLng) {
        Parcel data = obtainParcel();
        ParcelCodec.writeParcelable(data, latLng);
        Parcel reply = transactWithReply(8, data);
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final IObjectWrapper newLatLngBounds(LatLngBounds latLngBounds, int padding) {
        Parcel data = obtainParcel();
        ParcelCodec.writeParcelable(data, latLngBounds);
        // Padding follows the bounds in the parcel; newLatLngBoundsWithSize writes width and
        // height before it.
        data.writeInt(padding);
        Parcel reply = transactWithReply(10, data);
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final IObjectWrapper newLatLngBoundsWithSize(LatLngBounds latLngBounds, int width, int height, int padding) {
        Parcel data = obtainParcel();
        ParcelCodec.writeParcelable(data, latLngBounds);
        data.writeInt(width);
        data.writeInt(height);
        data.writeInt(padding);
        Parcel reply = transactWithReply(11, data);
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final IObjectWrapper newLatLngZoom(LatLng latLng, float zoom) {
        Parcel data = obtainParcel();
        ParcelCodec.writeParcelable(data, latLng);
        data.writeFloat(zoom);
        Parcel reply = transactWithReply(9, data);
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }
}
