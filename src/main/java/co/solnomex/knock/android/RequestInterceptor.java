package co.solnomex.knock.android;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Points every request of the network client at the base URL: scheme, host and port come from the
 * base URL, while path and query stay as requested.
 */
class RequestInterceptor implements Interceptor {
  private final HttpUrl baseUrl;

  RequestInterceptor(String baseUrl) {
    this.baseUrl = HttpUrl.get(baseUrl);
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    HttpUrl url = request.url().newBuilder()
      .scheme(baseUrl.scheme()).host(baseUrl.host()).port(baseUrl.port()).build();
    return chain.proceed(request.newBuilder().url(url).build());
  }
}
