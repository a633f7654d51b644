package com.solravex.tesalocklibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solravex.tesalocklibrary";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "3.1.0";
  public static final String PRODUCTION_URL = "https://backend.example/";
  public static final String TEST_URL = "https://test.backend.example/";
  public static final int CONNECT_TIMEOUT = 500;
  public static final int READ_TIMEOUT = 500;
}
