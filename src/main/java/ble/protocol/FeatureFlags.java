package ble.protocol;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which features have a session running, shared by every caller in the process.
 */
public class FeatureFlags {

    public enum Feature {
        BLE
    }

    private static final Set<Feature> running = ConcurrentHashMap.newKeySet();

    public static void setRunning(Feature feature, boolean isRunning) {
        if (isRunning) {
            running.add(feature);
        } else {
            running.remove(feature);
        }
    }

    public static boolean isRunning(Feature feature) {
        return running.contains(feature);
    }
}
