/*
 * Binder callback for a finished map snapshot, delivered either as a Bitmap or wrapped in an
 * IObjectWrapper.
 */
package maps.internal;

import android.graphics.Bitmap;
import android.os.IInterface;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface SnapshotReadyCallback extends IInterface {
    void onSnapshotReady(Bitmap bitmap);

    void onSnapshotReadyWrapped(IObjectWrapper bitmap);
}
