package app.ble;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.bluetoothlowenergy";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 32;
  public static final String VERSION_NAME = "1.51";

  @Deprecated
  public static final String DEPRECATED_APPLICATION_ID = "com.example.bluetoothlowenergy";
  // Fields from build type: release
}
