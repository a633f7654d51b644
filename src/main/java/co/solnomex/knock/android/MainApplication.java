/*
 * Application entry point that owns the single ReactNativeHost for the process. The host turns
 * developer support off, names index as the JS main module, and registers the autolinked packages
 * plus AppPackage. onCreate initialises SoLoader before React Native is used; initialize is an
 * empty hook.
 */
package co.solnomex.knock.android;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;

import java.util.List;

public class MainApplication extends MultiDexApplication implements ReactApplication {

  private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      @SuppressWarnings("UnnecessaryLocalVariable")
      List<ReactPackage> packages = new PackageList(this).getPackages();
      // AppPackage is appended after the autolinked list, so it is registered alongside those
      // packages rather than replacing any.
      packages.add(new AppPackage());
      return packages;
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }

  @SuppressWarnings("EmptyMethod")
  private static void initialize(Context context) {
  }

  @Override
  public void onCreate() {
    super.onCreate();
    SoLoader.init(this, false);
    initialize(this);

  }
}
