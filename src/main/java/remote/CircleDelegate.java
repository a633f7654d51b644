package remote;

import android.os.IInterface;

/** A remote circle of the map; the map hands it out, and no call on it is made here. */
public interface CircleDelegate extends IInterface {
}
