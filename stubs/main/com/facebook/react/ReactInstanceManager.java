package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for React Native's instance manager and bridge: makes the ReactApplicationContext,
 * creates every package's native modules, forwards the host's lifecycle and activity results to
 * the context, and calls a module's @ReactMethod with JSON arguments as the JavaScript side would.
 */
public class ReactInstanceManager {
  private final Application application;
  private final List<ReactPackage> packages;
  private final String jsMainModuleName;
  private final List<NativeModule> nativeModules = new ArrayList<>();
  private ReactApplicationContext reactContext;

  ReactInstanceManager(Application application, List<ReactPackage> packages, String jsMainModuleName) {
    this.application = application;
    this.packages = packages;
    this.jsMainModuleName = jsMainModuleName;
  }

  /**
   * Builds the context and the modules at once on the calling thread, and a repeat call does
   * nothing. React Native's manager works in the background and rejects a repeat first-time call.
   */
  public void createReactContextInBackground() {
    if (reactContext != null) {
      return;
    }
    reactContext = new ReactApplicationContext(application);
    for (ReactPackage reactPackage : packages) {
      nativeModules.addAll(reactPackage.createNativeModules(reactContext));
    }
  }

  public ReactApplicationContext getCurrentReactContext() {
    return reactContext;
  }

  public List<NativeModule> getNativeModules() {
    return nativeModules;
  }

  public String getJSMainModuleName() {
    return jsMainModuleName;
  }

  /**
   * Throws NullPointerException when no context exists yet, whereas React Native's manager then
   * skips the context.
   */
  public void onHostResume(Activity activity) {
    reactContext.onHostResume(activity);
  }

  /**
   * The activity is ignored here; React Native's manager checks it against the current activity.
   */
  public void onHostPause(Activity activity) {
    reactContext.onHostPause();
  }

  public void onHostDestroy(Activity activity) {
    reactContext.onHostDestroy();
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    reactContext.onActivityResult(activity, requestCode, resultCode, data);
  }

  /**
   * Calls the @ReactMethod methodName of the module whose class is named moduleClassName. The
   * arguments are converted to the method's parameter types; a last Promise parameter gets promise.
   */
  public void callMethod(String moduleClassName, String methodName, JSONArray arguments, Promise promise)
    throws Exception {
    NativeModule module = nativeModules.stream()
      .filter(m -> m.getClass().getSimpleName().equals(moduleClassName)).findFirst()
      .orElseThrow(() -> new IllegalArgumentException("unknown module " + moduleClassName));
    Method method = null;
    for (Method candidate : module.getClass().getMethods()) {
      if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(ReactMethod.class)) {
        method = candidate;
      }
    }
    if (method == null) {
      throw new IllegalArgumentException("unknown method " + moduleClassName + "." + methodName);
    }
    Class<?>[] types = method.getParameterTypes();
    boolean takesPromise = types.length > 0 && types[types.length - 1] == Promise.class;
    int expected = takesPromise ? types.length - 1 : types.length;
    if (arguments.length() != expected) {
      throw new IllegalArgumentException(moduleClassName + "." + methodName + " got " + arguments.length()
        + " arguments, expected " + expected);
    }
    Object[] values = new Object[types.length];
    for (int i = 0; i < expected; i++) {
      values[i] = fromJson(types[i], arguments.get(i));
    }
    if (takesPromise) {
      values[expected] = promise;
    }
    try {
      method.invoke(module, values);
    } catch (InvocationTargetException e) {
      throw e.getCause() instanceof Exception ? (Exception) e.getCause() : new Exception(e.getCause());
    }
  }

  private static Object fromJson(Class<?> type, Object value) throws JSONException {
    if (value == JSONObject.NULL) {
      return null;
    } else if (type == int.class || type == Integer.class) {
      return ((Number) value).intValue();
    } else if (type == double.class || type == Double.class) {
      return ((Number) value).doubleValue();
    } else if (type == boolean.class || type == Boolean.class) {
      return (Boolean) value;
    } else if (type == String.class) {
      return (String) value;
    }
    throw new JSONException("unsupported argument type " + type.getName());
  }
}
