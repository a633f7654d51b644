/*
 * Fans out activity lifecycle callbacks from one eagerly created singleton to every registered
 * listener, in registration order. Registration and dispatch both lock on the listener list
 * itself. Each dispatch first copies the list under that lock and then calls listeners outside it,
 * so a listener can register another listener during a callback without deadlock or a
 * concurrent-modification failure.
 */
package ble.protocol;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Utility class which adds support for listening to app lifecycle events
 *
 */
public class LifecycleDispatcher implements ActivityLifecycleCallbacksCompat {

    /**
     * Dispatcher
     */
    private static final LifecycleDispatcher instance = new LifecycleDispatcher();

    /**
     * Maintained list of listeners
     */
    private ArrayList<ActivityLifecycleCallbacksCompat> listeners;

    /**
     * Constructor. Instantiates the listeners
     */
    private LifecycleDispatcher() {
        // The list is never replaced, so it can safely serve as the lock object for the lifetime
        // of the singleton.
        this.listeners = new ArrayList<ActivityLifecycleCallbacksCompat>();
    }

    /**
     * Gets an instance of the class
     * 
     * @return A instance of the dispatcher
     */
    public static LifecycleDispatcher getInstance() {
        // The instance is created when the class is initialised, so every caller shares one
        // listener list.
        return instance;
    }

    /**
     * Thread safe listener get as array
     * 
     * @return A static array containing all the listeners
     */
    private Object[] snapshotListeners() {
        synchronized (this.listeners) {
            // Returning null rather than an empty array for no listeners is why every dispatch
            // method checks for null before looping.
            Object[] listeners = null;
            if (this.listeners.size() > 0) {
                // The copy is taken inside the lock, so callers iterate a stable array even if
                // addListener runs at the same time.
                listeners = this.listeners.toArray();
            }
            return listeners;
        }
    }

    /**
     * Adds a new listener to the collection
     * 
     * @param listener
     *            The listener
     */
    void addListener(ActivityLifecycleCallbacksCompat listener) {
        synchronized (this.listeners) {
            // The list only grows; adding the same listener twice makes it receive each event
            // twice.
            this.listeners.add(listener);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Listeners added after this snapshot first receive the next event, not this one.
        final Object[] listeners = this.snapshotListeners();
        if (listeners != null) {
            for (Object listener : listeners) {
                ((ActivityLifecycleCallbacksCompat) listener).onActivityCreated(activity, savedInstanceState);
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        final Object[] listeners = this.snapshotListeners();
        if (listeners != null) {
            for (Object listener : listeners) {
                ((ActivityLifecycleCallbacksCompat) listener).onActivityDestroyed(activity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        final Object[] listeners = this.snapshotListeners();
        if (listeners != null) {
            for (Object listener : listeners) {
                ((ActivityLifecycleCallbacksCompat) listener).onActivityPaused(activity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        final Object[] listeners = this.snapshotListeners();
        if (listeners != null) {
            for (Object listener : listeners) {
                ((ActivityLifecycleCallbacksCompat) listener).onActivityResumed(activity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        final Object[] listeners = this.snapshotListeners();
        if (listeners != null) {
            for (Object listener : listeners) {
                ((ActivityLifecycleCallbacksCompat) listener).onActivitySaveInstanceState(activity, outState);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        final Object[] listeners = this.snapshotListeners();
        if (listeners != null) {
            for (Object listener : listeners) {
                ((ActivityLifecycleCallbacksCompat) listener).onActivityStarted(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        final Object[] listeners = this.snapshotListeners();
        if (listeners != null) {
            // A listener that throws stops delivery to the listeners after it for this event.
            for (Object listener : listeners) {
                ((ActivityLifecycleCallbacksCompat) listener).onActivityStopped(activity);
            }
        }
    }
}
