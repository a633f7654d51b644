/*
 * Binder callback receiving the polygon that was clicked, as its delegate.
 */
package maps.internal;

import android.os.IInterface;

import remote.PolygonDelegate;

public interface PolygonClickListener extends IInterface {
    void onPolygonClick(PolygonDelegate polygon);
}
