package remote;

import android.os.IInterface;

/** A remote tile overlay of the map; the map hands it out, and no call on it is made here. */
public interface TileOverlayDelegate extends IInterface {
}
