/*
 * Base for every request. It holds the retry limit and attempt counter, the image type used when
 * parsing the response, and extra headers. A subclass gives its URL and its doRequest, which calls
 * back into the matching RestClient method. The client then runs the verb and can read these
 * settings back.
 */
package com.telvorio.api.network.requests;

import android.content.Context;
import android.net.Uri;

import com.telvorio.api.network.RestClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class Request {
  private int maxRequests = 1;
  /**
   * The attempt counter starts at 1, and a single try is allowed unless setMaxTries raises the
   * limit.
   */
  private int tryNumber = 1;

  /**
   * The default is an Android bitmap with downsample 1.
   */
  private RestClient.ImageType imageType = new RestClient.ImageType();

  public Request setMaxTries( int maxRequests ) {
    this.maxRequests = maxRequests;
    return this;
  }

  public int getMaxTries() {
    return maxRequests;
  }

  public Request setTryNumber( int tryNumber ) {
    this.tryNumber = tryNumber;
    return this;
  }

  public int getTryNumber() {
    return tryNumber;
  }

  public Request setImageType( RestClient.ImageType imageType ) {
    this.imageType = imageType;
    return this;
  }

  public RestClient.ImageType getImageType() {
    return imageType;
  }

  public abstract String getUrl();

  private Map<String, String> requestHeaders = new HashMap<>();

  public void setRequestHeaders(String key, String value) {
    // Putting a key a second time replaces the earlier value, so each name is sent once.
    requestHeaders.put(key, value);
  }
  public void applyRequestHeaders(okhttp3.Request.Builder request) {
    for (final String key : requestHeaders.keySet()) {
      // The headers are added to whatever the builder already holds and do not replace it.
      request.addHeader(key, requestHeaders.get(key));
    }
  }

  public abstract RestClient.Response doRequest(Context ctx, RestClient client) throws IOException;

  public String getHost() {
    return getHostFromUrl(getUrl());
  }

  public static String getHostFromUrl(String url) {
    if(url == null) return null;

    Uri uri = Uri.parse(url);
    int port = uri.getPort();
    if(port != -1) {
      return String.format("%s://%s:%d", uri.getScheme(), uri.getHost(), port);
    } else {
      return String.format("%s://%s", uri.getScheme(), uri.getHost());
    }
  }

  public boolean isLoginRequired() {
    return true;
  }
}
