package co.solnomex.knock.android;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import java.util.List;

import o7.o_2;
import o7.t_2;
import o7.u_2;

public class MainApplication extends w0.b implements o_2 {

  private final t_2 reactNativeHost = new t_2(this) {
    @Override
    public boolean o() {
      return false;
    }

    @Override
    protected List<u_2> h() {
      @SuppressWarnings("UnnecessaryLocalVariable")
      List<u_2> packages = new o7.g_2(this).a();
      // The app's own modules are appended after the generated package list.
      packages.add(new AppPackage());
      return packages;
    }

    @Override
    protected String f() {
      return "index";
    }
  };

  @Override
  public t_2 a() {
    return reactNativeHost;
  }

  @SuppressWarnings("EmptyMethod")
  private static void initialize(Context context) {
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Native libraries must be loadable before React Native starts. False turns off exopackage
    // loading.
    SoLoader.init(this, false);
    initialize(this);

  }
}
