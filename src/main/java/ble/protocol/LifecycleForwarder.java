/*
 * Adapts an ActivityLifecycleCallbacksCompat to the platform's
 * Application.ActivityLifecycleCallbacks interface. Each of the seven callbacks passes its
 * Activity and Bundle through unchanged, with no filtering or extra work.
 */
package ble.protocol;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Forwards every activity lifecycle callback to the wrapped listener.
 *
 */
class LifecycleForwarder implements Application.ActivityLifecycleCallbacks {
	/**
	 * Set once in the constructor and dereferenced by every callback, so it must be non-null
	 * before the forwarder is registered.
	 */
	private ActivityLifecycleCallbacksCompat target;
	
	public LifecycleForwarder(ActivityLifecycleCallbacksCompat target) {
		this.target = target;
	}
	
	@Override
	public void onActivityCreated(Activity activity, Bundle state) {
		target.onActivityCreated(activity, state);
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		target.onActivityDestroyed(activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		target.onActivityPaused(activity);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		target.onActivityResumed(activity);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle state) {
		target.onActivitySaveInstanceState(activity, state);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		target.onActivityStarted(activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		target.onActivityStopped(activity);
	}
}
