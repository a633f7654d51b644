/*
 * Forwards analytics calls one-to-one to the MeasurementCore given at construction, keeping no
 * state besides that delegate.
 */
package app.measurement;

import android.os.Bundle;

import com.google.android.gms.measurement.internal.d6_2;

import app.analytics.MeasurementCore;

public class MeasurementBridge {

    private final MeasurementCore delegate;

    public MeasurementBridge(MeasurementCore core) {
        delegate = core;
    }

    public void logEvent(String origin, String name, Bundle bundle) {
        delegate.logEvent(origin, name, bundle);
    }

    public void setUserProperty(String origin, String name, Object obj) {
        // The fourth argument is always true for calls made through this bridge.
        delegate.setUserProperty(origin, name, obj, true);
    }

    public void registerListener(Listener listener) {
        delegate.registerListener(listener);
    }

    public final void setDataCollectionEnabled(boolean enabled) {
        delegate.setDataCollectionEnabled(enabled);
    }

    public interface Listener extends d6_2 {
    }

}
