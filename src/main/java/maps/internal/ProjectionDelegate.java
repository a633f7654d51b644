package maps.internal;

import android.os.IInterface;

import com.google.android.gms.maps.model.LatLng;

import dynamic.ObjectWrapper;

public interface ProjectionDelegate extends IInterface {
    ObjectWrapper toScreenLocation(LatLng latLng);

    LatLng fromScreenLocation(ObjectWrapper point);

    com.google.android.gms.maps.model.e0_2 getVisibleRegion();
}
