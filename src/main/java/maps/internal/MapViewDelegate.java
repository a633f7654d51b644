/*
 * Binder interface for a hosted map view. It covers create with a saved-state Bundle, resume,
 * pause and destroy, a map request through MapReadyCallback, and the view wrapped as
 * IObjectWrapper.
 */
package maps.internal;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface MapViewDelegate extends IInterface {
    void onCreate(Bundle bundle) throws RemoteException;

    void getMapAsync(MapReadyCallback callback) throws RemoteException;

    void onResume() throws RemoteException;

    IObjectWrapper getView();

    void onDestroy() throws RemoteException;

    void onPause() throws RemoteException;
}
