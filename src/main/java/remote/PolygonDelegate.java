package remote;

import android.os.IInterface;

/** A remote polygon of the map, as its listeners are handed it; no call on it is made here. */
public interface PolygonDelegate extends IInterface {
}
