/*
 * Sends a DELETE to the fixed URL given at construction. doRequest passes the request back to the
 * client's doDelete.
 */
package com.telvorio.api.network.requests;

import android.content.Context;

import com.telvorio.api.network.RestClient;

import java.io.IOException;

public class DeleteRequest extends Request {
  final String url;

  public DeleteRequest(String url) {
    this.url = url;
  }

  @Override
  public RestClient.Response doRequest(Context ctx, RestClient client) throws IOException {
    return client.doDelete(ctx, this);
  }

  @Override
  public String getUrl() {
    return url;
  }

}
