package ble.protocol;

import android.os.Build;

public class BleCapabilities {

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
