/*
 * GET request that treats 400 and 404 as success. It replaces the response with code 200 and empty
 * content, so headers, image or extra from the original are dropped. Other codes pass through
 * unchanged.
 */
package com.telvorio.api.network.requests;

import android.content.Context;

import com.telvorio.api.logging.Log;
import com.telvorio.api.network.RestClient;

import java.io.IOException;

public class IgnoreMissingGetRequest extends GetRequest {
  public static final String TAG = "IgnoreMissingGetRequest";

  public IgnoreMissingGetRequest(String url) {
    super(url);
  }

  @Override
  public RestClient.Response doRequest(Context ctx, RestClient client) throws IOException {
    RestClient.Response r = super.doRequest(ctx, client);

    int code = r.getCode();
    if(code == 400 || code == 404) {
      if(Log.doNQ) Log.d(TAG, "Ignoring/masking response: " + r.getCode());
      r = new RestClient.Response(200, "");
    }

    return r;
  }
}
