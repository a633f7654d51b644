package app.analytics;

import android.os.Bundle;

import com.google.android.gms.measurement.internal.d6_2;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the analytics engine: while collection is on, it hands each logged event to the
 * registered listeners and keeps user properties by name; while it is off, both are dropped.
 */
public class MeasurementCore {
  private final List<d6_2> listeners = new CopyOnWriteArrayList<>();
  private final Map<String, Object> userProperties = Collections.synchronizedMap(new LinkedHashMap<>());
  private volatile boolean collectionEnabled = true;

  public void logEvent(String origin, String name, Bundle params) {
    if (collectionEnabled) {
      long now = System.currentTimeMillis();
      for (d6_2 listener : listeners) {
        listener.onEvent(origin, name, params, now);
      }
    }
  }

  /** The flag is taken as the engine's callers give it; this stand-in keeps only the value. */
  public void setUserProperty(String origin, String name, Object value, boolean flag) {
    if (collectionEnabled) {
      userProperties.put(name, value);
    }
  }

  public Map<String, Object> getUserProperties() {
    return userProperties;
  }

  public void registerListener(d6_2 listener) {
    listeners.add(listener);
  }

  public void setDataCollectionEnabled(boolean enabled) {
    collectionEnabled = enabled;
  }
}
