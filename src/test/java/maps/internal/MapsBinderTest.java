/*
 * Tests the maps binder layer with real Binder transactions inside one Robolectric process.
 * Proxies are pointed at a Remote binder that enforces the expected interface token and hands each
 * call to an Answer lambda, which records the code and decoded arguments and writes the reply.
 * Stubs are driven the other way through send, which writes the token and arguments, transacts,
 * and rethrows any exception the stub wrote back. ParcelCodec reads and writes models on the
 * test's side of each call.
 */
package maps.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import remote.IndoorBuildingDelegate;
import remote.ParcelCodec;

@RunWith(RobolectricTestRunner.class)
public class MapsBinderTest {

    /**
     * Handles one incoming call: it reads the arguments from data and must write the reply,
     * starting with the exception header.
     */
    private interface Answer {
        void answer(int code, Parcel data, Parcel reply);
    }

    /** A binder of another process: checks the token and answers each call. */
    private static final class Remote extends Binder {
        private final String descriptor;
        private final Answer answer;

        Remote(String descriptor, Answer answer) {
            this.descriptor = descriptor;
            this.answer = answer;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // enforceInterface throws SecurityException when the caller's token differs, so a
            // proxy with the wrong descriptor fails before answer runs.
            data.enforceInterface(descriptor);
            answer.answer(code, data, reply);
            // Reports every call as handled, whatever its code.
            return true;
        }
    }

    private static boolean send(IBinder binder, String descriptor, int code, Parcel data) throws RemoteException {
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken(descriptor);
        // Copies the caller's arguments behind the token, so data itself must not start with one.
        request.appendFrom(data, 0, data.dataSize());
        Parcel reply = Parcel.obtain();
        boolean handled = binder.transact(code, request, reply, 0);
        // readException rethrows an exception the stub wrote into the reply; it is read only for
        // handled calls, since an unhandled call leaves the reply empty.
        if (handled) {
            reply.readException();
        }
        return handled;
    }

    @Test
    public void uiSettingsCallsTravelUnderTheirCodesWithTheirValueAndRemoteErrorsComeBack() throws RemoteException {
        List<String> calls = new ArrayList<>();
        Remote remote = new Remote(UiSettingsProxy.DESCRIPTOR, (code, data, reply) -> {
            // Code 12 answers with an error, and isScrollGesturesEnabled uses this code, so that
            // call must rethrow the SecurityException on the caller's side.
            if (code == 12) {
                reply.writeException(new SecurityException("no map"));
                return;
            }
            // Each setter sends its flag after the token; the record keeps the code and the value.
            calls.add(code + "=" + ParcelCodec.readBoolean(data));
            reply.writeNoException();
        });
        UiSettingsDelegate ui = UiSettingsProxy.asInterface(remote);

        ui.setZoomControlsEnabled(true);
        ui.setCompassEnabled(false);
        ui.setMyLocationButtonEnabled(true);
        ui.setScrollGesturesEnabled(false);
        ui.setZoomGesturesEnabled(true);
        ui.setTiltGesturesEnabled(false);
        ui.setRotateGesturesEnabled(true);
        ui.setIndoorLevelPickerEnabled(false);
        ui.setMapToolbarEnabled(true);
        ui.setScrollGesturesEnabledDuringRotateOrZoom(false);

        // The setters go out under codes 1 to 7, then 16, 18 and 20, in the order called.
        assertEquals(List.of("1=true", "2=false", "3=true", "4=false", "5=true", "6=false", "7=true", "16=false",
            "18=true", "20=false"), calls);
        assertSame(remote, ui.asBinder());
        assertThrows(SecurityException.class, ui::isScrollGesturesEnabled);
    }

    @Test
    public void cameraUpdatesSendTheModelBehindAPresenceFlagThenTheirNumbers() {
        List<String> calls = new ArrayList<>();
        Remote remote = new Remote(CameraUpdateFactoryProxy.DESCRIPTOR, (code, data, reply) -> {
            // Code 9 carries a LatLng and a zoom float; code 11 carries bounds and then three
            // ints, 100, 200 and 8 here.
            String call = code == 9
                ? code + ":" + ParcelCodec.readParcelable(data, LatLng.CREATOR) + ":" + data.readFloat()
                : code + ":" + ParcelCodec.readParcelable(data, LatLngBounds.CREATOR).northeast + ":" + data.readInt()
                    + ":" + data.readInt() + ":" + data.readInt();
            calls.add(call);
            reply.writeNoException();
            // The reply's binder wraps the call text, so the returned IObjectWrapper can be
            // unwrapped in this process to check what the proxy sent.
            reply.writeStrongBinder(ObjectWrapper.wrap(call).asBinder());
        });
        CameraUpdateFactoryDelegate camera = CameraUpdateFactoryProxy.asInterface(remote);

        IObjectWrapper zoom = camera.newLatLngZoom(new LatLng(1.5, 2.5), 7f);
        camera.newLatLngBoundsWithSize(new LatLngBounds(new LatLng(0, 0), new LatLng(3, 4)), 100, 200, 8);

        assertEquals(List.of("9:lat/lng: (1.5,2.5):7.0", "11:lat/lng: (3.0,4.0):100:200:8"), calls);
        assertEquals(calls.get(0), ObjectWrapper.unwrap(zoom));
    }

    @Test
    public void projectionSendsThePointAsABinderAndReadsALatLngOrNothing() {
        Remote remote = new Remote(ProjectionProxy.DESCRIPTOR, (code, data, reply) -> {
            reply.writeNoException();
            if (code == 1) {
                // The screen point arrives as the binder of a wrapped int array; unwrapping works
                // here because both sides share one process.
                int[] point = (int[]) ObjectWrapper.unwrap(IObjectWrapper.Stub.asInterface(data.readStrongBinder()));
                ParcelCodec.writeParcelable(reply, new LatLng(point[0], point[1]));
            } else {
                // Any other code gets a null model, which the proxy returns as a null visible
                // region.
                ParcelCodec.writeParcelable(reply, null);
            }
        });
        ProjectionDelegate projection = ProjectionProxy.asInterface(remote);

        assertEquals(new LatLng(10, 20), projection.fromScreenLocation(ObjectWrapper.wrap(new int[] {10, 20})));
        assertNull(projection.getVisibleRegion());
    }

    @Test
    public void listenerStubsDecodeTheirCallsAndRefuseOtherCodesAndTokens() throws RemoteException {
        List<Object> received = new ArrayList<>();
        CameraMoveStartedListenerStub moveStarted = new CameraMoveStartedListenerStub() {
            @Override
            public void onCameraMoveStarted(int reason) {
                received.add(reason);
            }
        };
        IndoorStateChangeListenerStub indoor = new IndoorStateChangeListenerStub() {
            @Override
            public void onIndoorLevelActivated(IndoorBuildingDelegate building) {
                received.add(building.asBinder());
            }

            @Override
            public void onIndoorBuildingFocused() {
                received.add("focused");
            }
        };
        // The stubs enforce these descriptors, so send must use them verbatim.
        String moveDescriptor = "com.google.android.gms.maps.internal.IOnCameraMoveStartedListener";
        String indoorDescriptor = "com.google.android.gms.maps.internal.IOnIndoorStateChangeListener";
        Parcel reason = Parcel.obtain();
        reason.writeInt(3);
        Binder building = new Binder();
        Parcel buildingData = Parcel.obtain();
        buildingData.writeStrongBinder(building);

        // On the move listener code 1 delivers reason 3; on the indoor listener code 1 reports
        // focus and code 2 passes the building binder.
        assertTrue(send(moveStarted, moveDescriptor, 1, reason));
        assertTrue(send(indoor, indoorDescriptor, 1, Parcel.obtain()));
        assertTrue(send(indoor, indoorDescriptor, 2, buildingData));
        // An unknown code is not handled, so transact returns false and no exception header is
        // read.
        assertFalse(send(moveStarted, moveDescriptor, 2, Parcel.obtain()));
        // The indoor descriptor sent to the move listener's stub is refused with
        // SecurityException.
        assertThrows(SecurityException.class, () -> send(moveStarted, indoorDescriptor, 1, reason));
        // The building delegate's asBinder returns the very binder that was sent.
        assertEquals(List.of(3, "focused", building), received);
    }

    @Test
    public void snapshotStubTakesABitmapOrAWrappedOne() throws RemoteException {
        List<Object> received = new ArrayList<>();
        SnapshotReadyCallbackStub snapshot = new SnapshotReadyCallbackStub() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                received.add(bitmap.getWidth() + "x" + bitmap.getHeight());
            }

            @Override
            public void onSnapshotReadyWrapped(IObjectWrapper bitmap) {
                received.add(ObjectWrapper.unwrap(bitmap));
            }
        };
        String descriptor = "com.google.android.gms.maps.internal.ISnapshotReadyCallback";
        Parcel bitmap = Parcel.obtain();
        // Code 1 carries the Bitmap as a parcelable; code 2 carries a wrapped object as a binder.
        ParcelCodec.writeParcelable(bitmap, Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
        Parcel wrapped = Parcel.obtain();
        wrapped.writeStrongBinder(ObjectWrapper.wrap("snap").asBinder());

        send(snapshot, descriptor, 1, bitmap);
        send(snapshot, descriptor, 2, wrapped);

        assertEquals(List.of("4x3", "snap"), received);
    }

    @Test
    public void locationSourceReachesARemoteListenerThroughItsProxyAndALocalOneDirectly() throws RemoteException {
        List<Object> activated = new ArrayList<>();
        LocationSourceDelegate.Stub source = new LocationSourceDelegate.Stub() {
            @Override
            public void activate(LocationChangeListener listener) {
                activated.add(listener);
                Location location = new Location("gps");
                location.setLatitude(48.5);
                try {
                    listener.onLocationChanged(location);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void deactivate() {
                activated.add("deactivated");
            }
        };
        String descriptor = "com.google.android.gms.maps.internal.ILocationSourceDelegate";
        String listenerDescriptor = "com.google.android.gms.maps.internal.IOnLocationChangeListener";
        List<String> locations = new ArrayList<>();
        Remote remote = new Remote(listenerDescriptor, (code, data, reply) -> {
            locations.add(code + ":" + ParcelCodec.readParcelable(data, Location.CREATOR).getLatitude());
            reply.writeNoException();
        });
        // This listener's asBinder is not what gets sent; the separate localBinder below carries
        // it.
        LocationChangeListener local = new LocationChangeListener() {
            @Override
            public void onLocationChanged(Location location) {
                locations.add("local:" + location.getLatitude());
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        };
        Binder localBinder = new Binder();
        // attachInterface makes queryLocalInterface return local for this descriptor, so the stub
        // hands over the same object instead of a proxy.
        localBinder.attachInterface(local, listenerDescriptor);
        Parcel remoteData = Parcel.obtain();
        remoteData.writeStrongBinder(remote);
        Parcel localData = Parcel.obtain();
        localData.writeStrongBinder(localBinder);

        // Code 1 activates the source with a listener binder, and code 2 deactivates it.
        send(source, descriptor, 1, remoteData);
        send(source, descriptor, 1, localData);
        send(source, descriptor, 2, Parcel.obtain());

        // The remote listener is reached through its proxy, which sends onLocationChanged as code
        // 2 with latitude 48.5; the local one is called directly.
        assertEquals(List.of("2:48.5", "local:48.5"), locations);
        assertTrue(activated.get(0) instanceof LocationChangeListenerProxy);
        assertSame(local, activated.get(1));
        assertEquals("deactivated", activated.get(2));
    }
}
