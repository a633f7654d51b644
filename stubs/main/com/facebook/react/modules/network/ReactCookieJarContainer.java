package com.facebook.react.modules.network;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/** Stand-in for React Native's cookie jar: keeps the cookies it is given in memory. */
public class ReactCookieJarContainer implements CookieJar {
  /**
   * This stub keeps cookies in this list, while React Native's container forwards them to whatever
   * jar is set on it.
   */
  private final List<Cookie> cookies = new ArrayList<>();

  @Override
  public synchronized void saveFromResponse(HttpUrl url, List<Cookie> received) {
    for (Cookie cookie : received) {
      cookies.removeIf(old -> old.name().equals(cookie.name()) && old.domain().equals(cookie.domain())
        && old.path().equals(cookie.path()));
      cookies.add(cookie);
    }
  }

  @Override
  public synchronized List<Cookie> loadForRequest(HttpUrl url) {
    List<Cookie> matching = new ArrayList<>();
    for (Cookie cookie : cookies) {
      if (cookie.matches(url) && cookie.expiresAt() > System.currentTimeMillis()) {
        matching.add(cookie);
      }
    }
    return matching;
  }
}
