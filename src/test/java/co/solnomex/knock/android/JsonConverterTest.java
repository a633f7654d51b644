/*
 * Checks that JsonConverter turns org.json arrays and objects into the bridge's writable array and
 * map. Nesting, null, booleans, fractions and whole numbers beyond the int range must survive.
 * Results are compared through toString, so the number format and the order of entries both count.
 */
package co.solnomex.knock.android;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class JsonConverterTest {
  @Test
  public void arrayKeepsFractionsWholeNumbersBeyondIntAndNestsStringsObjectsArraysAndNull() throws JSONException {
    JSONArray input = new JSONArray("[1, 2.5, 3000000000, \"text\", {\"a\": [null]}, [7, \"b\"], null]");

    // 3000000000 is above the int maximum 2147483647 and must stay a whole number. 2.5 keeps its
    // fraction.
    assertEquals("[1,2.5,3000000000,\"text\",{\"a\":[null]},[7,\"b\"],null]",
      JsonConverter.toWritableArray(input).toString());
  }

  @Test
  public void mapKeepsFractionsWholeNumbersBeyondIntAndNestsStringsObjectsArraysAndNull() throws JSONException {
    JSONObject input = new JSONObject(
      "{\"whole\": 4, \"fraction\": 0.25, \"long\": 3000000000, \"s\": \"x\", \"obj\": {\"n\": null}, \"arr\": [1.5, {}]}");

    // The expected string keeps the input key order, so the map must keep insertion order.
    assertEquals("{\"whole\":4,\"fraction\":0.25,\"long\":3000000000,\"s\":\"x\",\"obj\":{\"n\":null},\"arr\":[1.5,{}]}",
      JsonConverter.toWritableMap(input).toString());
  }

  @Test
  public void booleansKeepTheirPlaceInArraysAndTheirKeyInMaps() throws JSONException {
    assertEquals("[true,1,false,\"x\"]", JsonConverter.toWritableArray(new JSONArray("[true, 1, false, \"x\"]")).toString());
    assertEquals("{\"ok\":true,\"n\":1,\"off\":false}",
      JsonConverter.toWritableMap(new JSONObject("{\"ok\": true, \"n\": 1, \"off\": false}")).toString());
  }
}
