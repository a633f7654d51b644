/*
 * Binder interface to a map. It reads camera, focused building and projection state, and adds
 * shapes and overlays that come back as delegates. It also moves the camera with IObjectWrapper
 * updates and registers binder callback listeners from this package for clicks, camera motion,
 * location and loading.
 */
package maps.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import com.google.android.gms.dynamic.IObjectWrapper;
import remote.CircleDelegate;
import remote.GroundOverlayDelegate;
import remote.IndoorBuildingDelegate;
import remote.MarkerDelegate;
import remote.PolygonDelegate;
import remote.PolylineDelegate;
import remote.TileOverlayDelegate;

public interface MapDelegate extends IInterface {
    CameraPosition getCameraPosition();

    IndoorBuildingDelegate getFocusedBuilding();

    /**
     * Each add method takes an options object and returns a delegate interface for the new object.
     */
    MarkerDelegate addMarker(MarkerOptions options);

    PolygonDelegate addPolygon(PolygonOptions options);

    TileOverlayDelegate addTileOverlay(TileOverlayOptions options);

    PolylineDelegate addPolyline(PolylineOptions options);

    CircleDelegate addCircle(CircleOptions options);

    GroundOverlayDelegate addGroundOverlay(GroundOverlayOptions options);

    void setLatLngBoundsForCameraTarget(LatLngBounds latLngBounds) throws RemoteException;

    /**
     * Listener setters take the binder callback interfaces declared in this package, such as
     * CameraMoveStartedListener, whose Stub classes decode remote transactions into plain method
     * calls.
     */
    void setOnCameraMoveStartedListener(CameraMoveStartedListener cameraMoveStartedListener) throws RemoteException;

    void setOnPoiClickListener(PoiClickListener listener) throws RemoteException;

    void setOnGroundOverlayClickListener(GroundOverlayClickListener listener) throws RemoteException;

    /**
     * Takes a LocationSourceDelegate, whose Stub decodes activate, with a LocationChangeListener,
     * and deactivate.
     */
    void setLocationSource(LocationSourceDelegate locationSourceDelegate) throws RemoteException;

    void setOnPolygonClickListener(PolygonClickListener listener) throws RemoteException;

    void setOnIndoorStateChangeListener(IndoorStateChangeListener listener) throws RemoteException;

    void setOnPolylineClickListener(PolylineClickListener listener) throws RemoteException;

    /**
     * The callback answers through SnapshotReadyCallback, whose two methods accept either a Bitmap
     * or a wrapped bitmap.
     */
    void snapshot(SnapshotReadyCallback callback, IObjectWrapper bitmap) throws RemoteException;

    void setOnInfoWindowClickListener(InfoWindowClickListener listener) throws RemoteException;

    void setOnMapClickListener(MapClickListener listener) throws RemoteException;

    void setOnMapLoadedCallback(MapLoadedCallback callback) throws RemoteException;

    void setOnMapLongClickListener(MapLongClickListener listener) throws RemoteException;

    void setOnCameraIdleListener(CameraIdleListener listener) throws RemoteException;

    void setOnMarkerClickListener(MarkerClickListener listener) throws RemoteException;

    void setOnCameraMoveListener(CameraMoveListener listener) throws RemoteException;

    void setOnMarkerDragListener(MarkerDragListener listener) throws RemoteException;

    void setOnCameraMoveCanceledListener(CameraMoveCanceledListener listener) throws RemoteException;

    void setOnMyLocationChangeListener(MyLocationChangeListener listener) throws RemoteException;

    /**
     * update is an IObjectWrapper of the kind CameraUpdateFactoryDelegate methods return, as for
     * animateCamera and moveCamera.
     */
    void animateCameraWithDurationAndCallback(IObjectWrapper update, int durationMs, CancelableCallback callback) throws RemoteException;

    /**
     * setMapStyle and setIndoorEnabled are the only setters here that return a boolean; the rest
     * return void.
     */
    boolean setMapStyle(MapStyleOptions style);

    void setMinZoomPreference(float zoom) throws RemoteException;

    void setMaxZoomPreference(float zoom) throws RemoteException;

    void setMapType(int type) throws RemoteException;

    void animateCamera(IObjectWrapper update) throws RemoteException;

    void setBuildingsEnabled(boolean enabled) throws RemoteException;

    void moveCamera(IObjectWrapper update) throws RemoteException;

    boolean setIndoorEnabled(boolean enabled);

    void setMyLocationEnabled(boolean enabled) throws RemoteException;

    void setPadding(int left, int top, int right, int bottom) throws RemoteException;

    void setTrafficEnabled(boolean enabled) throws RemoteException;

    /**
     * Returns a ProjectionDelegate, which converts between LatLng and wrapped screen points and
     * gives the visible region.
     */
    ProjectionDelegate getProjection();

    /**
     * Returns a UiSettingsDelegate, whose proxy setters each send one boolean to the remote side.
     */
    UiSettingsDelegate getUiSettings();
}
