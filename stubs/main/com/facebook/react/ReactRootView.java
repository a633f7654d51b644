package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

/** Stand-in for React Native's root view: the view that a JavaScript component is started in. */
public class ReactRootView extends FrameLayout {
  private String jsModuleName;

  public ReactRootView(Context context) {
    super(context);
  }

  public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName) {
    jsModuleName = moduleName;
    reactInstanceManager.createReactContextInBackground();
  }

  public String getJSModuleName() {
    return jsModuleName;
  }
}
