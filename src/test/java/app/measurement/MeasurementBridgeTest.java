/*
 * One Robolectric test of MeasurementBridge over a MeasurementCore. An event and a user property
 * sent while collection is on reach the listener and the core. After
 * setDataCollectionEnabled(false), both kinds are dropped.
 */
package app.measurement;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import app.analytics.MeasurementCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeasurementBridgeTest {
    @Test
    public void eventsAndUserPropertiesGoThroughOnlyWhileCollectionIsOn() {
        MeasurementCore core = new MeasurementCore();
        MeasurementBridge bridge = new MeasurementBridge(core);
        List<String> events = new ArrayList<>();
        // The listener flattens each event to origin/name/n, so the first event becomes
        // "app/opened/2".
        bridge.registerListener((origin, name, params, timestamp) -> events.add(origin + "/" + name + "/" + params.getInt("n")));
        Bundle params = new Bundle();
        params.putInt("n", 2);

        bridge.logEvent("app", "opened", params);
        bridge.setUserProperty("app", "plan", "gold");
        bridge.setDataCollectionEnabled(false);
        bridge.logEvent("app", "dropped", params);
        bridge.setUserProperty("app", "site", "north");

        assertEquals(List.of("app/opened/2"), events);
        assertEquals(Collections.singletonMap("plan", "gold"), core.getUserProperties());
    }
}
