/*
 * Exercises the ServiceBinder singleton under Robolectric. Two packages are installed, one flagged
 * stopped, and the shadow application is told which binder to return for the lock service. Two
 * connections are bound, one of them through bindNamed with a direct executor, and the main looper
 * is idled so their callbacks run. Unbinding the first connection twice, then binding to the
 * stopped package, shows how the tracked connections and the shadow's bound set change.
 */
package app.service;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Binds, binds by name and unbinds services; a stopped package's service is refused. */
@RunWith(RobolectricTestRunner.class)
public class ServiceBinderExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        install(app, "com.example.locks", 0);
        install(app, "com.example.parked", ApplicationInfo.FLAG_STOPPED);
        ComponentName lockService = new ComponentName("com.example.locks", "com.example.locks.LockService");
        // Registers the binder that the shadow application hands to connections bound to this
        // component.
        shadowOf(app).setComponentNameAndServiceForBindService(lockService, new Binder());
        ServiceBinder binder = ServiceBinder.getInstance();

        ServiceConnection first = connection("first");
        ServiceConnection second = connection("second");
        Intent intent = new Intent().setComponent(lockService);
        System.out.println("bind(first) = " + binder.bind(app, intent, first, Context.BIND_AUTO_CREATE));
        // Runnable::run as the executor runs each callback on the thread that submits it.
        System.out.println("bindNamed(second, executor) = "
            + binder.bindNamed(app, "example", intent, second, Context.BIND_AUTO_CREATE, Runnable::run));
        // Connection callbacks posted to the main looper run only once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("tracked: " + binder.connections.size() + ", bound: "
            + shadowOf(app).getBoundServiceConnections().size());
        binder.unbind(app, first);
        // The second unbind targets a connection that is already unbound, so the next print shows
        // whether unbind ignores it.
        binder.unbind(app, first);
        System.out.println("after unbinding first twice, tracked: " + binder.connections.size() + ", bound: "
            + shadowOf(app).getBoundServiceConnections().size());
        Intent parked = new Intent().setComponent(new ComponentName("com.example.parked", "com.example.parked.Service"));
        System.out.println("bind(stopped package) = " + binder.bind(app, parked, connection("parked"), Context.BIND_AUTO_CREATE));
    }

    /**
     * Registers a package with the shadow package manager. The name goes into both PackageInfo and
     * its ApplicationInfo, and the flags carry FLAG_STOPPED for the parked package.
     */
    private static void install(Application app, String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static ServiceConnection connection(String name) {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName component, IBinder service) {
                System.out.println(name + " connected to " + component.getClassName());
            }

            @Override
            public void onServiceDisconnected(ComponentName component) {
                System.out.println(name + " disconnected");
            }
        };
    }
}
