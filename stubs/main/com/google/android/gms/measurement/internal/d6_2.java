package com.google.android.gms.measurement.internal;

import android.os.Bundle;

/** Stand-in for the analytics event listener type: it is handed each logged event. */
public interface d6_2 {
  void onEvent(String origin, String name, Bundle params, long timestampMillis);
}
