package maps.internal;

import android.graphics.Bitmap;
import android.os.IInterface;

import dynamic.ObjectWrapper;

public interface SnapshotReadyCallback extends IInterface {
    void onSnapshotReady(Bitmap bitmap);

    void onSnapshotReadyWrapped(ObjectWrapper bitmap);
}
