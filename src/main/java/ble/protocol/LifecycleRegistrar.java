/*
 * Registers an activity lifecycle listener in the way the running Android version supports. From
 * API 14 on, it wraps the listener in LifecycleForwarder and registers it with the Application. On
 * older devices, it adds the listener to the LifecycleDispatcher singleton.
 */
package ble.protocol;

import android.annotation.TargetApi;
import android.app.Application;
import android.os.Build;

public class LifecycleRegistrar {

    public static final boolean isLegacyDevice = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static void registerCallbacks(Application application, ActivityLifecycleCallbacksCompat listener) {
        application.registerActivityLifecycleCallbacks(new LifecycleForwarder(listener));
    }

    private static void registerLegacy(ActivityLifecycleCallbacksCompat listener) {
        LifecycleDispatcher.getInstance().addListener(listener);
    }

    public static void register(Application application, ActivityLifecycleCallbacksCompat listener) {
        if (isLegacyDevice) {
            registerLegacy(listener);
        } else {
            registerCallbacks(application, listener);
        }
    }

}
