package maps.internal;

import android.os.IInterface;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import dynamic.ObjectWrapper;

public interface CameraUpdateFactoryDelegate extends IInterface {
    ObjectWrapper newCameraPosition(CameraPosition cameraPosition);
    ObjectWrapper newLatLng(LatLng latLng);
    ObjectWrapper newLatLngBounds(LatLngBounds latLngBounds, int padding);
    ObjectWrapper newLatLngBoundsWithSize(LatLngBounds latLngBounds, int width, int height, int padding);
    ObjectWrapper newLatLngZoom(LatLng latLng, float zoom);
}
