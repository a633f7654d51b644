/*
 * Binder callback for indoor building focus and for level activation within a building.
 */
package maps.internal;

import android.os.IInterface;

import remote.IndoorBuildingDelegate;

public interface IndoorStateChangeListener extends IInterface {
    void onIndoorLevelActivated(IndoorBuildingDelegate building);

    void onIndoorBuildingFocused();
}
