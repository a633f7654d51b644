/*
 * MapSide plays the map's side of several Google Maps binder interfaces: it checks the interface
 * token, prints the call and writes an answer chosen by the descriptor's simple name. The app side
 * calls it through the UiSettings, CameraUpdateFactory and Projection proxies. In the other
 * direction, call builds a parcel with the interface token and arguments and transacts it on the
 * app's listener stubs and location source. The location source hands a Location to a MapSide
 * listener, so the two directions meet in one call.
 */
package maps.internal;

import android.graphics.Point;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PointOfInterest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import remote.ParcelCodec;

/**
 * Calls through the proxies over a Binder to a map side played here, and calls from that side into
 * the app's listener stubs, printing what arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsBinderExample {

    /** The map's side of one interface: prints each call that arrives and answers it. */
    private static final class MapSide extends Binder {
        /**
         * Full interface name; onTransact checks each incoming token against it and branches on
         * its last segment.
         */
        private final String descriptor;

        MapSide(String descriptor) {
            this.descriptor = descriptor;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(descriptor);
            String name = descriptor.substring(descriptor.lastIndexOf('.') + 1);
            // The no-exception header goes first, ahead of any result, because AIDL proxies read
            // an exception header before the result.
            reply.writeNoException();
            if (name.equals("IUiSettingsDelegate")) {
                // Code 12 is the one query among the calls made here and is answered true; any
                // other code is a setter whose boolean argument is printed.
                if (code == 12) {
                    ParcelCodec.writeBoolean(reply, true);
                    System.out.println("  map: " + name + " code 12 asked, answers true");
                } else {
                    System.out.println("  map: " + name + " code " + code + " = " + ParcelCodec.readBoolean(data));
                }
            } else if (name.equals("ICameraUpdateFactoryDelegate")) {
                // Arguments are read in the order the proxy wrote them: the target LatLng, then
                // the zoom.
                LatLng target = ParcelCodec.readParcelable(data, LatLng.CREATOR);
                String update = "zoom to " + data.readFloat() + " at " + target;
                System.out.println("  map: " + name + " code " + code + " -> " + update);
                // The answer is the update text wrapped as an IObjectWrapper binder. Within one
                // process, ObjectWrapper.unwrap on the app side gets the String back.
                reply.writeStrongBinder(ObjectWrapper.wrap(update).asBinder());
            } else if (name.equals("IProjectionDelegate")) {
                Point point = (Point) ObjectWrapper.unwrap(IObjectWrapper.Stub.asInterface(data.readStrongBinder()));
                // Screen pixels map to degrees by dividing by 100, so Point(1637, 4820) gives
                // latitude 48.2 and longitude 16.37.
                LatLng latLng = new LatLng(point.y / 100.0, point.x / 100.0);
                System.out.println("  map: " + name + " code " + code + " " + point + " -> " + latLng);
                ParcelCodec.writeParcelable(reply, latLng);
            } else {
                // Any other descriptor, here IOnLocationChangeListener, is read as a Location
                // argument.
                Location location = ParcelCodec.readParcelable(data, Location.CREATOR);
                System.out.println("  map: " + name + " code " + code + " location " + location.getLatitude()
                    + "," + location.getLongitude());
            }
            return true;
        }
    }

    private static void call(IBinder stub, String descriptor, int code, Parcel data) throws RemoteException {
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken(descriptor);
        // Copies all of data's bytes after the token, so the caller's arguments follow it as the
        // stub expects.
        request.appendFrom(data, 0, data.dataSize());
        Parcel reply = Parcel.obtain();
        System.out.println("  map calls " + descriptor.substring(descriptor.lastIndexOf('.') + 1) + " code " + code
            + ": handled " + stub.transact(code, request, reply, 0));
    }

    @Test
    public void run() throws RemoteException {
        System.out.println("UiSettings through its proxy:");
        // MapSide attaches no interface, so queryLocalInterface finds none on it, and the calls go
        // through onTransact, as the prints show.
        UiSettingsDelegate ui = UiSettingsProxy.asInterface(new MapSide(UiSettingsProxy.DESCRIPTOR));
        ui.setCompassEnabled(true);
        ui.setZoomControlsEnabled(false);
        ui.setMapToolbarEnabled(true);
        System.out.println("  app: isScrollGesturesEnabled = " + ui.isScrollGesturesEnabled());

        System.out.println("CameraUpdateFactory through its proxy:");
        CameraUpdateFactoryDelegate camera =
            CameraUpdateFactoryProxy.asInterface(new MapSide(CameraUpdateFactoryProxy.DESCRIPTOR));
        System.out.println("  app got: " + ObjectWrapper.unwrap(camera.newLatLngZoom(new LatLng(48.2, 16.37), 15f)));

        System.out.println("Projection through its proxy:");
        ProjectionDelegate projection = ProjectionProxy.asInterface(new MapSide(ProjectionProxy.DESCRIPTOR));
        System.out.println("  app got: " + projection.fromScreenLocation(ObjectWrapper.wrap(new Point(1637, 4820))));

        System.out.println("Listener stubs called by the map:");
        CameraMoveStartedListenerStub moveStarted = new CameraMoveStartedListenerStub() {
            @Override
            public void onCameraMoveStarted(int reason) {
                System.out.println("  app: camera move started, reason " + reason);
            }
        };
        Parcel data = Parcel.obtain();
        data.writeInt(1);
        // Writes reason 1 and sends transaction code 1 straight to the stub.
        call(moveStarted, "com.google.android.gms.maps.internal.IOnCameraMoveStartedListener", 1, data);
        PoiClickListenerStub poiClick = new PoiClickListenerStub() {
            @Override
            public void onPoiClick(PointOfInterest poi) {
                System.out.println("  app: POI clicked: " + poi.name + " (" + poi.placeId + ") at " + poi.latLng);
            }
        };
        data = Parcel.obtain();
        ParcelCodec.writeParcelable(data, new PointOfInterest(new LatLng(48.2, 16.37), "place-7", "North gate"));
        call(poiClick, "com.google.android.gms.maps.internal.IOnPoiClickListener", 1, data);

        System.out.println("Location source: the map activates it with its listener, the app reports a location:");
        LocationSourceDelegate.Stub source = new LocationSourceDelegate.Stub() {
            @Override
            public void activate(LocationChangeListener listener) {
                Location location = new Location("gps");
                location.setLatitude(48.21);
                location.setLongitude(16.36);
                try {
                    // The listener wraps the MapSide binder sent with code 1, so this location
                    // arrives in MapSide's last branch.
                    listener.onLocationChanged(location);
                } catch (RemoteException e) {
                    // activate cannot throw the checked RemoteException here, so it is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void deactivate() {
                System.out.println("  app: location source deactivated");
            }
        };
        data = Parcel.obtain();
        data.writeStrongBinder(new MapSide("com.google.android.gms.maps.internal.IOnLocationChangeListener"));
        call(source, "com.google.android.gms.maps.internal.ILocationSourceDelegate", 1, data);
        // Code 2 carries no arguments; code 9 prints whatever transact returns for a code outside
        // the two used above.
        call(source, "com.google.android.gms.maps.internal.ILocationSourceDelegate", 2, Parcel.obtain());
        call(source, "com.google.android.gms.maps.internal.ILocationSourceDelegate", 9, Parcel.obtain());
    }
}
