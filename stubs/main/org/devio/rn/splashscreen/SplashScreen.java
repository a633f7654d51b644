package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

/** Stand-in for the splash-screen plug-in: shows a plain full-screen dialog over the activity. */
public class SplashScreen {
  public static void show(Activity activity) {
    Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    dialog.setContentView(new View(activity));
    dialog.show();
  }
}
