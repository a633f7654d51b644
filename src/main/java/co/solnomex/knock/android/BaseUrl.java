package co.solnomex.knock.android;

import android.content.Context;

/**
 * The base URL of the app's server: the setting knock.baseUrl (a system property) where it is
 * set, otherwise the string resource base_url.
 */
class BaseUrl {
  static final String BASE_URL_SETTING = "knock.baseUrl";

  private final String value;

  BaseUrl(Context context) {
    value = System.getProperty(BASE_URL_SETTING, context.getString(R.string.base_url));
  }

  String getValue() {
    return value;
  }
}
