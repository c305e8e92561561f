/*
 * Turns each Request into an OkHttp call. newBuilder parses the url, sets the user agent, adds the
 * CSRF header for write methods and lets the request add its own headers. execute then runs the
 * call on the calling thread and parses the reply. A url that does not parse gives a
 * BAD_DOMAIN_OR_CSRF response rather than a call.
 */
package com.telvorio.api.network;

import android.content.Context;

import com.telvorio.api.network.requests.DeleteRequest;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.PostRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

/**
 * RestClient on the shared OkHttpClient of HttpConnectionNetworkContext. Every response, whatever
 * its status, is read and parsed by onParseResponseDefault; only network failures throw.
 */
public class HttpConnectionRestClient extends RestClient {

  /**
   * A null networkContext means the registered NetworkContext, made on first use when there is
   * none yet.
   */
  public HttpConnectionRestClient(NetworkContext networkContext) {
    super(networkContext);
  }

  @Override
  public Response doGet(Context ctx, GetRequest request) throws IllegalStateException, IOException {
    okhttp3.Request.Builder builder = newBuilder(ctx, request, false);
    return builder == null ? badUrl(request) : execute(ctx, request, builder.get());
  }

  @Override
  public Response doPost(Context ctx, PostRequest request) throws IllegalStateException, IOException {
    okhttp3.Request.Builder builder = newBuilder(ctx, request, true);
    // getRequestBody is read only when the url has parsed, since the ternary evaluates just one
    // branch.
    return builder == null ? badUrl(request) : execute(ctx, request, builder.post(request.getRequestBody()));
  }

  @Override
  public Response doPut(Context ctx, PostRequest request) throws IllegalStateException, IOException {
    okhttp3.Request.Builder builder = newBuilder(ctx, request, true);
    return builder == null ? badUrl(request) : execute(ctx, request, builder.put(request.getRequestBody()));
  }

  @Override
  public Response doDelete(Context ctx, DeleteRequest request) throws IllegalStateException, IOException {
    // DELETE counts as unsafe too, so it carries the CSRF header like POST and PUT.
    okhttp3.Request.Builder builder = newBuilder(ctx, request, true);
    return builder == null ? badUrl(request) : execute(ctx, request, builder.delete());
  }

  /**
   * Uses the context given to the constructor, or else reads or creates the registered one while
   * holding the NetworkContext class lock, so two threads arriving at once create only one. A
   * registered context of another kind makes the cast throw ClassCastException.
   */
  HttpConnectionNetworkContext getNetworkContext(Context ctx) {
    if (networkContext != null)
      return (HttpConnectionNetworkContext) networkContext;
    synchronized (NetworkContext.class) {
      NetworkContext instance = NetworkContext.getInstance();
      if (instance == null) {
        instance = new HttpConnectionNetworkContext(ctx);
        NetworkContext.setInstance(instance);
      }
      return (HttpConnectionNetworkContext) instance;
    }
  }

  /**
   * Null when the request's url is not an http(s) url.
   */
  private okhttp3.Request.Builder newBuilder(Context ctx, Request request, boolean unsafe) {
    String url = request.getUrl();
    HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
    if (httpUrl == null)
      return null;

    okhttp3.Request.Builder builder = new okhttp3.Request.Builder()
        .url(httpUrl)
        .header(USER_AGENT, getUserAgent(ctx));
    if (unsafe) {
      // The cookie is looked up by the request's own url. getCookie maps that url to the
      // telvorio.server host when it is set, so the token matches where the call really goes.
      String csrfToken = getNetworkContext(ctx).getCookie(url, Constants.CSRF_TOKEN);
      if (csrfToken != null)
        builder.header(X_CSRF_TOKEN, csrfToken);
    }
    request.applyRequestHeaders(builder);
    return builder;
  }

  private Response badUrl(Request request) {
    return new Response(Response.BAD_DOMAIN_OR_CSRF, "Bad url: " + request.getUrl());
  }

  private Response execute(Context ctx, Request request, okhttp3.Request.Builder builder) throws IOException {
    okhttp3.Response response = getNetworkContext(ctx).getClient().newCall(builder.build()).execute();
    try {
      ResponseBody body = response.body();
      // A missing body becomes an empty stream and a missing Content-Type becomes "", so the
      // parser never receives null.
      InputStream stream = body != null ? body.byteStream() : new ByteArrayInputStream(new byte[0]);
      String contentType = response.header("Content-Type");
      Response result = onParseResponseDefault(request, stream, contentType != null ? contentType : "", response.code());
      result.setHeaderFields(response.headers().toMultimap());
      return result;
    } finally {
      // Closing in finally frees the connection even when parsing throws. The stream cannot be
      // read after this.
      response.close();
    }
  }
}
