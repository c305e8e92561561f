/*
 * Sends a GET to a fixed URL. doRequest passes it back to the client's doGet. By default the
 * request requires login, and the two-argument constructor can turn that off.
 */
package com.telvorio.api.network.requests;

import android.content.Context;

import com.telvorio.api.network.RestClient;

import java.io.IOException;

public class GetRequest extends Request {
  final String url;
  final boolean isLoginRequired;

  public GetRequest(String url) {
    // Only this constructor checks the URL. It rejects strings such as "null/path" that come from
    // joining a null host, and it still lets a null URL through.
    validate(url);

    this.url = url;
    this.isLoginRequired = true;
  }

  public GetRequest(String url, boolean isLoginRequired) {
    this.url = url;
    this.isLoginRequired = isLoginRequired;
  }

  private void validate(String url) {
    if(url != null && url.startsWith("null"))
      throw new RuntimeException("This url is not being setup correctly.  Please" +
          " pass in null instead of a null host.");
  }

  @Override
  public RestClient.Response doRequest(Context ctx, RestClient client) throws IOException {
    return client.doGet(ctx, this);
  }

  @Override
  public String getUrl() {
    return url;
  }

  @Override
  public boolean isLoginRequired() {
    return isLoginRequired;
  }
}
