package remote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.RuntimeRemoteException;

import java.util.function.Function;

/**
 * The calling side of a Binder interface: each call is a parcel that starts with the interface
 * token, sent to the remote binder under a transaction code.
 */
public abstract class BaseProxy implements IInterface {

    private final IBinder remote;

    private final String descriptor;

    protected BaseProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    /**
     * The interface behind binder, as Binder interfaces hand it out: the object itself when it
     * lives in this process and implements type, else a proxy made by newProxy; null for null.
     */
    public static <T extends IInterface> T asInterface(IBinder binder, String descriptor, Class<T> type,
                                                       Function<IBinder, T> newProxy) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(descriptor);
        return type.isInstance(local) ? type.cast(local) : newProxy.apply(binder);
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    protected Parcel obtainParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /**
     * Sends data and returns the reply, past its exception header; the caller recycles the reply. A
     * RemoteException comes back as RuntimeRemoteException.
     */
    protected Parcel transactWithReply(int code, Parcel data) {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RemoteException e) {
            reply.recycle();
            throw new RuntimeRemoteException(e);
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    /** Sends data and checks the reply for an exception. */
    protected void transactWithoutReply(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
