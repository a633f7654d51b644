/*
 * Runs LockConnector sessions against simulated locks under Robolectric and checks the number each
 * session ends with, either a status or an error code. The open helpers start the lock advertising
 * and start a session from a TagKeyProvider built on KEY. They then step the main looper until the
 * listener writes a nonzero value, stop the advertising, and return that value. Each test changes
 * the lock's version, advert kind, missed connections or range and checks which outcome the
 * connector reports.
 */
package ble.protocol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.saltosystems.justinmobile.sdk.ble.LockResultListener;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.SaltoLock;
import errors.LockException;
import host.AppStart;
import host.BlePeripheral;
import keystore.AuditRecord;
import keystore.TagKeyProvider;

@RunWith(RobolectricTestRunner.class)
public class LockConnectorTest {
    /** Serial number SERIAL01, doors 7 and 9, kN and nonce the lock's secret. */
    private static final String KEY = "DF300504C1020709DF301300D010000102030405060708090A0B0C0D0E0FDF200853455249414C3031"
            + "DF21021D01DF2210000102030405060708090A0B0C0D0E0F";

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Launches the app before every test; its Application is passed to each simulated lock and
        // to each new connector.
        app = AppStart.launch().get().getApplication();
    }

    private SaltoLock lock(String version, boolean bluenet) {
        return new SaltoLock(app, AppStart.SALTO_LOCK_ADDRESS, version, bluenet, AppStart.SALTO_LOCK_DOOR, AppStart.SALTO_LOCK_SECRET);
    }

    /** The lock's status, or the error code. */
    private int open(SaltoLock lock) throws Exception {
        // An empty second array makes the helper start one session only and wait for the first
        // result alone.
        return open(lock, new LockConnector(app), new int[0]);
    }

    /**
     * Both callbacks write into slot 0, so one array serves success and failure alike. The waiting
     * loop treats 0 as no answer yet.
     */
    private static LockResultListener resultInto(final int[] result) {
        return new LockResultListener() {
            @Override
            public void onResult(AuditRecord record) {
                result[0] = record.getStatus();
            }

            @Override
            public void onError(LockException error) {
                result[0] = error.getErrorCode();
            }
        };
    }

    /** Opens through the connector, and meanwhile starts it again with a callback filling second[0]. */
    private int open(SaltoLock lock, LockConnector connector, int[] second) throws Exception {
        final int[] result = new int[1];
        // Advertising begins before the session starts, so the lock is already there to be found.
        lock.advertise(-60);
        connector.startLockSession(new TagKeyProvider(KEY), resultInto(result), null);
        if (second.length > 0) {
            connector.startLockSession(new TagKeyProvider(KEY), resultInto(second), null);
        }
        // Waits up to 2000 rounds of 10 ms of looper time. When a second session was started, it
        // also waits until second[0] is filled, so both outcomes are in place on return.
        for (int i = 0; (result[0] == 0 || second.length > 0 && second[0] == 0) && i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        // Advertising stops after each open because several tests open more than once and each
        // open starts a fresh advert.
        lock.stopAdvertising();
        return result[0];
    }

    @Test
    public void theProtocolIsChosenByTheLocksVersion() throws Exception {
        // Versions 0100 and 0200 both open with status 2, while 0300 ends in error 412.
        assertEquals(2, open(lock("0100", false)));
        assertEquals(2, open(lock("0200", false)));
        assertEquals(412, open(lock("0300", false)));
        // a BLUEnet advert names the version itself
        assertEquals(2, open(lock("0200", true)));
    }

    @Test
    public void aSecondStartWhileOneRunsIsRefusedToItsOwnCaller() throws Exception {
        int[] second = new int[1];
        assertEquals(2, open(lock("0200", false), new LockConnector(app), second));
        assertEquals(401, second[0]);
    }

    @Test
    public void aConnectionThatNeverComesUpIsTriedThreeTimes() throws Exception {
        SaltoLock asleep = lock("0200", false);
        // Two missed connections still succeed and three give error 400, so the connector makes
        // three attempts before giving up.
        asleep.missedConnections = 2;
        assertEquals(2, open(asleep));
        asleep.missedConnections = 3;
        assertEquals(400, open(asleep));
    }

    @Test
    public void noUsableLockInRangeTimesOut() throws Exception {
        // a device in range that is no lock is not taken for one
        BlePeripheral other = new BlePeripheral(app, "C0:FF:EE:00:00:01", "Peripheral");
        other.advertise(-50);
        SaltoLock away = lock("0200", false);
        // A lock out of range and a BLUEnet lock that does not report the phone near both end in
        // error 410.
        away.inRange = false;
        assertEquals(410, open(away));
        SaltoLock far = lock("0200", true);
        far.near = false;
        assertEquals(410, open(far));
        other.stopAdvertising();
    }
}
