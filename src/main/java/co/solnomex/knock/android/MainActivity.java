package co.solnomex.knock.android;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.modules.network.OkHttpClientProvider;
import com.swmansion.gesturehandler.react.a;

import o7.l_2;
import o7.m_2;
import o7.y_2;

public class MainActivity extends l_2 {
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    org.devio.rn.splashscreen.c_2.b(this);
    // The superclass gets null instead of the saved state, so it never restores state from a
    // previous instance.
    super.onCreate(null);
    Characteristic characteristic = new Characteristic(this.getApplicationContext());
    // The factory is set here so that network clients created by React Native afterwards get the
    // certificate pins and the request interceptor.
    OkHttpClientProvider.setOkHttpClientFactory(new PinnedOkHttpClientFactory(characteristic.getValue()));
    IntegrityChecker.runChecks(getApplicationContext());
  }

  @Override
  protected m_2 s() {
    return new m_2(this, t()) {
      @Override
      protected y_2 a() {
        return new a(MainActivity.this);
      }
    };
  }

  @Override
  protected String t() {
    return "knock";
  }
}
