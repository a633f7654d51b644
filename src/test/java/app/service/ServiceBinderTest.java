/*
 * Robolectric tests of the ServiceBinder singleton, which binds services and keeps a connections
 * map of what it bound. @Before installs one running package and one marked FLAG_STOPPED, and
 * registers a Binder for the lock service so binding it can succeed. The tests check that plain
 * and named binds connect and that unbind drops the tracked entry and unbinds once. They check
 * that binding one connection twice keeps one entry and that a throwing unbind is swallowed. They
 * also check that a stopped package, an unbindable component or a thrown SecurityException leaves
 * nothing tracked.
 */
package app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceBinderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * getInstance hands every test the same binder, so each test uses its own ServiceConnection
     * objects as map keys.
     */
    private final ServiceBinder binder = ServiceBinder.getInstance();
    private final ComponentName service = new ComponentName("com.example.locks", "com.example.locks.LockService");
    private final Intent intent = new Intent().setComponent(service);
    private final List<String> connected = new ArrayList<>();

    @Before
    public void installPackages() {
        install("com.example.locks", 0);
        // The stopped flag marks this package so that binding into it is refused.
        install("com.example.parked", ApplicationInfo.FLAG_STOPPED);
        shadowOf(app).setComponentNameAndServiceForBindService(service, new Binder());
    }

    private void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private ServiceConnection connection(String name) {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName component, IBinder binder) {
                connected.add(name);
            }

            @Override
            public void onServiceDisconnected(ComponentName component) {
            }
        };
    }

    @Test
    public void bindAndBindNamedConnectAndUnbindReleasesTheTrackedConnection() {
        ServiceConnection plain = connection("plain");
        ServiceConnection named = connection("named");

        assertTrue(binder.bind(app, intent, plain, Context.BIND_AUTO_CREATE));
        // Passing Runnable::run as the executor runs the named bind's callbacks on the thread that
        // delivers them.
        assertTrue(binder.bindNamed(app, "locks", intent, named, Context.BIND_AUTO_CREATE, Runnable::run));
        // The plain bind's onServiceConnected arrives through the main looper, so it must be idled
        // before checking connected.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(connected.containsAll(List.of("plain", "named")));
        assertTrue(binder.connections.containsKey(plain));

        binder.unbind(app, plain);
        assertFalse(binder.connections.containsKey(plain));
        // The shadow saw exactly one unbind, for plain.
        assertEquals(List.of(plain), shadowOf(app).getUnboundServiceConnections());
    }

    @Test
    public void theSameConnectionBoundTwiceIsTrackedOnceAndAFailingUnbindIsSwallowed() {
        ServiceConnection twice = connection("twice");
        binder.bind(app, intent, twice, Context.BIND_AUTO_CREATE);
        binder.bind(app, intent, twice, Context.BIND_AUTO_CREATE);
        // From here every unbindService throws IllegalArgumentException; neither unbind below may
        // let it out, and the entry is gone afterwards.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);

        binder.unbind(app, twice);
        binder.unbind(app, twice);

        assertFalse(binder.connections.containsKey(twice));
    }

    @Test
    public void aStoppedPackageIsRefusedAndAFailedBindLeavesNothingTracked() {
        ServiceConnection parked = connection("parked");
        Intent stopped = new Intent().setComponent(new ComponentName("com.example.parked", "com.example.parked.S"));
        // Binding a component of the stopped package returns false.
        assertFalse(binder.bind(app, stopped, parked, Context.BIND_AUTO_CREATE));

        // An unbindable component makes the platform bind fail, and the connection is not kept.
        shadowOf(app).declareComponentUnbindable(service);
        ServiceConnection refused = connection("refused");
        assertFalse(binder.bind(app, intent, refused, Context.BIND_AUTO_CREATE));
        assertFalse(binder.connections.containsKey(refused));

        shadowOf(app).setThrowInBindService(new SecurityException());
        ServiceConnection thrown = connection("thrown");
        // The SecurityException reaches the caller, yet the connection still is not left in the
        // map.
        assertThrows(SecurityException.class, () -> binder.bind(app, intent, thrown, Context.BIND_AUTO_CREATE));
        assertFalse(binder.connections.containsKey(thrown));
        assertFalse(binder.connections.containsKey(parked));
    }
}
