package ble.protocol;

import android.app.Activity;
import android.os.Bundle;

/**
 * Receives the activity lifecycle events of an application.
 */
public interface ActivityLifecycleCallbacksCompat {

    void onActivityCreated(Activity activity, Bundle savedInstanceState);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveInstanceState(Activity activity, Bundle outState);

    void onActivityDestroyed(Activity activity);
}
