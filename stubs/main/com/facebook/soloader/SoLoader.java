package com.facebook.soloader;

import android.content.Context;

/**
 * Stand-in for React Native's native-library loader. The JVM host has no native libraries to
 * unpack or load, so there is nothing for init to prepare.
 */
public class SoLoader {
  public static void init(Context context, boolean nativeExopackage) {
  }
}
