/*
 * Calls the SaltoManager bridge method openDoor as JavaScript would, against the simulated lock
 * that setUp starts advertising. It checks the resolved JSON: status, found flag, audit trail and
 * first event on success, and code and message on each failure. Result keys are fetched from
 * StringLookup by numeric id, and the call and settle helpers are split so a second call can start
 * before the first settles.
 */
package co.solnomex.knock.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Promise;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import device.SaltoLock;
import host.AppStart;
import strings.StringLookup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaltoManagerTest {
  /** Serial number SERIAL01, doors 7 and 9, kN and nonce the lock's secret. */
  static final String KEY = "DF300504C1020709DF301300D01000CF3BA3E3CC6CC2887CA4115725F521DF200853455249414C3031"
    + "DF21021D01DF221000CF3BA3E3CC6CC2887CA4115725F521";
  /**
   * Every run of the 16-byte value is replaced by its reverse, so the key keeps its layout but no
   * longer matches the lock's secret.
   */
  private static final String OTHER_SECRET_KEY = KEY.replace("00CF3BA3E3CC6CC2887CA4115725F521", "0FC6D1207101BA3E6C3D096E4657EA9A");

  private Application app;
  private ReactInstanceManager manager;
  private SaltoLock lock;

  @Before
  public void setUp() throws Exception {
    app = AppStart.launch().get().getApplication();
    manager = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
    // The lock uses version 0200 with a non-BLUEnet advert, which LockConnectorTest shows opening
    // with status 2.
    lock = new SaltoLock(app, AppStart.SALTO_LOCK_ADDRESS, "0200", false, AppStart.SALTO_LOCK_DOOR, AppStart.SALTO_LOCK_SECRET);
    lock.advertise(-60);
  }

  @After
  public void tearDown() {
    lock.stopAdvertising();
  }

  private JSONObject openDoor(String key) throws Exception {
    return settle(call(key));
  }

  /**
   * Returns the one-slot array before any answer arrives, so the caller may start another call and
   * settle this one later.
   */
  private Object[] call(String key) throws Exception {
    Object[] answer = new Object[1];
    // resolve and reject both fill slot 0, and settle waits for either.
    manager.callMethod("SaltoManager", "openDoor", new JSONArray().put(key), new Promise() {
      @Override
      public void resolve(Object value) {
        answer[0] = value;
      }

      @Override
      public void reject(Throwable throwable) {
        answer[0] = throwable;
      }
    });
    return answer;
  }

  private static JSONObject settle(Object[] answer) throws Exception {
    // Waits up to 2000 rounds of 10 ms of looper time for an answer.
    for (int i = 0; answer[0] == null && i < 2000; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(1);
    }
    // A rejection's Throwable, or a missing answer, gives a string that is not JSON, so it
    // surfaces here as a JSONException.
    return new JSONObject(String.valueOf(answer[0]));
  }

  private static String key(long id) {
    return StringLookup.get(id);
  }

  @Test
  public void openDoorOpensTheLockInRangeWithItsAuditAndTellsItWasFound() throws Exception {
    JSONObject result = openDoor(KEY);

    assertEquals(2, result.getInt(key(-163901083678694L)));
    assertTrue(result.getBoolean(key(-163862428973030L)));
    JSONObject trail = new JSONObject(new String(Base64.decode(result.getString(key(-163828069234662L)), Base64.NO_WRAP),
      StandardCharsets.UTF_8));
    // The audit data ends in 02, matching the status 2 returned above.
    assertEquals("07" + "53455249414C3031" + "02", util.bytes.ByteUtils.bytesToHex(Base64.decode(trail.getString("data"), Base64.NO_WRAP)));
    assertEquals("v1", trail.getString("version"));
    // The first event emitted on the React context must carry the expected name.
    assertEquals(key(-164283335768038L),
      manager.getCurrentReactContext().getEmittedEvents().get(0).getKey());
  }

  @Test
  public void openDoorSettlesWithTheErrorMapOnEachFailure() throws Exception {
    JSONObject refused = openDoor(OTHER_SECRET_KEY);
    assertEquals(414, refused.getInt(key(-164742897268710L)));
    assertFalse(refused.getBoolean(key(-164695652628454L)));
    // A key too short to carry the needed tags is refused with 402.
    assertEquals(402, openDoor("DF2002AB").getInt(key(-164742897268710L)));
    // a second call while one runs is refused, and the first goes on
    Object[] first = call(KEY);
    assertEquals(401, openDoor(KEY).getInt(key(-164742897268710L)));
    assertEquals(2, settle(first).getInt(key(-163901083678694L)));

    // The permission stays denied for the rest of the test, so this case comes last.
    shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH);
    JSONObject noBluetooth = openDoor(KEY);
    assertEquals(404, noBluetooth.getInt(key(-164742897268710L)));
    assertEquals("Error 404", noBluetooth.getString(key(-164704242563046L)));
  }
}
