/*
 * Builds the OkHttp client used by React Native's network module. It pins five host and pin pairs
 * read from StringLookup and adds a RequestInterceptor bound to the base URL given at
 * construction. Cookies go through React's cookie jar container.
 */
package co.solnomex.knock.android;

import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.ReactCookieJarContainer;

import strings.StringLookup;

import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

public class PinnedOkHttpClientFactory implements OkHttpClientFactory {

  static {
    StringLookup.get(-160142987294694L);
  }

  private String baseUrl;

  public PinnedOkHttpClientFactory(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  @Override
  public OkHttpClient createNewNetworkModuleClient() {
    // A connection to any listed host fails unless its chain carries a matching pinned key; hosts
    // that are not listed are not pinned.
    CertificatePinner myCertPinner = new CertificatePinner.Builder()
      .add(StringLookup.get(-165988437784550L), StringLookup.get(-165915423340518L))
      .add(StringLookup.get(-165692085041126L), StringLookup.get(-165619070597094L))
      .add(StringLookup.get(-159898174158822L), StringLookup.get(-159825159714790L))
      .add(StringLookup.get(-159601821415398L), StringLookup.get(-159563166709734L))
      .add(StringLookup.get(-160439340038118L), StringLookup.get(-160366325594086L))
      .build();


    // A timeout of zero means no timeout
    return new OkHttpClient.Builder()
      .connectTimeout(0, TimeUnit.MILLISECONDS)
      .readTimeout(0, TimeUnit.MILLISECONDS)
      .writeTimeout(0, TimeUnit.MILLISECONDS)
      .cookieJar(new ReactCookieJarContainer())
      .certificatePinner(myCertPinner)
      .addInterceptor(new RequestInterceptor(baseUrl))
      .build();
  }
}
