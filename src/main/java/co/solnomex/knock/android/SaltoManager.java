/*
 * Exposes one React Native method, openDoor, which starts a Salto lock session with a key string
 * and settles the JS promise from the session listener. A result resolves a map holding the raw
 * status, a boolean true only for status 2, and the audit trail. An error resolves a map with the
 * code, the message and a false boolean instead of rejecting. Finding a lock emits a device event
 * to JS before the result arrives. The lifecycle and activity callbacks it registers for are
 * empty.
 */
package co.solnomex.knock.android;

import android.app.Activity;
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
import com.saltosystems.justinmobile.sdk.ble.LockSessionListener;

import ble.protocol.LockConnector;
import errors.LockException;
import keystore.AuditRecord;
import keystore.TagKeyProvider;
import strings.StringLookup;

public class SaltoManager extends ReactContextBaseJavaModule implements ActivityEventListener, LifecycleEventListener {

  private static final String TAG = StringLookup.get(-163265428518886L);

  @Override
  public String getName() {
    return StringLookup.get(-164541033805798L);
  }

  /**
   * Both listeners are registered at construction, tying this module to the React context's
   * lifecycle and activity results, though every handler below is empty.
   */
  SaltoManager(ReactApplicationContext context) {
    super(context);
    context.addLifecycleEventListener(this);
    context.addActivityEventListener(this);
  }

  @ReactMethod
  public void openDoor(String key, final Promise promise) {
    LockSessionListener callback = new LockSessionListener() {
      @Override
      public void onResult(AuditRecord record) {
        StringLookup.get(-164236091127782L);
        // Status 3 and status 2 each pick a fixed message, and any other status is formatted into
        // a template; the message is not put in the response.
        String message = record.getStatus() == 3 ? StringLookup.get(-164206026356710L) : record.getStatus() == 2 ? StringLookup.get(-164137306879974L) : String
          .format(StringLookup.get(-164098652174310L), record
            .getStatus());

        StringLookup.get(-164025637730278L);
        StringLookup.get(-163978393090022L);

        WritableMap resp = Arguments.createMap();
        resp.putInt(StringLookup.get(-163901083678694L), record.getStatus());
        // For status 3 this boolean is false, the same as for every status other than 2.
        resp.putBoolean(StringLookup.get(-163862428973030L), record.getStatus() == 2);
        resp.putString(StringLookup.get(-163828069234662L), record.getTrail());
        promise.resolve(resp);

      }

      @Override
      public void onLockFound() {
        // This event only reports progress; the promise stays open until onResult or onError
        // settles it.
        WritableMap params = Arguments.createMap();
        params.putString(StringLookup.get(-164360645179366L), StringLookup.get(-164291925702630L));
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit(StringLookup.get(-164283335768038L), params);
      }


      @Override
      public void onError(LockException error) {
        StringLookup.get(-164880336222182L);
        StringLookup.get(-164833091581926L);
        error.getErrorCode();
        error.getMessage();
        WritableMap params = Arguments.createMap();
        params.putInt(StringLookup.get(-164742897268710L), error.getErrorCode());
        params.putString(StringLookup.get(-164704242563046L), error.getMessage());
        params.putBoolean(StringLookup.get(-164695652628454L), false);
        // Because failures resolve rather than reject, JS finds them in the resolved value and
        // must check the boolean field.
        promise.resolve(params);

      }
    };
    try {
      StringLookup.get(-164493789165542L);
      StringLookup.get(-164412184786918L);
      TagKeyProvider keyProvider = new TagKeyProvider(key);
      new LockConnector(getReactApplicationContext()).startLockSession(keyProvider, callback, null);
    } catch (LockException e) {
      // When the outer call throws, the error map settles the promise as on the callback's path.
      e.printStackTrace();
      callback.onError(e);
    }
  }

  @Override
  public void onHostResume() {

  }

  @Override
  public void onHostPause() {

  }

  @Override
  public void onHostDestroy() {

  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

  }

  @Override
  public void onNewIntent(Intent intent) {

  }

}
