package com.facebook.react;

/** Stand-in for React Native's application interface: the application hands out its host. */
public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
