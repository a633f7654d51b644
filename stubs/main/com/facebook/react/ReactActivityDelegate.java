package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Stand-in for React Native's activity delegate: loads the component into a root view and forwards the activity's lifecycle to the host. */
public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  protected ReactRootView createRootView() {
    return new ReactRootView(activity);
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost();
  }

  public ReactInstanceManager getReactInstanceManager() {
    return getReactNativeHost().getReactInstanceManager();
  }

  protected void onCreate(Bundle savedInstanceState) {
    if (mainComponentName != null) {
      ReactRootView rootView = createRootView();
      rootView.startReactApplication(getReactInstanceManager(), mainComponentName);
      activity.setContentView(rootView);
    }
  }

  /**
   * Calls the instance manager unconditionally, creating one through the host, whereas React
   * Native's delegate first checks that the host has an instance.
   */
  protected void onResume() {
    getReactInstanceManager().onHostResume(activity);
  }

  protected void onPause() {
    getReactInstanceManager().onHostPause(activity);
  }

  protected void onDestroy() {
    getReactInstanceManager().onHostDestroy(activity);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    getReactInstanceManager().onActivityResult(activity, requestCode, resultCode, data);
  }
}
