package com.facebook.react.bridge;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stand-in for React Native's writable array: a JSON array underneath, shown as its JSON text. */
public class WritableArray {
  /**
   * React Native's WritableArray is an interface; this stub stores pushed values in this JSON
   * array.
   */
  final JSONArray json = new JSONArray();

  public void pushString(String value) {
    push(value);
  }

  public void pushInt(int value) {
    push(value);
  }

  public void pushDouble(double value) {
    push(value);
  }

  public void pushBoolean(boolean value) {
    push(value);
  }

  public void pushNull() {
    push(null);
  }

  public void pushMap(WritableMap value) {
    push(value == null ? null : value.json);
  }

  public void pushArray(WritableArray value) {
    push(value == null ? null : value.json);
  }

  private void push(Object value) {
    json.put(value == null ? JSONObject.NULL : value);
  }

  @Override
  public String toString() {
    return json.toString();
  }
}
