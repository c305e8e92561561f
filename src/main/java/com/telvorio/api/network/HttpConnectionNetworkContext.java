package com.telvorio.api.network;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Owns the one OkHttpClient that every request of the app goes through (HttpConnectionRestClient
 * and the Retrofit clients of TelvoRio.create), with a cookie jar that keeps the login session.
 *
 * When the Java system property telvorio.server is set (e.g. http://127.0.0.1:8080) at the time the
 * client is built, every request whose scheme, host and port differ from that server is sent to
 * that server instead, path and query unchanged. Unset, requests go where their urls say.
 */
public class HttpConnectionNetworkContext extends NetworkContext {
  public static final String SERVER_PROPERTY = "telvorio.server";

  private final SessionCookieJar cookieJar = new SessionCookieJar();
  private final HttpUrl server;
  private final OkHttpClient client;

  /**
   * The context is not needed by the in-memory cookie jar.
   */
  public HttpConnectionNetworkContext(Context context) {
    String setting = System.getProperty(SERVER_PROPERTY);
    if (setting != null && !setting.isEmpty()) {
      server = HttpUrl.parse(setting);
      if (server == null)
        throw new IllegalArgumentException(SERVER_PROPERTY + " is not an http(s) url: " + setting);
    } else {
      server = null;
    }

    // Long timeouts, since recorded answers are uploaded through this client.
    OkHttpClient.Builder builder = new OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS);
    if (server != null) {
      builder.addInterceptor(new Interceptor() {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
          Request request = chain.request();
          HttpUrl url = toServer(request.url());
          if (url != request.url())
            request = request.newBuilder().url(url).build();
          return chain.proceed(request);
        }
      });
    }
    client = builder.build();
  }

  public OkHttpClient getClient() {
    return client;
  }

  /**
   * The url a request for url is sent to: url itself, or the same path on the telvorio.server
   * server when that is set.
   */
  HttpUrl toServer(HttpUrl url) {
    if (server == null
        || (server.scheme().equals(url.scheme()) && server.host().equals(url.host()) && server.port() == url.port()))
      return url;
    return url.newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build();
  }

  @Override
  public String getCookie(String url, String name) {
    HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
    if (httpUrl == null)
      return null;
    for (Cookie cookie : cookieJar.loadForRequest(toServer(httpUrl))) {
      if (cookie.name().equals(name))
        return cookie.value();
    }
    return null;
  }

  /**
   * Keeps cookies in memory for the life of the process. A cookie replaces an earlier one of the
   * same name, domain and path; an expired one only removes it.
   */
  static class SessionCookieJar implements CookieJar {
    private final List<Cookie> cookies = new ArrayList<>();

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> received) {
      for (Cookie cookie : received) {
        Iterator<Cookie> it = cookies.iterator();
        while (it.hasNext()) {
          Cookie old = it.next();
          if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain())
              && old.path().equals(cookie.path()) && old.hostOnly() == cookie.hostOnly())
            it.remove();
        }
        if (cookie.expiresAt() > System.currentTimeMillis())
          cookies.add(cookie);
      }
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
      long now = System.currentTimeMillis();
      List<Cookie> matching = new ArrayList<>();
      Iterator<Cookie> it = cookies.iterator();
      while (it.hasNext()) {
        Cookie cookie = it.next();
        if (cookie.expiresAt() <= now)
          it.remove();
        else if (cookie.matches(url))
          matching.add(cookie);
      }
      return matching;
    }
  }
}
