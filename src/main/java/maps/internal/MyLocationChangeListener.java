/*
 * Callback that receives the current location wrapped in an IObjectWrapper.
 */
package maps.internal;

import android.os.IInterface;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface MyLocationChangeListener extends IInterface {
    void onMyLocationChange(IObjectWrapper location);
}
