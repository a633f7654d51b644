package remote;

import android.os.IInterface;

/** A remote ground overlay of the map, as its listeners are handed it; no call on it is made here. */
public interface GroundOverlayDelegate extends IInterface {
}
