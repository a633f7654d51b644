package com.facebook.react.bridge;

/** Stand-in for React Native's promise: settles a JavaScript call with a value or an error. */
public interface Promise {
  void resolve(Object value);

  void reject(Throwable throwable);
}
