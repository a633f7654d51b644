package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

/** Stand-in for React Native's factory of the network module's HTTP client. */
public interface OkHttpClientFactory {
  OkHttpClient createNewNetworkModuleClient();
}
