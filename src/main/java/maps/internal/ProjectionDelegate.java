/*
 * Binder interface converting between LatLng and wrapped screen points, and giving the current
 * visible region.
 */
package maps.internal;

import android.os.IInterface;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface ProjectionDelegate extends IInterface {
    IObjectWrapper toScreenLocation(LatLng latLng);

    LatLng fromScreenLocation(IObjectWrapper point);

    VisibleRegion getVisibleRegion();
}
