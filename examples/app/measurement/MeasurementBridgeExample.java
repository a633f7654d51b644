/*
 * Sends events and user properties through a MeasurementBridge over a MeasurementCore, with data
 * collection switched off for the second of each and then back on. The listener output and the
 * final property map show what the bridge passed on while collection was off.
 */
package app.measurement;

import android.os.Bundle;

import app.analytics.MeasurementCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logs events and sets a user property through the bridge, with collection on and then off. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementBridgeExample {
    @Test
    public void run() {
        MeasurementCore core = new MeasurementCore();
        MeasurementBridge bridge = new MeasurementBridge(core);
        bridge.registerListener((origin, name, params, timestamp) ->
            System.out.println("listener got " + origin + "/" + name + " " + params));
        Bundle params = new Bundle();
        params.putInt("doors", 2);
        bridge.logEvent("app", "door_opened", params);
        bridge.setUserProperty("app", "plan", "gold");
        bridge.setDataCollectionEnabled(false);
        bridge.logEvent("app", "door_opened_while_off", params);
        bridge.setUserProperty("app", "site", "north");
        bridge.setDataCollectionEnabled(true);
        bridge.logEvent("app", "scan_started", new Bundle());
        // Reads the properties straight from the core, not through the bridge.
        System.out.println("user properties: " + core.getUserProperties());
    }
}
