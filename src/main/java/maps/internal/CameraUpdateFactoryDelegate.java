/*
 * Binder interface that builds camera updates from a position, a target, bounds with padding or
 * explicit size, or a target with zoom. Each result is an opaque IObjectWrapper for the map's
 * camera calls.
 */
package maps.internal;

import android.os.IInterface;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface CameraUpdateFactoryDelegate extends IInterface {
    IObjectWrapper newCameraPosition(CameraPosition cameraPosition);
    IObjectWrapper newLatLng(LatLng latLng);
    IObjectWrapper newLatLngBounds(LatLngBounds latLngBounds, int padding);
    IObjectWrapper newLatLngBoundsWithSize(LatLngBounds latLngBounds, int width, int height, int padding);
    IObjectWrapper newLatLngZoom(LatLng latLng, float zoom);
}
