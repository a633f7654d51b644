/*
 * Client-side proxy for ProjectionDelegate. Each call fills a parcel from obtainParcel, sends it
 * under its transaction code with transactWithReply, and reads the answer before recycling the
 * reply. Points cross as wrapped binders, while LatLng and VisibleRegion travel as parcelables
 * through ParcelCodec.
 */
package maps.internal;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import com.google.android.gms.dynamic.IObjectWrapper;
import remote.BaseProxy;
import remote.ParcelCodec;

public final class ProjectionProxy extends BaseProxy implements ProjectionDelegate {
    static final String DESCRIPTOR = "com.google.android.gms.maps.internal.IProjectionDelegate";

    ProjectionProxy(IBinder remote) {
        super(remote, DESCRIPTOR);
    }

    /** The ProjectionDelegate behind binder: the local one in this process, else this proxy. */
    public static ProjectionDelegate asInterface(IBinder binder) {
        return asInterface(binder, DESCRIPTOR, ProjectionDelegate.class, ProjectionProxy::new);
    }

    @Override
    public final IObjectWrapper toScreenLocation(LatLng latLng) {
        Parcel data = obtainParcel();
        ParcelCodec.writeParcelable(data, latLng);
        Parcel reply = transactWithReply(2, data);
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final LatLng fromScreenLocation(IObjectWrapper point) {
        Parcel data = obtainParcel();
        // The point is sent as a binder interface, not a parcelable, matching the wrapper
        // toScreenLocation returns.
        ParcelCodec.writeInterface(data, point);
        Parcel reply = transactWithReply(1, data);
        // Code 1 answers with a LatLng parcelable, read with its CREATOR.
        LatLng latLng = ParcelCodec.readParcelable(reply, LatLng.CREATOR);
        reply.recycle();
        return latLng;
    }

    @Override
    public final VisibleRegion getVisibleRegion() {
        // Code 3 carries no arguments, so the freshly obtained parcel goes out as is.
        Parcel reply = transactWithReply(3, obtainParcel());
        VisibleRegion region = ParcelCodec.readParcelable(reply, VisibleRegion.CREATOR);
        reply.recycle();
        return region;
    }
}
