/*
 * Runs the TESAManager bridge against a local stub web service loaded from a JSON fixture, reached
 * through the knock.baseUrl system property. It checks sign-in by mailed code, cards from push
 * messages, door opening with its events, and key receipt. Before each test the server starts and
 * the app launches. After each, the server stops and the library's process-wide scanner and
 * TESALock instance are dropped, so the next test builds fresh ones. Answers arrive either as
 * promise values, read by call, or as emitted events, read by nextEvent.
 */
package co.solnomex.knock.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Promise;
import com.solravex.tesalocklibrary.TESALock;

import bluetooth.scan.ScanManager;
import device.TesaDoor;

import host.AppStart;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.TesaWebService;

@RunWith(RobolectricTestRunner.class)
public class TESAManagerTest {
  private TesaWebService server;
  private ReactInstanceManager manager;

  @Before
  public void startServerAndApp() throws Exception {
    server = TesaWebService.start(Paths.get("stubs/robolectric/server/tesa-data.json"));
    // Set before launch, so it is already in place when the app starts.
    System.setProperty("knock.baseUrl", server.baseUrl());
    Activity activity = AppStart.launch().get();
    manager = ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
  }

  @After
  public void stopServer() throws Exception {
    server.stop();
    System.clearProperty("knock.baseUrl");
    // The library keeps its scanner and its instance for the process; each test has a new one.
    if (ScanManager.instance != null) {
      // The scanner is stopped before its reference is dropped, so it does not keep running into
      // the next test.
      ScanManager.instance.stopScan();
    }
    ScanManager.instance = null;
    // The static field is private, so reflection is used to set it back to null.
    Field instance = TESALock.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  /** Calls a bridge method as JavaScript does and waits for its promise. */
  private Object call(String method, Object... arguments) throws Exception {
    // Slot 1 marks that the promise settled, so an answer of null still ends the wait.
    Object[] answer = new Object[2];
    manager.callMethod("TESAManager", method, new JSONArray(Arrays.asList(arguments)), new Promise() {
      @Override
      public void resolve(Object value) {
        // Resolved values become strings, so results compare as "true" or "false". Rejections keep
        // the Throwable so instanceof checks work.
        answer[0] = String.valueOf(value);
        answer[1] = true;
      }

      @Override
      public void reject(Throwable throwable) {
        answer[0] = throwable;
        answer[1] = true;
      }
    });
    // Gives up after 1000 rounds of about 10 ms and returns whatever slot 0 holds, which may be
    // null.
    for (int i = 0; i < 1000 && answer[1] == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    return answer[0];
  }

  /** The next event that the module emits. */
  private String nextEvent() throws Exception {
    List<Map.Entry<String, Object>> events = manager.getCurrentReactContext().getEmittedEvents();
    // Events already recorded count as seen, and the one at index seen is returned. If none
    // arrives within 2000 rounds, the get throws.
    int seen = events.size();
    for (int i = 0; i < 2000 && events.size() == seen; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    return String.valueOf(events.get(seen).getValue());
  }

  @Test
  public void signsInWithTheMailedCodeAndNotWithAWrongOneOrAnUnknownMail() throws Exception {
    assertEquals("false", call("isLoggedIn"));
    assertEquals("false", call("requestCode", "nobody@example.com"));
    assertEquals("true", call("requestCode", "ana@example.com"));
    assertEquals("true", call("setFCMToken", "token-1"));
    assertEquals("false", call("responseCode", "ana@example.com", "wrong"));
    assertEquals("false", call("isLoggedIn"));
    // codeSentTo gives the code the stub issued for this address.
    assertEquals("true", call("responseCode", "ana@example.com", server.codeSentTo("ana@example.com")));
    assertEquals("true", call("isLoggedIn"));
  }

  @Test
  public void listsPushedCardsForTheBridgeAndDeletesThem() throws Exception {
    // Each site message delivered as a push adds one card, giving two.
    AppStart.deliverPush(server.siteMessage("17"));
    AppStart.deliverPush(server.siteMessage("18"));

    JSONArray cards = new JSONArray((String) call("getAvailableCards"));
    assertEquals(2, cards.length());
    assertEquals("{\"str166082927065062\":\"Staff\",\"str166070042163174\":1,\"str166035682424806\":\"17\","
        + "\"str167075064510438\":\"North Gate\",\"str167019229935590\":\"Ana Ruiz\"}", cards.getString(0));
    // Card 1 is the first listed, the site 17 card, so site 18 moves to the front.
    assertEquals("true", call("deleteCard", 1));
    assertEquals("18", new JSONArray((String) call("getAvailableCards")).getJSONObject(0).getString("str166035682424806"));
    assertEquals("1", call("deleteAvailableCards"));
    assertEquals("[]", call("getAvailableCards"));
    // With no cards left, opening card 1 answers false.
    assertEquals("false", call("openDoor", 1));
  }

  @Test
  public void opensTheDoorOfACardsSiteAndReportsRefusedBusyAndAbsentDoors() throws Exception {
    JSONObject northGate = server.site("17");
    TesaDoor door = new TesaDoor(RuntimeEnvironment.getApplication(), "C0:FF:EE:00:17:01", "TESA-0017", 0x0520,
        northGate.getString("ota_key"), northGate.getString("tesa_key"));
    door.advertise(-60);
    // Plans are held before the pushes arrive, so the first open finds no plan.
    server.holdPlans(true);
    AppStart.deliverPush(server.siteMessage("17"));
    AppStart.deliverPush(server.siteMessage("18"));
    call("setFCMToken", "token-1");
    // Door name, then two placeholders for the outcome pair each event reports.
    String outcome = "{\"str165086494652390\":\"TESA-0017\",\"str165056429881318\":\"%s\",\"str165017775175654\":\"%s\"}";

    // The service holds the site's plan back: the door can't be opened yet, and each try asks for it again.
    assertTrue(call("openDoor", 1) instanceof IllegalStateException);
    server.holdPlans(false);
    Object answer;
    // Retries every 100 ms until the plan has arrived and the call no longer rejects.
    do {
      Thread.sleep(100);
      answer = call("openDoor", 1);
    } while (answer instanceof IllegalStateException);
    assertEquals("true", answer);
    assertEquals(String.format(outcome, "COMPLETED", "AUTHORIZED"), nextEvent());
    // The opening is reported to the server after the event, so this waits up to 500 rounds of 10
    // ms for it.
    for (int i = 0; i < 500 && server.openings().isEmpty(); i++) {
      Thread.sleep(10);
    }
    assertEquals("17", server.openings().get(0).getString("SiteID"));
    // Card 2 belongs to site 18, and the door refuses it for lack of permission.
    assertEquals("true", call("openDoor", 2));
    assertEquals(String.format(outcome, "FAILED", "REJECTED_PERMISSION_LACK"), nextEvent());
    // A busy door reports INCOMPLETE with ERROR_BUSY.
    door.busy = true;
    call("openDoor", 1);
    assertEquals(String.format(outcome, "INCOMPLETE", "ERROR_BUSY"), nextEvent());
    // With nothing advertising, the event names no door and reports NO_DOORS_IN_RANGE.
    door.stopAdvertising();
    call("openDoor", 1);
    assertEquals("{\"str165086494652390\":null,\"str165056429881318\":\"NO_DOORS_IN_RANGE\","
        + "\"str165017775175654\":\"UNKNOWN_RESPONSE\"}", nextEvent());
  }

  @Test
  public void receivedKeyAnswersFalseForAMessageThatIsNotJson() throws Exception {
    // A message that is not JSON is answered with false rather than a rejection.
    assertEquals("false", call("receivedKey", "not json"));
    assertEquals("true", call("receivedKey", server.siteMessage("17").toString()));
  }
}
