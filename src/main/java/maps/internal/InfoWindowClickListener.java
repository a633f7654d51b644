/*
 * Binder callback receiving the marker whose info window was clicked.
 */
package maps.internal;

import android.os.IInterface;

import remote.MarkerDelegate;

public interface InfoWindowClickListener extends IInterface {
    void onInfoWindowClick(MarkerDelegate marker);
}
