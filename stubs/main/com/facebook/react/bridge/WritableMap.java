package com.facebook.react.bridge;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for React Native's writable map: a JSON object underneath, shown as its JSON text. */
public class WritableMap {
  /**
   * React Native's WritableMap is an interface; this stub keeps its entries in this JSON object.
   */
  final JSONObject json = new JSONObject();

  public void putString(String key, String value) {
    put(key, value);
  }

  public void putInt(String key, int value) {
    put(key, value);
  }

  public void putDouble(String key, double value) {
    put(key, value);
  }

  public void putBoolean(String key, boolean value) {
    put(key, value);
  }

  public void putNull(String key) {
    put(key, null);
  }

  public void putMap(String key, WritableMap value) {
    put(key, value == null ? null : value.json);
  }

  public void putArray(String key, WritableArray value) {
    put(key, value == null ? null : value.json);
  }

  private void put(String key, Object value) {
    try {
      json.put(key, value == null ? JSONObject.NULL : value);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  public String toString() {
    return json.toString();
  }
}
