/*
 * Hosts the React Native UI. onCreate shows the splash screen, then installs an OkHttp factory
 * that pins certificates and adds a request interceptor for the stored base URL, then runs the
 * integrity checks. The delegate swaps in a gesture-handler root view, and getMainComponentName
 * names the JS component to load.
 */
package co.solnomex.knock.android;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

public class MainActivity extends ReactActivity {
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    org.devio.rn.splashscreen.SplashScreen.show(this);
    // Passing null instead of savedInstanceState means no saved state is handed to the superclass
    // on recreation.
    super.onCreate(null);
    BaseUrl baseUrl = new BaseUrl(this.getApplicationContext());
    OkHttpClientProvider.setOkHttpClientFactory(new PinnedOkHttpClientFactory(baseUrl.getValue()));
    IntegrityChecker.runChecks(getApplicationContext());
  }

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName()) {
      @Override
      protected ReactRootView createRootView() {
        return new RNGestureHandlerEnabledRootView(MainActivity.this);
      }
    };
  }

  @Override
  protected String getMainComponentName() {
    return "knock";
  }
}
