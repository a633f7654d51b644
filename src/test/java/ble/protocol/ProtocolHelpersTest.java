/*
 * Checks small support classes: forwarding of activity lifecycle events through LifecycleRegistrar
 * and LifecycleDispatcher, LockListAdapter keeping one entry for each address, and the byte, bit,
 * list, permission and BitStream helpers. Each test builds its own objects and checks results
 * directly.
 */
package ble.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProtocolHelpersTest {

    @Test
    public void lifecycleHooksForwardActivityEvents() {
        final List<String> events = new ArrayList<>();
        // Each callback records its event name, so both the order and the set of events are
        // asserted.
        ActivityLifecycleCallbacksCompat listener = new ActivityLifecycleCallbacksCompat() {
            public void onActivityCreated(Activity a, Bundle b) { events.add("created"); }
            public void onActivityStarted(Activity a) { events.add("started"); }
            public void onActivityResumed(Activity a) { events.add("resumed"); }
            public void onActivityPaused(Activity a) { events.add("paused"); }
            public void onActivityStopped(Activity a) { events.add("stopped"); }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { events.add("saved"); }
            public void onActivityDestroyed(Activity a) { events.add("destroyed"); }
        };
        LifecycleRegistrar.register((Application) RuntimeEnvironment.getApplication(), listener);
        // The expected list has no saved entry, so this setup, pause, stop and destroy sequence
        // triggers no onActivitySaveInstanceState here.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        assertEquals(Arrays.asList("created", "started", "resumed", "paused", "stopped", "destroyed"), events);

        // the pre-ICS path hands the events on the same way
        events.clear();
        LifecycleDispatcher.getInstance().addListener(listener);
        // Null activity and bundle pass straight through to the listener, which ignores its
        // arguments.
        LifecycleDispatcher.getInstance().onActivitySaveInstanceState(null, null);
        assertEquals(Arrays.asList("saved"), events);
    }

    @Test
    public void lockListKeepsOneEntryAnAddress() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        LockListAdapter list = new LockListAdapter();
        // The third add repeats the first address. After sorting, item 0 has id -40 and not -30,
        // so the later duplicate was dropped and the first entry kept.
        list.addUnique(new BleDevice(adapter.getRemoteDevice("00:11:22:33:44:55"), -70, null));
        list.addUnique(new BleDevice(adapter.getRemoteDevice("00:11:22:33:44:66"), -40,
                new AdvertisementFrame(new byte[]{(byte) 0x99, 0x01, 0x01, 0x00, 0x00})));
        list.addUnique(new BleDevice(adapter.getRemoteDevice("00:11:22:33:44:55"), -30, null));
        assertEquals(2, list.getCount());
        list.sort((a, b) -> b.getRssi() - a.getRssi());
        assertEquals(-40, list.getItemId(0));
        // an advertising lock is usable only while it sees the phone near
        assertFalse(list.getLockItem(0).isUsable());
        assertTrue(new BleDevice(adapter.getRemoteDevice("00:11:22:33:44:77"), -40,
                new AdvertisementFrame(new byte[]{(byte) 0x99, 0x01, 0x02, 0x00, 0x01})).isUsable());
        // Item 1 is the entry without an advertisement frame, and it counts as usable.
        assertTrue(list.getLockItem(1).isUsable());
    }

    @Test
    public void byteAndListHelpers() {
        byte[] bytes = {1, 2, 3, 4};
        ByteArrays.reverse(bytes);
        assertArrayEquals(new byte[]{4, 3, 2, 1}, bytes);
        // The end index is exclusive: reversing 1 to 3 swaps only positions 1 and 2, turning
        // {4,3,2,1} into {4,2,3,1}.
        ByteArrays.reverseRange(bytes, 1, 3);
        assertArrayEquals(new byte[]{4, 2, 3, 1}, bytes);
        // sameElements ignores order and repeats, so [1,2,2] matches [2,1].
        assertTrue(ListEquality.sameElements(Arrays.asList(1, 2, 2), Arrays.asList(2, 1)));
        // Bit 7 is the top bit of the byte, counted from the lowest bit.
        assertTrue(BitUtils.testBit((byte) 0x80, 7));
        assertFalse(BitUtils.testBit((byte) 0x7F, 7));
        assertTrue(PermissionUtils.usesRuntimePermissions(RuntimeEnvironment.getApplication()));
        // positions count bits, from the end as from the start
        BitStream stream = new BitStream(new byte[]{1, 2});
        // Two bytes are 16 bits, so seeking -4 from the end gives position 12. seek returns the
        // new position in bits.
        assertEquals(12, stream.seek(-4, BitStream.SeekMode.END));
        assertEquals(4, stream.seek(4, BitStream.SeekMode.SET));
    }
}
