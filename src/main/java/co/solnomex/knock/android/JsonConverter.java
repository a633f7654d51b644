/*
 * Converts org.json trees into React Native bridge values by walking arrays and objects
 * recursively, with toWritableArray and toWritableMap calling each other for nested containers.
 * Each element is sorted by runtime type: floats and doubles become doubles, other numbers become
 * int or double, and strings, booleans and JSONObject.NULL map directly. Any other type is skipped
 * without error. A JSONException from a getter propagates to the caller.
 */
package co.solnomex.knock.android;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConverter {
  public static WritableArray toWritableArray(JSONArray array) throws JSONException {
    WritableArray writableArray = Arguments.createArray();
    // Index order is kept, but a skipped element type leaves no placeholder, so later positions
    // shift down in the result.
    for (int i = 0; i < array.length(); i++) {
      Object obj = array.get(i);
      if (obj instanceof Float || obj instanceof Double) {
        writableArray.pushDouble(array.getDouble(i));
      } else if (obj instanceof Number) {
        // Other numbers go as int where they fit. A long 3000000000 goes as a double, which holds
        // it as JavaScript does.
        if (array.getLong(i) == array.getInt(i)) {
          writableArray.pushInt(array.getInt(i));
        } else {
          writableArray.pushDouble(array.getDouble(i));
        }
      } else if (obj instanceof String) {
        writableArray.pushString(array.getString(i));
      } else if (obj instanceof JSONObject) {
        writableArray.pushMap(toWritableMap(array.getJSONObject(i)));
      } else if (obj instanceof JSONArray) {
        writableArray.pushArray(toWritableArray(array.getJSONArray(i)));
      } else if (obj instanceof Boolean) {
        writableArray.pushBoolean(array.getBoolean(i));
      } else if (obj == JSONObject.NULL) {
        writableArray.pushNull();
      }
    }
    return writableArray;
  }
  public static WritableMap toWritableMap(JSONObject object) throws JSONException {
    WritableMap writableMap = Arguments.createMap();
    // org.json yields keys as strings, so the cast below holds, and entries follow the object's
    // own key iteration order.
    Iterator iterator = object.keys();

    while (iterator.hasNext()) {
      String key = (String) iterator.next();
      Object value = object.get(key);
      if (value instanceof Float || value instanceof Double) {
        writableMap.putDouble(key, object.getDouble(key));
      } else if (value instanceof Number) {
        // This follows the same int-or-double rule as toWritableArray: 42 gives getLong 42 and
        // getInt 42, so it goes as an int, while 3000000000 narrows to a different int and goes as
        // a double.
        if (object.getLong(key) == object.getInt(key)) {
          writableMap.putInt(key, object.getInt(key));
        } else {
          writableMap.putDouble(key, object.getDouble(key));
        }
      } else if (value instanceof String) {
        writableMap.putString(key, object.getString(key));
      } else if (value instanceof JSONObject) {
        writableMap.putMap(key, toWritableMap(object.getJSONObject(key)));
      } else if (value instanceof JSONArray) {
        writableMap.putArray(key, toWritableArray(object.getJSONArray(key)));
      } else if (value instanceof Boolean) {
        writableMap.putBoolean(key, object.getBoolean(key));
      } else if (value == JSONObject.NULL) {
        writableMap.putNull(key);
      }
    }
    return writableMap;
  }

}
