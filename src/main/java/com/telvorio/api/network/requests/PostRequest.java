/*
 * Base for requests that send a body. The host is fixed from the constructor URL, and the doPut
 * flag decides whether the client's doPut or doPost runs. Subclasses supply the body, its content
 * type and the URL. An optional progress listener can be attached by chaining.
 */
package com.telvorio.api.network.requests;

import android.content.Context;

import com.telvorio.api.network.ProgressListener;
import com.telvorio.api.network.RestClient;

import java.io.IOException;

import okhttp3.RequestBody;

public abstract class PostRequest extends Request {
  ProgressListener listener;
  final String host;

  // de facto post
  protected boolean doPut = false;

  public PostRequest(String url) {
    // The host is computed once here. The getHost override therefore ignores any URL that a
    // subclass builds in getUrl, and login requests depend on this to avoid a loop.
    this.host = getHostFromUrl(url);
  }

  public ProgressListener getProgressListener() {
    return listener;
  }

  public PostRequest setProgressListener(ProgressListener listener) {
    this.listener = listener;
    return this;
  }

  @Override
  public String getHost() {
    return host;
  }

  @Override
  public RestClient.Response doRequest(Context ctx, RestClient client) throws IOException {
    if(doPut) {
      return client.doPut(ctx, this);
    } else {
      return client.doPost(ctx, this);
    }
  }

  public abstract RequestBody getRequestBody() throws IOException;
  public abstract String getContentType();
  /**
   * Defaults: the response is not read as a stream, and no fixed streaming length is set.
   * Subclasses may override either.
   */
  public boolean isResponseInStream() { return false; }
  public Long getFixedLengthStreamingAmount() { return null; }
}
