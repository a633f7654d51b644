/*
 * Bridges the TESA lock library to React Native. JS registers an account by email and pin, passes
 * the push token and key payloads, lists or suspends cards, and opens doors by site id. install
 * re-creates a lock handle and a CardListListener on each host resume and each activity result.
 * receivedKey turns a JSON payload into a RemoteMessage for that listener, and openDoor uses the
 * handle, so both rely on install having run. Door results arrive later as device events; the
 * promise only says whether a matching card was found.
 */
package co.solnomex.knock.android;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.messaging.RemoteMessage;
import com.solravex.tesalocklibrary.SiteInfo;
import com.solravex.tesalocklibrary.TESALock;

import strings.StringLookup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TESAManager extends ReactContextBaseJavaModule implements ActivityEventListener, LifecycleEventListener {
  private static final String TAG = StringLookup.get(-164940465764326L);
  /**
   * Set by install; it stays null until the first host resume or activity result, and openDoor and
   * the scanning calls depend on it.
   */
  private TESALock mTesaLockLib = null;
  /**
   * Listener built by createFirebaseMessagingServiceInstance; receivedKey forwards parsed payloads
   * to it.
   */
  private CardListListener mFbms = null;

  @Override
  public String getName() {
    return StringLookup.get(-163389982570470L);
  }

  TESAManager(ReactApplicationContext context) {
    super(context);
    context.addLifecycleEventListener(this);
    context.addActivityEventListener(this);
  }

  private RemoteMessage buildRemoteMessage(String rawResponse) {
    String from = StringLookup.get(-163338442962918L);
    try {
      JSONObject myResponse = new JSONObject(rawResponse);
      @SuppressWarnings("UnnecessaryLocalVariable") RemoteMessage.Builder responseBuilder = new RemoteMessage
        .Builder(from);
      Iterator<?> keys = myResponse.keys();
      while (keys.hasNext()) {
        String key = (String) keys.next();
        // Every value is read with getString, so numbers and nested objects become their string
        // form: {"a":1} gives data a="1".
        responseBuilder.addData(key, myResponse.getString(key));
      }
      return responseBuilder.build();
    } catch (JSONException e) {
      StringLookup.get(-163316968126438L);
      StringLookup.get(-166563963402214L);
      e.getMessage();
      // Malformed JSON yields null here, and receivedKey answers that by resolving false.
      return null;
    }
  }

  private void createFirebaseMessagingServiceInstance() {
    try {
      mFbms = new CardListListener();
      // The service is not started by the system, so its context is set by reflection
      Method declaredMethod = ContextWrapper.class.getDeclaredMethod(StringLookup.get(-163707810150374L), Context.class);
      // The method is looked up with getDeclaredMethod, hence setAccessible; any failure is
      // swallowed, leaving mFbms constructed but possibly without a context.
      declaredMethod.setAccessible(true);
      declaredMethod.invoke(mFbms, getReactApplicationContext());
    } catch (Exception e) {
      StringLookup.get(-163647680608230L);
      StringLookup.get(-163596141000678L);
      e.getMessage();
    }
  }

  private void install(Activity activity) {
    // Each call replaces both the lock handle and the listener with new instances.
    mTesaLockLib = TESALock.getInstance(activity);
    createFirebaseMessagingServiceInstance();
  }

  @ReactMethod
  public void isLoggedIn(final Promise promise) {
    promise.resolve(TESALock.isRegistered(getReactApplicationContext()));
  }

  @ReactMethod
  public void deleteCard(Integer siteId, final Promise promise) {
    for (SiteInfo card : TESALock.getAllCards(getReactApplicationContext())) {
      // Every card whose site id matches is suspended, not just the first, and the promise
      // resolves true even when none match.
      if (card.getSiteIdValue() == siteId.intValue()) {
        StringLookup.get(-166692812421094L);
        StringLookup.get(-166641272813542L);
        TESALock.suspendCard(getReactApplicationContext(), card);
      }
    }
    promise.resolve(true);
  }

  @ReactMethod
  public void deleteAvailableCards(final Promise promise) {
    ArrayList<SiteInfo> cards = TESALock.getAllCards(getReactApplicationContext());
    for (SiteInfo card : cards) {
      StringLookup.get(-165425797068774L);
      StringLookup.get(-165374257461222L);
      card.getSiteIdValue();
      TESALock.suspendCard(getReactApplicationContext(), card);
    }
    // Resolves with the size of the list fetched before the loop, which is the number of cards
    // suspended, or 0 when there were none.
    promise.resolve(cards.size());
  }

  @ReactMethod
  public void getAvailableCards(final Promise promise) {
    try {
      // Each card becomes a JSON object of seven fields, and JsonConverter converts the array; any
      // exception, including one from the converter, rejects the promise.
      ArrayList<SiteInfo> cards = TESALock.getAllCards(getReactApplicationContext());
      JSONArray result = new JSONArray();
      for (SiteInfo card : cards) {
        JSONObject cardObject = new JSONObject();
        cardObject.put(StringLookup.get(-166082927065062L), card.getDescription());
        cardObject.put(StringLookup.get(-166070042163174L), card.getSiteIdValue());
        cardObject.put(StringLookup.get(-166035682424806L), card.getLogo());
        cardObject.put(StringLookup.get(-167075064510438L), card.getName());
        cardObject.put(StringLookup.get(-167049294706662L), card.getType());
        cardObject.put(StringLookup.get(-167019229935590L), card.getAddress());
        cardObject.put(StringLookup.get(-166937625556966L), card.getEndDate());
        result.put(cardObject);
      }
      promise.resolve(JsonConverter.toWritableArray(result));
    } catch (Exception e) {
      StringLookup.get(-166894675884006L);
      StringLookup.get(-166843136276454L);
      e.getMessage();
      promise.reject(e);
    }
  }

  @ReactMethod
  public void requestCode(String email, final Promise promise) {
    // No context is passed here; the promise resolves with the library's boolean whenever its
    // callback runs.
    TESALock.requestCode(email, new TESALock.BooleanCallback() {
      @Override
      public void onResult(boolean status) {
        StringLookup.get(-164661292890086L);
        StringLookup.get(-164609753282534L);
        Boolean.toString(status);
        promise.resolve(status);
      }
    });
  }

  @ReactMethod
  public void responseCode(String email, String pin, final Promise promise) {
    // The registration outcome comes back the same way, and isLoggedIn later reads the registered
    // state from TESALock.
    TESALock.registerWithServer(getReactApplicationContext(), email, pin, new TESALock.BooleanCallback() {
      @Override
      public void onResult(boolean status) {
        StringLookup.get(-162758622377958L);
        StringLookup.get(-163806594398182L);
        Boolean.toString(status);
        promise.resolve(status);
      }
    });
  }

  @ReactMethod
  public void setFCMToken(String fcmToken, final Promise promise) {
    TESALock.storePushToken(getReactApplicationContext(), fcmToken);
    promise.resolve(true);
  }

  @ReactMethod
  public void receivedKey(String message, final Promise promise) {
    RemoteMessage remoteMessage = buildRemoteMessage(message);
    if (remoteMessage == null) {
      promise.resolve(false);
      return;
    }
    // mFbms is set by install, so this call expects a host resume or activity result to have
    // happened first.
    mFbms.onMessageReceived(remoteMessage);
    promise.resolve(true);
  }

  @ReactMethod
  public void openDoor(Integer siteId, final Promise promise) {
    try {
      for (SiteInfo card : TESALock.getAllCards(getReactApplicationContext())) {
        if (card.getSiteIdValue() == siteId.intValue()) {
          // Only the first card with a matching site id is opened; the promise resolves true once
          // the request is handed to the library, and the outcome comes later through the emitted
          // event.
          mTesaLockLib.openDoorWithCallback(getReactApplicationContext(), card, (msg, result, detail) -> {

            StringLookup.get(-165292653082598L);
            StringLookup.get(-165241113475046L);
            result.toString();
            detail.toString();

            WritableMap params = Arguments.createMap();
            // msg is passed as is, while result and detail are passed as their toString forms.
            params.putString(StringLookup.get(-165086494652390L), msg);
            params.putString(StringLookup.get(-165056429881318L), result.toString());
            params.putString(StringLookup.get(-165017775175654L), detail.toString());

            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
              .emit(StringLookup.get(-164987710404582L), params);
          });
          promise.resolve(true);
          return;
        }
      }
      StringLookup.get(-166417934514150L);
      StringLookup.get(-166366394906598L);
      // When no card has that site id, the promise resolves false rather than rejecting.
      promise.resolve(false);
    } catch (Exception e) {
      StringLookup.get(-166241840855014L);
      StringLookup.get(-166190301247462L);
      e.getMessage();
      promise.reject(e);
    }
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    // Any activity result rebuilds the handle and the listener using the result's activity.
    install(activity);
  }

  @Override
  public void onNewIntent(Intent intent) {
  }

  @Override
  public void onHostResume() {
    // Any existing handle resumes scanning before install replaces it.
    if (mTesaLockLib != null) {
      mTesaLockLib.resumeScanning();
    }
    install(getReactApplicationContext().getCurrentActivity());
  }

  @Override
  public void onHostPause() {
    // Before the first install there is no handle and nothing to stop.
    if (mTesaLockLib != null) {
      mTesaLockLib.stopScanning();
    }
  }

  @Override
  public void onHostDestroy() {
  }
}
