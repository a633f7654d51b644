/*
 * Builds its one instance manager on first request, without consulting getUseDeveloperSupport,
 * unlike React Native, whose host passes that setting to the manager.
 */
package com.facebook.react;

import android.app.Application;

import java.util.List;

/** Stand-in for React Native's host: holds the one instance manager made from the app's packages. */
public abstract class ReactNativeHost {
  private final Application application;
  private ReactInstanceManager reactInstanceManager;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  public ReactInstanceManager getReactInstanceManager() {
    if (reactInstanceManager == null) {
      reactInstanceManager = new ReactInstanceManager(application, getPackages(), getJSMainModuleName());
    }
    return reactInstanceManager;
  }

  public abstract boolean getUseDeveloperSupport();

  protected abstract List<ReactPackage> getPackages();

  protected String getJSMainModuleName() {
    return "index.android";
  }
}
