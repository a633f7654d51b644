package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

/** Stand-in for React Native's provider of the network module's HTTP client. */
public class OkHttpClientProvider {
  private static OkHttpClientFactory factory;

  public static void setOkHttpClientFactory(OkHttpClientFactory okHttpClientFactory) {
    factory = okHttpClientFactory;
  }

  /** The client that the network module makes its requests with: the set factory's, if any. */
  public static OkHttpClient createClient() {
    return factory != null ? factory.createNewNetworkModuleClient() : new OkHttpClient();
  }
}
