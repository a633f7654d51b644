package ble.protocol;

import android.content.Context;

public class PermissionUtils {

    /**
     * Checks if the targetSdkVersion is >=23, which is when runtime
     * permissions where introduced.
     *
     * @param context A Context.
     * @return true if the targetSdkVersion is >= 23, false otherwise.
     */
    public static boolean targetsApi23(Context context) {
        final int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        return targetSdkVersion >= 23;
    }

    public static boolean usesRuntimePermissions(Context context) {
        // Runtime permissions apply only when the app targets 23 or later and the device runs
        // Marshmallow or later.
        return targetsApi23(context) && BleCapabilities.isMarshmallowOrLater();
    }
}
