package co.solnomex.knock.android;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class JsonConverterTest {
  @Test
  public void arrayKeepsFractionsNarrowsWholeNumbersAndNestsStringsObjectsArraysAndNull() throws JSONException {
    JSONArray input = new JSONArray("[1, 2.5, 3000000000, \"text\", {\"a\": [null]}, [7, \"b\"], null]");

    assertEquals("[1,2.5,-1294967296,\"text\",{\"a\":[null]},[7,\"b\"],null]",
      JsonConverter.toWritableArray(input).toString());
  }

  @Test
  public void mapKeepsFractionsNarrowsWholeNumbersAndNestsStringsObjectsArraysAndNull() throws JSONException {
    JSONObject input = new JSONObject(
      "{\"whole\": 4, \"fraction\": 0.25, \"long\": 3000000000, \"s\": \"x\", \"obj\": {\"n\": null}, \"arr\": [1.5, {}]}");

    assertEquals("{\"whole\":4,\"fraction\":0.25,\"long\":-1294967296,\"s\":\"x\",\"obj\":{\"n\":null},\"arr\":[1.5,{}]}",
      JsonConverter.toWritableMap(input).toString());
  }
}
