/*
 * Binder callback receiving the ground overlay that was clicked, as its delegate.
 */
package maps.internal;

import android.os.IInterface;

import remote.GroundOverlayDelegate;

public interface GroundOverlayClickListener extends IInterface {
    void onGroundOverlayClick(GroundOverlayDelegate groundOverlay);
}
