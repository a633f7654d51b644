/*
 * Process-wide singleton that binds services through a Context and records each tracked connection
 * in a concurrent map so unbind can find it. bind and bindNamed both go through bindTracked, which
 * first checks the target application's stopped flag and then calls bindWithExecutor. unbind
 * consults the map, always calls unbindService, and swallows the exceptions that call throws for
 * connections that are not bound.
 */
package app.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.zzs;
import com.google.android.gms.common.util.PlatformVersion;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import app.packages.PackageManagerAccess;

/**
 * Binds and unbinds services, remembering tracked ServiceConnections so that
 * unbind() releases the connection that was bound.
 */

public class ServiceBinder {

    /**
     * Each connection maps to itself; putIfAbsent keeps the first entry when the same connection
     * is bound twice.
     */
    public ConcurrentHashMap<ServiceConnection, ServiceConnection> connections = new ConcurrentHashMap<>();

    private ServiceBinder() {
    }

    private static volatile ServiceBinder instance;
    private static final Object lock = new Object();

    /**
     * The volatile field ensures a thread that sees a non-null instance also sees it fully
     * constructed.
     */
    public static ServiceBinder getInstance() {
        // Double-check locking
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ServiceBinder();
                }
            }
        }
        ServiceBinder result = instance;
        Preconditions.checkNotNull(result);
        return result;
    }

    private static final boolean bindWithExecutor(Context context, Intent intent, ServiceConnection serviceConnection,
                                                  int flags, Executor executor) {
        // The executor overload of bindService is used only when PlatformVersion.isAtLeastQ() is true and an executor
        // was given; otherwise the three-argument form is used.
        if (PlatformVersion.isAtLeastQ() && executor != null) {
            return context.bindService(intent, flags, executor, serviceConnection);
        }
        return context.bindService(intent, serviceConnection, flags);
    }

    private final boolean bindTracked(Context context, String packageName, Intent intent,
                                      ServiceConnection serviceConnection, int flags, boolean isTrackable,
                                      Executor executor) {
        // Refuse to bind to a component whose application is stopped (ApplicationInfo.FLAG_STOPPED)
        ComponentName component = intent.getComponent();
        if (component != null) {
            String componentPackage = component.getPackageName();
            "com.google.android.gms".equals(componentPackage);
            try {
                // If the package is not found the exception is ignored and the bind still
                // proceeds.
                if ((PackageManagerAccess.of(context).getApplicationInfo(componentPackage, 0).flags & ApplicationInfo.FLAG_STOPPED) != 0) {
                    return false;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        // zzs connections (Play services' own client connections) are bound directly and never recorded, so unbind() also passes them
        // straight through.
        if (!isTrackable(serviceConnection)) {
            return bindWithExecutor(context, intent, serviceConnection, flags, executor);
        }

        // The entry is added before the bind call and taken out again if that call throws or
        // returns false.
        ServiceConnection result = connections.putIfAbsent(serviceConnection, serviceConnection);
        if (result != null && serviceConnection != result) {
            String.format("Duplicate binding with the same ServiceConnection: %s, %s, %s.",
                serviceConnection, packageName, intent.getAction());
        }
        boolean bound;
        try {
            bound = bindWithExecutor(context, intent, serviceConnection, flags, executor);
        } catch (Throwable e) {
            // We intentionally want to catch all exceptions to avoid leaking ServiceConnections.
            connections.remove(serviceConnection, serviceConnection);
            throw e;
        }
        if (!bound) {
            connections.remove(serviceConnection, serviceConnection);
            return false;
        }
        return bound;
    }

    private static boolean isTrackable(ServiceConnection serviceConnection) {
        return !(serviceConnection instanceof zzs);
    }

    /**
     * Used for both tracked and untracked connections, so unbinding one that is already unbound
     * does not throw to the caller.
     */
    private static void unbindQuietly(Context context, ServiceConnection serviceConnection) {
        try {
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException e) {
            // The service may already be unbound.
        }
    }

    /**
     * For a recorded connection the stored value is unbound and the entry is removed in finally,
     * so it is dropped even if unbindService throws something not caught; any other connection is
     * unbound directly.
     */
    public void unbind(Context context, ServiceConnection serviceConnection) {
        if (isTrackable(serviceConnection) && connections.containsKey(serviceConnection)) {
            try {
                unbindQuietly(context, connections.get(serviceConnection));
            } finally {
                connections.remove(serviceConnection);
            }
        } else {
            unbindQuietly(context, serviceConnection);
        }
    }

    /**
     * Passes the context's class name as the package name and no executor, so the three-argument
     * bindService is always used.
     */
    public boolean bind(Context context, Intent intent, ServiceConnection serviceConnection, int flags) {
        return bindTracked(context, context.getClass().getName(), intent, serviceConnection, flags,
            true, null);
    }

    /**
     * With an executor, the executor overload is used on Android Q or later.
     */
    public final boolean bindNamed(Context context, String packageName, Intent intent, ServiceConnection serviceConnection, int flags, Executor executor) {
        return bindTracked(context, packageName, intent, serviceConnection, flags, true, executor);
    }


}
