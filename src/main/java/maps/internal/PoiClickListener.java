package maps.internal;

import android.os.IInterface;

public interface PoiClickListener extends IInterface {
    void onPoiClick(com.google.android.gms.maps.model.PointOfInterest pointOfInterest);
}
