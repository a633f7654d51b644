/*
 * Binder callback receiving the reason code when a camera move starts.
 */
package maps.internal;

import android.os.IInterface;

public interface CameraMoveStartedListener extends IInterface {
    void onCameraMoveStarted(int reason);
}
