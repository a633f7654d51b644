package co.solnomex.knock.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Promise;
import com.google.firebase.messaging.RemoteMessage;

import host.AppStart;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.TesaWebService;

@RunWith(RobolectricTestRunner.class)
public class TESAManagerTest {
  private TesaWebService server;
  private ReactInstanceManager manager;

  @Before
  public void startServerAndApp() throws Exception {
    server = TesaWebService.start(Paths.get("stubs/robolectric/server/tesa-data.json"));
    System.setProperty("knock.baseUrl", server.baseUrl());
    Activity activity = AppStart.launch().get();
    manager = ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
  }

  @After
  public void stopServer() {
    server.stop();
    System.clearProperty("knock.baseUrl");
  }

  /** Calls a bridge method as JavaScript does and waits for its promise. */
  private Object call(String method, Object... arguments) throws Exception {
    Object[] answer = new Object[2];
    manager.callMethod("TESAManager", method, new JSONArray(Arrays.asList(arguments)), new Promise() {
      @Override
      public void resolve(Object value) {
        answer[0] = String.valueOf(value);
        answer[1] = true;
      }

      @Override
      public void reject(Throwable throwable) {
        answer[0] = throwable;
        answer[1] = true;
      }
    });
    for (int i = 0; i < 1000 && answer[1] == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    return answer[0];
  }

  /** Delivers a push message to the app's messaging service, as Firebase does. */
  private void push(JSONObject data) throws Exception {
    RemoteMessage.Builder message = new RemoteMessage.Builder("tesa");
    for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
      String key = keys.next();
      message.addData(key, data.getString(key));
    }
    Robolectric.buildService(CardListListener.class).create().get().onMessageReceived(message.build());
  }

  @Test
  public void signsInWithTheMailedCodeAndNotWithAWrongOneOrAnUnknownMail() throws Exception {
    assertEquals("false", call("isLoggedIn"));
    assertEquals("false", call("requestCode", "nobody@example.com"));
    assertEquals("true", call("requestCode", "ana@example.com"));
    assertEquals("true", call("setFCMToken", "token-1"));
    assertEquals("false", call("responseCode", "ana@example.com", "wrong"));
    assertEquals("false", call("isLoggedIn"));
    assertEquals("true", call("responseCode", "ana@example.com", server.codeSentTo("ana@example.com")));
    assertEquals("true", call("isLoggedIn"));
  }

  @Test
  public void listsPushedCardsForTheBridgeAndDeletesThem() throws Exception {
    push(server.siteMessage("17"));
    push(server.siteMessage("18"));

    JSONArray cards = new JSONArray((String) call("getAvailableCards"));
    assertEquals(2, cards.length());
    assertEquals("{\"str166082927065062\":\"Staff\",\"str166070042163174\":1,\"str166035682424806\":\"17\","
        + "\"str167075064510438\":\"North Gate\",\"str167019229935590\":\"Ana Ruiz\"}", cards.getString(0));
    assertEquals("true", call("deleteCard", 1));
    assertEquals("18", new JSONArray((String) call("getAvailableCards")).getJSONObject(0).getString("str166035682424806"));
    assertEquals("1", call("deleteAvailableCards"));
    assertEquals("[]", call("getAvailableCards"));
    assertEquals("false", call("openDoor", 1));
  }

  @Test
  public void receivedKeyAnswersFalseForAMessageThatIsNotJson() throws Exception {
    assertEquals("false", call("receivedKey", "not json"));
    assertEquals("true", call("receivedKey", server.siteMessage("17").toString()));
  }
}
