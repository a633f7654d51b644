/*
 * Binder callback that receives each new Location and may throw RemoteException.
 */
package maps.internal;

import android.location.Location;
import android.os.IInterface;
import android.os.RemoteException;

public interface LocationChangeListener extends IInterface {
    void onLocationChanged(Location location) throws RemoteException;
}
