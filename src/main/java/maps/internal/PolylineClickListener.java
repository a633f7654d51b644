/*
 * Binder callback receiving the polyline that was clicked, as its delegate.
 */
package maps.internal;

import android.os.IInterface;

import remote.PolylineDelegate;

public interface PolylineClickListener extends IInterface {
    void onPolylineClick(PolylineDelegate polyline);
}
