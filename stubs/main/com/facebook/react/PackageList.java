package com.facebook.react;

import java.util.ArrayList;

/**
 * Stand-in for React Native's generated list of autolinked packages. The plug-ins stood in for here
 * (splash screen, gesture handler) bring no native modules that the app calls, so the list starts
 * empty and the app appends its own packages.
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
