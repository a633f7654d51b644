package maps.internal;

import android.os.IInterface;

/** A map callback that MapDelegate or MapViewDelegate takes; no call on it is made here. */
public interface MarkerClickListener extends IInterface {
}
